/*
 * A compound view showing seven consecutive days, with the selected day in slot dayCount-1 (slot
 * 3, so three days on each side). The previous and next buttons move selectedMillis by a week.
 * refreshDates then recomputes the date strings and weekday indexes, and updateDisplay hands the
 * first date to the DateListFragment, sets the month label and redraws the grid through
 * DayAdapter. setMenuTypeListForTPML2 must be called before either button is used, because
 * updateDisplay dereferences menuTypeList and the constructor never sets it.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import jaltetix.phone.base.DateListFragment;
import jaltetix.phone.app.R;

public class DateChooser extends RelativeLayout{
	/**
	 * Each slot holds a yyyy/MM/dd string; weekDays holds the matching 0 (Sunday) to 6 (Saturday)
	 * index.
	 */
	private String[] dateStrings = new String[7];
	private int [] weekDays = new int[7];
	private long selectedMillis;
	/**
	 * One day in milliseconds (24 * 60 * 60 * 1000); a week, 604800000, still fits in an int.
	 */
	private int dayMillis = 86400000;
	private Context context;
	private GridView gridView;
	private TextView monthTV;
	private DayAdapter adapter;
	private Calendar calendar;
	private int dayCount;
	private DateListFragment menuTypeList;

	public DateChooser(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		addView(inflate(context, R.layout.date_chooser_layout, null));		
		calendar = Calendar.getInstance();
		selectedMillis = calendar.getTimeInMillis();
		dayCount = 4;
		// Fills the arrays before the adapter exists, so the grid has dates on its first layout.
		refreshDates();
		
		gridView = (GridView) findViewById(R.id.dateGridView);
		monthTV = (TextView) findViewById(R.id.monthTV);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			// Tapping a day does nothing, so the selection only changes through the week buttons.
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
			}		
		});
		adapter = new DayAdapter();
		gridView.setAdapter(adapter);

		final ImageButton preWeekBtn = (ImageButton) findViewById(R.id.preWeekBtn);
		preWeekBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				selectedMillis -= 7*dayMillis;
				refreshDates();
				updateDisplay();
			}
		});
		final ImageButton nextWeekBtn = (ImageButton) findViewById(R.id.nextWeekBtn);
		nextWeekBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				selectedMillis += 7*dayMillis;
				refreshDates();
				updateDisplay();
			}
		});

	}

	/**
	 * Stores the list and immediately loads its items for the strip currently shown.
	 */
	public void setMenuTypeListForTPML2(DateListFragment menuTypeList) {
		this.menuTypeList = menuTypeList;
		updateDisplay();
	}
	
	/**
	 * With dayCount 4, slot 3 is the selected day, slots 0 to 2 are 3, 2 and 1 days earlier, and
	 * slots 4 to 6 are 1, 2 and 3 days later.
	 */
	private void refreshDates() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");			
		calendar.setTimeInMillis(selectedMillis);
		dateStrings[dayCount-1] = dateFormat.format(calendar.getTime());
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 matches the
		// Sunday-first weekNames array.
		weekDays[dayCount-1] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		
		for(int i = 0 ; i < dayCount-1; i++) {
			calendar.setTimeInMillis(selectedMillis - (dayCount-1-i) * dayMillis);
			dateStrings[i] = dateFormat.format(calendar.getTime());
			weekDays[i] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		}
		for(int i = 6 ; i > dayCount-1 ; i--){					
			calendar.setTimeInMillis(selectedMillis + (i-dayCount+1) * dayMillis);
			dateStrings[i] = dateFormat.format(calendar.getTime());
			weekDays[i] = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		}
	}

	private void updateDisplay() {				
		// The fragment receives the first day shown, not the selected day.
		menuTypeList.loadItemsByDate(dateStrings[0]);
		// The first seven characters of yyyy/MM/dd are the year and month.
		monthTV.setText(dateStrings[0].substring(0, 7));
		// The adapter shares these array references, so it reads the latest values;
		// notifyDataSetChanged makes the grid redraw them.
		adapter.dateTexts = dateStrings;
		adapter.weekDayIndexes = weekDays;
		adapter.notifyDataSetChanged();
	}

    final class DayAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private String[] weekNames = new String[] {"日","一","二","三","四","五","六"};
        String[] dateTexts = new String[7];
        int[] weekDayIndexes = new int[7];
        public DayAdapter() {
            inflater = LayoutInflater.from(context);
        }

        private final class ViewHolder {
        	TextView weekText;
        	TextView dateText;
        }

        @Override
        public int getCount() {
            return 7;
        }
        @Override
        public Object getItem(int position) {
            return null;
        }
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	ViewHolder holder;
            final String textColor;
            // A cell is inflated only when none is recycled, and its two TextViews are kept in a
            // ViewHolder tag so reuse skips findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.date_chooser_item_layout, null);
                holder = new ViewHolder();                
                holder.weekText = (TextView) convertView.findViewById(R.id.week);
                holder.dateText = (TextView) convertView.findViewById(R.id.date);
                convertView.setTag(holder);
            } else {
            	holder = (ViewHolder) convertView.getTag();
            }

            holder.weekText.setText(weekNames[weekDayIndexes[position]]);
            // Characters 8 to 10 of yyyy/MM/dd are the two-digit day of the month.
            holder.dateText.setText(dateTexts[position].substring(8, 10));
            // Sundays are red, Saturdays green and other days dark gray.
            if(weekDayIndexes[position] == 0){ //0 ( 日 ) ~ 6(六)
            	textColor = "#FF0000";
            }else if(weekDayIndexes[position] == 6){
            	textColor = "#008000";
            }else{
            	textColor = "#333333";
            }
            holder.weekText.setTextColor(Color.parseColor(textColor));
            holder.dateText.setTextColor(Color.parseColor(textColor));
            return convertView;
        }
    }
}
