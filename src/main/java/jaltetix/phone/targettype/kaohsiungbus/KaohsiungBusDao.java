/*
 * Stores and reads Kaohsiung bus data in the local SQLite database opened by KaohsiungBusDbHelper.
 * Three save methods copy lists of string-keyed maps into the stop, estimate-time and nearest-stop
 * tables, each list inside one transaction. Two load methods turn table rows back into maps with
 * the same keys. loadRelatedId reads one ID from KSBUS_RELATED, so its result depends on rows
 * saved earlier into both stop tables.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class KaohsiungBusDao {
	/**
	 * Shared by every method; SQLiteOpenHelper caches one database handle, so the saves and loads
	 * below work on the same connection.
	 */
	KaohsiungBusDbHelper dbHelper;

	public KaohsiungBusDao(Context context) {
		dbHelper = new KaohsiungBusDbHelper(context);
	}

	/**
	 * Save database for KaohsiungBusSTOP
	 */
	public void saveStops(List<Map<String, Object>> stops) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// One ContentValues is reused for every row and cleared after each insert, so keys from
		// one row never carry into the next.
		ContentValues cv = new ContentValues();

		try {
			// All rows of a call commit together: if any map lacks one of the seven keys, map.get
			// returns null and toString throws, the catch skips setTransactionSuccessful, and
			// endTransaction in finally rolls back every row already inserted.
			db.beginTransaction();
			for (int i = 0; i < stops.size(); i++) {
				Map<String, Object> map = stops.get(i);

				// Values are stored through toString, so an Integer 12 is saved as "12"; ID is not
				// a key, so saving the same stop twice gives two rows that differ only in _id.
				cv.put("ID", map.get("ID").toString());
				cv.put("ProviderId", map.get("ProviderId").toString());
				cv.put("nameZh", map.get("nameZh").toString());
				cv.put("gxcode", map.get("gxcode").toString());
				cv.put("ddesc", map.get("ddesc").toString());
				cv.put("departureZh", map.get("departureZh").toString());
				cv.put("destinationZh", map.get("destinationZh").toString());

				db.insert("KaohsiungBusSTOP", null, cv);
				cv.clear();
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {

		} finally {
			db.endTransaction();
			// Asks SQLite to free memory it can spare; the save methods leave the handle open.
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
     * Save database for KaohsiungBusEstimateTime
	 * @param stops
	 */
	public void saveEstimateTimes(List<Map<String, Object>> stops) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		try {
			// Same pattern as saveStops with eleven keys; one missing key in any map rolls back
			// the whole list.
			db.beginTransaction();
			for (int i = 0; i < stops.size(); i++) {
				Map<String, Object> map = stops.get(i);

				cv.put("Id", map.get("Id").toString());
				cv.put("StopID", map.get("StopID").toString());
				cv.put("SID", map.get("SID").toString());
				cv.put("StopName", map.get("StopName").toString());
				cv.put("GoBack", map.get("GoBack").toString());
				cv.put("seqNo", map.get("seqNo").toString());
				cv.put("Value", map.get("Value").toString());
				cv.put("comeTime", map.get("comeTime").toString());
				cv.put("IVRNO", map.get("IVRNO").toString());
				cv.put("carId", map.get("carId").toString());
				cv.put("EXTVoiceNo", map.get("EXTVoiceNo").toString());

				db.insert("KaohsiungBusEstimateTime", null, cv);
				cv.clear();
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {

		} finally {
			db.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
	 * Load database for KaohsiungBusSTOP
	 */
	public List<Map<String, Object>> loadStops() {
		List<Map<String, Object>> stops = new ArrayList<Map<String, Object>>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Null columns, selection and ordering return every row with all columns; an empty table
		// yields an empty list.
		Cursor cursor = db.query("KaohsiungBusSTOP", null, null, null, null, null, null);

		try {
			if (cursor.moveToFirst()) {
				// moveToFirst already placed the cursor on row 0, so the counter only bounds the
				// loop while moveToNext at the end advances one row per pass.
				for (int i = 0; i < cursor.getCount(); i++) {
					Map<String, Object> stop = new HashMap<String, Object>();

					stop.put("ID", cursor.getString(cursor.getColumnIndex("ID")));
					stop.put("ProviderId",
							cursor.getString(cursor.getColumnIndex("ProviderId")));
					stop.put("nameZh",
							cursor.getString(cursor.getColumnIndex("nameZh")));
					stop.put("gxcode", cursor.getString(cursor.getColumnIndex("gxcode")));
					stop.put("ddesc", cursor.getString(cursor.getColumnIndex("ddesc")));
					stop.put("departureZh",
							cursor.getString(cursor.getColumnIndex("departureZh")));
					stop.put("destinationZh",
							cursor.getString(cursor.getColumnIndex("destinationZh")));
					stops.add(stop);
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			StringBuilder err = new StringBuilder("findKaohsiungBusSTOPByID exception...")
					.append(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Closes the helper's shared handle; the next getReadableDatabase or
			// getWritableDatabase call opens it again.
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		// If reading fails partway, the rows built before the error are still returned.
		return stops;
	}

	/**
	 * Save database for KaohsiungBusnearestSTOP
	 * @param stops
	 */
	public void saveNearestStops(List<Map<String, Object>> stops) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();

		try {
			db.beginTransaction();
			for (int i = 0; i < stops.size(); i++) {
				Map<String, Object> map = stops.get(i);

				// Latitude and longitude are saved as text here and compared as numbers by
				// loadNearestStops.
				cv.put("Id", map.get("Id").toString());
				cv.put("routeId", map.get("routeId").toString());
				cv.put("nameZh", map.get("nameZh").toString());
				cv.put("seqNo", map.get("seqNo").toString());
				cv.put("pgp", map.get("pgp").toString());
				cv.put("terminal", map.get("terminal").toString());
				cv.put("districtId", map.get("districtId").toString());
				cv.put("GoBack", map.get("GoBack").toString());
				cv.put("latitude", map.get("latitude").toString());
				cv.put("longitude", map.get("longitude").toString());
				cv.put("EXTVoiceNO", map.get("EXTVoiceNO").toString());

				db.insert("KaohsiungBusnearestSTOP", null, cv);
				cv.clear();
			}
			db.setTransactionSuccessful();

		} catch (Exception e) {

		} finally {
			db.endTransaction();
			SQLiteDatabase.releaseMemory();
		}
	}

	/**
     * Load database for KaohsiungBusnearestSTOP, grouped by stop name and route
	 * @param myLocation
	 * @param latDiff      largest allowed latitude difference
	 * @param longDiff     largest allowed longitude difference
	 */
	public List<Map<String, Object>> loadNearestStops(Location myLocation,String latDiff,String longDiff) {
		List<Map<String, Object>> stops = new ArrayList<Map<String, Object>>();

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Builds a box test around the device, e.g. "ABS(22.63-latitude)<=CAST(? AS REAL) AND
		// ABS(120.3-longitude)<=CAST(? AS REAL)"; with latDiff "0.005", latitudes from 22.625 to
		// 22.635 pass. The casts matter because the bound arguments arrive as text, and SQLite
		// orders any number before any text, so without them the test would not compare by value.
		String nearestString = new StringBuilder("ABS("
				+ Double.toString(myLocation.getLatitude())).append(
						new StringBuilder("-latitude)<=CAST(? AS REAL) AND ABS(")
								.append(Double.toString(myLocation.getLongitude()))
								.append(new StringBuilder("-longitude)<=CAST(? AS REAL)"))
								.toString()).toString();
		// Grouping by nameZh and routeId returns one row per name and route pair; the query does
		// not pick which row in a group supplies the other columns.
		Cursor cursor = db.query("KaohsiungBusnearestSTOP", null, nearestString,
				new String[] { String.valueOf(latDiff), String.valueOf(longDiff) }, "nameZh, routeId", null, null);


		try {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getCount(); i++) {
					Map<String, Object> stop = new HashMap<String, Object>();

					stop.put("Id", cursor.getString(cursor.getColumnIndex("Id")));
					stop.put("routeId", cursor.getString(cursor.getColumnIndex("routeId")));
					stop.put("nameZh", cursor.getString(cursor.getColumnIndex("nameZh")));
					stop.put("seqNo", cursor.getString(cursor.getColumnIndex("seqNo")));
					stop.put("pgp", cursor.getString(cursor.getColumnIndex("pgp")));
					stop.put("terminal",
							cursor.getString(cursor.getColumnIndex("terminal")));
					stop.put("districtId",
							cursor.getString(cursor.getColumnIndex("districtId")));
					stop.put("GoBack", cursor.getString(cursor.getColumnIndex("GoBack")));
					stop.put("latitude",
							cursor.getString(cursor.getColumnIndex("latitude")));
					stop.put("longitude",
							cursor.getString(cursor.getColumnIndex("longitude")));
					stop.put("EXTVoiceNO",
							cursor.getString(cursor.getColumnIndex("EXTVoiceNO")));

					stops.add(stop);
					cursor.moveToNext();
				}
			}

		} catch (Exception e) {
			StringBuilder err = new StringBuilder(
					"findKaohsiungBusnearestSTOP exception...").append(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		return stops;
	}

	/**
	 * Load the ID from KSBUS_RELATED for a route
	 * @param selectedTimeId
	 */
	public String loadRelatedId(String selectedTimeId) {
		String relatedId = "";

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Matches routeId against the given selectedTimeId; with the view from onUpgrade, ID is
		// the ID of a KaohsiungBusSTOP row whose nameZh equals that routeId.
		Cursor cursor = db.query("KSBUS_RELATED", new String[] { "ID" },
				"routeId=? ", new String[] { selectedTimeId }, null, null, null);

		try {
			// Only the first matching row is read, even if the join gives several.
			if (cursor.moveToFirst()) {
				relatedId = cursor.getString(cursor.getColumnIndex("ID"));

			}

		} catch (Exception e) {
			StringBuilder err = new StringBuilder(
					" findKSBUSRELATEDByRouteId exception...").append(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
			SQLiteDatabase.releaseMemory();
		}
		// Empty string when no row matches; null when the matching row came from the left join
		// without a stop.
		return relatedId;
	}
}
