/*
 * Feeds a list view with branches, building one row per entry that shows a bold name and, where
 * the entry opens a new group, a section header. Until setBranches is called, getCount returns 0.
 * setBranches stores the list and, depending on groupMode, labels the first branch of each run of
 * equal stroke counts or districts. getView reads that label and hides the header when it is null,
 * then tags each row with the branch's keepsiteId.
 */
package jaltetix.phone.lbs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jaltetix.phone.app.ResourceIds;

/**
 * 	寄存書庫清單介面
 *
 */
public final class BranchListAdapter extends BaseAdapter
{
	private Context context;
	private LayoutInflater inflater;
	private List<Branch> branches;
	/**
	 * Package-visible so callers can switch grouping. It must be set before setBranches, because
	 * labels are computed there and not in getView.
	 */
	int groupMode=0;	//0:group by stroke count, 1:group by district
	private int lastStroke	=	0;
	private String lastDistrict="";

	public BranchListAdapter(final Context myContext)
	{
		context	=	myContext;
		inflater	=	LayoutInflater.from(myContext);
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
		final View result = inflater.inflate(ResourceIds.LayoutRes.lp_hylib_lbs_list_all_branch_item, null);

		if(branches!=null)
		{
			final Branch info = branches.get(pos);
			//設定分段標題
			final TextView sectiontitletv	=	(TextView)result.findViewById(ResourceIds.IdRes2.sectionTite);
			sectiontitletv.setVisibility(View.VISIBLE);
			// Only branches that start a group carry a section. For the others the header is set
			// to GONE, which removes it from the layout.
			if(info.section!=null)
				sectiontitletv.setText(info.section);
			else
				sectiontitletv.setVisibility(View.GONE);
			final LinearLayout forBranchName= (LinearLayout)result.findViewById(ResourceIds.IdRes2.descript);
			final TextView city=new TextView(context);
			city.setText(info.name);

			city.setTextColor(Color.parseColor("#000000"));
			city.setTextSize(TypedValue.COMPLEX_UNIT_SP,context.getResources().getInteger(ResourceIds.IntegerRes.lib_list_title));
			city.setTypeface(null, Typeface.BOLD);
			city.getPaint().setFakeBoldText(true);
			forBranchName.addView(city);


			// The keepsiteId tag lets code holding the row view identify its branch, since getItem
			// returns null here.
			result.setTag(info.keepsiteId);
		}
		return result;
	}
	/**
	 * Requires a non-null list, because its size is read at once. The list is expected to be
	 * sorted by the grouping key. Example with stroke counts 3, 3, 5: the first gets " 3劃", the
	 * second is not given a section, and the third gets " 5劃".
	 */
	public final void setBranches(final List<Branch> aBranches)
	{
		branches	=	aBranches;
		lastStroke	=	0;
		lastDistrict="";
		for(int i=0;i<branches.size();i++)
		{
			final Branch b	=	branches.get(i);
			if(groupMode==0)	//group by stroke count
			{
				// strokeCount is a string, so Integer.valueOf parses it, and a non-numeric value
				// throws NumberFormatException.
				if(lastStroke!=Integer.valueOf(b.strokeCount))
				{
					lastStroke	=	Integer.valueOf(b.strokeCount);
					b.section	=	" "+lastStroke+"劃";
				}
			}
			else	//group by district
			{
				if(!lastDistrict.equals(b.district))
				{
					lastDistrict=b.district;
					b.section	=	" "+lastDistrict;
				}
			}
		}
	}
}
