/*
 * Turns the caller-filled newsList of MenuItem2 entries into calendar-style list rows. Each row
 * shows a tab name and icon, a title, the month and day, and a weekday label worked out from the
 * post date. The constructor reads two display strings and a serialized map from the Bundle and
 * sets every row's height to one seventh of the screen. getCount, getItem and getView all read
 * newsList, so rows appear only after the caller adds entries and notifies the adapter. One
 * Calendar field is reused by every getView call to compute weekdays.
 */
package jaltetix.phone.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jaltetix.phone.lbs.MenuItem2;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds;

public final class CalendarNewsAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private Map<Integer, Object> bundleItem;
    private Context context;
    private String primaryText;
    private Bundle bundle;
    private String secondaryText;

    public List<MenuItem2> newsList;
    private final String itemIdKey = "itemId";
    private final String titleKey = "title";
    private final String subtitleKey = "subtitle";
    private final String rightFooterKey = "rightFooter";
    private final String leftFooterKey = "leftFooter";
    private final String countKey = "count";
    private final String imageKey = "image";
    private final String targetTypeKey = "targetType";
    private final String backgroundImageKey = "backgroundimage";
    private int itemHeight;
    /**
     * Icon resources indexed by tab category; getView picks index 3, 2 or 1 by matching the tab
     * name and falls back to 0 for any other name.
     */
    private int tabIcons[] = new int[4];
    /**
     * Shared across rows; getView overwrites year, month and day before each weekday lookup, so no
     * row's date carries over to the next.
     */
    private Calendar  calendar = Calendar.getInstance();
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so Calendar.SUNDAY (1) maps to index 0.
     */
    private String[] weekNames = {"日","一","二","三","四","五","六"};

    final class CalendarViewHolder {
        TextView tabName,title,division,month,day,week;
        ImageView tabIcon,moreIcon;
    }

    public CalendarNewsAdapter(Context context, List<Map<String, Object>> items, Bundle bundle) {
        this.context = context;
        this.items = items;
        this.bundle = bundle;

        inflater = LayoutInflater.from(context);
        primaryText = bundle.getString(AppConfig.cellColorAttr);
        this.secondaryText = bundle.getString(AppConfig.cellImageAttr2);
        this.bundleItem = (Map<Integer, Object>) bundle.getSerializable("bundleItem");
        // Integer division of the screen height in pixels; a 1920-pixel screen gives rows of 274
        // pixels.
        this.itemHeight = context.getResources().getDisplayMetrics().heightPixels / 7;
        newsList = new ArrayList<MenuItem2>();

        tabIcons[0] = ResourceIds.DrawableRes.tpml_list_tab_activity_icon;
        tabIcons[1] = ResourceIds.DrawableRes.tpml_list_tab_course_icon;
        tabIcons[2] = ResourceIds.DrawableRes.tpml_list_tab_learning_icon;
        tabIcons[3] = ResourceIds.DrawableRes.tpml_list_tab_service_msg_icon;
    }

    @Override
    public final int getCount() {
        return newsList.size();
    }

    @Override
    public final Object getItem(int position) {

        return newsList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        CalendarViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout root's own size attributes are dropped; the
            // LayoutParams set near the end of getView supply the row size instead.
            convertView = inflater.inflate(ResourceIds.LayoutRes.lp_template_for_tpml2, null);
            holder = new CalendarViewHolder();
            holder.tabName = (TextView) convertView.findViewById(ResourceIds.IdRes2.tabNameTV);
            holder.title = (TextView) convertView.findViewById(ResourceIds.IdRes2.titleTV);
            holder.division = (TextView) convertView.findViewById(ResourceIds.IdRes2.devisionNameTV);
            holder.month = (TextView) convertView.findViewById(ResourceIds.IdRes2.month);
            holder.day = (TextView) convertView.findViewById(ResourceIds.IdRes2.day);
            holder.week = (TextView) convertView.findViewById(ResourceIds.IdRes2.week);
            holder.tabIcon = (ImageView) convertView.findViewById(ResourceIds.IdRes2.tabIcon);
            holder.moreIcon = (ImageView) convertView.findViewById(ResourceIds.IdRes2.moreIcon);
            convertView.setTag(holder);
        } else {
            holder = (CalendarViewHolder) convertView.getTag();
        }
        MenuItem2 lNews = newsList.get(position);
        AppConfig.logDebug("libraryNews.getPostDate() = " + lNews.postDate);
        // postDate must hold at least three slash-separated numeric parts, year/month/day; fewer
        // parts throw ArrayIndexOutOfBoundsException and non-numeric parts throw
        // NumberFormatException.
        String[] date = lNews.postDate.split("/");
        holder.tabName.setText(lNews.tabName);
        holder.tabIcon.setImageResource(lNews.tabName.equals("服務訊息") ? tabIcons[3]: lNews.tabName.equals("研習課程") ? tabIcons[2] : lNews.tabName.equals("講座") ? tabIcons[1] : tabIcons[0]);
        holder.title.setText(lNews.title);
        holder.month.setText(date[1] + "月");
        holder.day.setText(date[2]);
        //WEEK
        calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
        // calendar.set just above passes month minus one because Calendar months are zero-based; a
        // month part of 5 is set as 4, and the resulting DAY_OF_WEEK picks the weekday character.
        holder.week.setText("週\n" +weekNames[calendar.get(Calendar.DAY_OF_WEEK)-1]);
        if(lNews.divisionName!=null&&lNews.divisionName.length()!=0){
            convertView.findViewById(ResourceIds.IdRes2.devisionNameLL).setVisibility(View.GONE);
            holder.division.setText(lNews.divisionName);
        }else convertView.findViewById(ResourceIds.IdRes2.devisionNameLL).setVisibility(View.GONE);


        // Every row hides the more icon, so a recycled view never shows it.
        holder.moreIcon.setVisibility(View.GONE);
        // Reapplied on each bind so every row, new or recycled, gets full width and the fixed
        // itemHeight.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.itemHeight);

        convertView.setLayoutParams(params);

        return convertView;
    }
    
}
