/*
 * Computes the great-circle distance in kilometres from a stored origin, using the spherical law
 * of cosines with a 6371 km radius. Call setLocation first; until then the origin is latitude 0,
 * longitude 0.
 */
package jaltetix.phone.lbs;

import android.content.Context;
import android.location.Location;

import java.math.BigDecimal;

public final class DistanceCalculator {
   private double lngRad;
   private double latRad;
   private Context context;
   private final double earthRadiusKm = 6371;
   private final double earthRadiusEquatorKm = 6378.137;

   public DistanceCalculator(Context context) {
      this.context = context;
   }

   public final double distanceTo(double lat, double lng) {
      double radLat2 = lat * (Math.PI / 180);
      double a = Math.sin(latRad) * Math.sin(radLat2) + Math.cos(latRad)
              * Math.cos(radLat2) * Math.cos((lng * (Math.PI / 180))-lngRad);
      
      double unitIdx=1000;
      // rounding can push the cosine slightly above 1 for identical points
      double distance = Math.acos(Math.min(1.0, a)) * earthRadiusKm * unitIdx / 1000;

      BigDecimal b1 = new BigDecimal(Double.toString(distance));
      BigDecimal b2 = new BigDecimal(Integer.toString(1));
      // Dividing by one at scale 2 with HALF_UP rounds to two decimals, so 63.7149 becomes 63.71
      // and 63.715 becomes 63.72.
      return b1.divide(b2, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
   }

   public final void setLocation(Location location) {
      latRad = location.getLatitude() * (Math.PI / 180);
      lngRad = location.getLongitude() * (Math.PI / 180);
   }
}
