/*
 * Feeds a list view of nearby branches, building each row from scratch with the name in bold, the
 * address in gray and a distance label. The constructor asks the location service for the last
 * network-provider fix and passes it to the DistanceCalculator when one exists. getView only
 * formats each branch's existing distance field. The list is assigned directly to the
 * package-visible branches field, and getCount returns 0 until then.
 */
package jaltetix.phone.lbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import jaltetix.phone.app.ResourceIds;

/**
 * 	附近寄存書庫清單介面
 *
 */

public final class NearbyBranchAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	List<Branch> branches;
	DistanceCalculator locationHelper;
	Location lastLocation;

	public NearbyBranchAdapter(final Context myContext)
	{
		inflater	=	LayoutInflater.from(myContext);
		context	=	myContext;

		locationHelper	=	new DistanceCalculator(myContext);
		final LocationManager locMgr	=	(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// This may be null when the network provider has no cached fix, and then locationHelper is
		// left without a location.
		lastLocation	=	locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(lastLocation!=null)
		{
			locationHelper.setLocation(lastLocation);
		}
	}

	@Override
	public final int getCount() {
		if (null != branches)	{
			return branches.size();
		}
		return 0;
	}
	@Override
	public final Object getItem(int arg0)	{
		return null;
	}
	@Override
	public final long	getItemId(int arg0)	{
		return 0;
	}

	@Override
	public final View getView(int pos, View convertView, ViewGroup parent)	{
		// 載入寄存書庫項目畫面

		final View result = inflater.inflate(ResourceIds.LayoutRes.lp_hylib_lbs_list_item, null);

		if(branches!=null)
		{
			final Branch info = branches.get(pos);
			final LinearLayout forBranchName= (LinearLayout)result.findViewById(ResourceIds.IdRes2.descript);
			final TextView city=new TextView(context);
			city.setText(info.name);

			city.setTextColor(Color.parseColor("#000000"));
			city.setTextSize(TypedValue.COMPLEX_UNIT_SP,context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_title));
			city.setTypeface(null, Typeface.BOLD);
			city.getPaint().setFakeBoldText(true);
			forBranchName.addView(city);
			//建立地址文字
			final TextView roadf=new TextView(context);
			roadf.setText(info.address);
			roadf.setTextColor(Color.GRAY);
			roadf.setTextSize(TypedValue.COMPLEX_UNIT_SP,context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_normal));
			forBranchName.addView(roadf);

			final TextView distanceTv	=	(TextView)result.findViewById(ResourceIds.IdRes2.lbs_dis_tv);
			// Distances above 10 km show in whole kilometres, from 1 km up to and including 10 km
			// with one decimal, and below 1 km in whole metres. For example, 12,345 gives 距12公里
			// and 800 gives 距800公尺. DecimalFormat rounds half-even.
			if(info.distance>10000)
				distanceTv.setText("距"+new DecimalFormat("#").format(info.distance/1000)+"公里");
			else if(info.distance>=1000)
				distanceTv.setText("距"+new DecimalFormat("#.0").format(info.distance/1000)+"公里");
			else
				distanceTv.setText("距"+new DecimalFormat("#").format(info.distance)+"公尺");
			distanceTv.setGravity(Gravity.CENTER|Gravity.CENTER_VERTICAL);

			distanceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_count));
		}
		return result;
	}
}
