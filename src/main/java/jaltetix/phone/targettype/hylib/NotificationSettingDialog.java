/*
 * A title-less dialog at half the screen width that lists setting names with a checkbox marking
 * the current choice. Tapping a row writes its index into the package-visible selectedIndex, sets
 * itemChosen and dismisses. The caller reads both fields after dismissal. Touching outside closes
 * it with itemChosen left false.
 */
package jaltetix.phone.targettype.hylib;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import jaltetix.phone.app.ResourceIds;

/**
 * 設定通知間隔的對話框
 * 
 */
public final class NotificationSettingDialog extends Dialog {
    
    private Context context;
    private String[] items; // 項目名稱陣列
    /**
     * Starts as the index passed in and is changed only by a row click, so it is meaningful to the
     * caller only when itemChosen is true.
     */
    int selectedIndex; // 選取項目索引
    boolean itemChosen = false; // 是否選取項目
    
    public NotificationSettingDialog(Context context,String[] items,int selectedIndex){
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutRes.notification_setting_dialog);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Half the screen width, e.g. a 1080-pixel-wide display gives a 540-pixel dialog.
        lp.width = context.getResources().getDisplayMetrics().widthPixels/2;
        getWindow().getAttributes().width= lp.width;
        // Closing by an outside touch leaves itemChosen false, so callers can tell a cancel from a
        // choice.
        setCanceledOnTouchOutside(true);
        
        this.context = context;
        this.items = items;
        this.selectedIndex = selectedIndex;
        ListView lv = (ListView) this.findViewById(ResourceIds.IdRes2.notificationSettingLV);
        SettingItemAdapter  adapter = new SettingItemAdapter(this.context,this.items,this.selectedIndex,this);
        lv.setAdapter(adapter);
    }
    
    /**
     * 項目選項適配器
     *
     */
    final class SettingItemAdapter extends BaseAdapter
    {
        private Context context;
        private String[] items; // 項目陣列
        private LayoutInflater inflater;        
        private int selectedPosition; // 選取項目索引
        private NotificationSettingDialog dialog; // 通知選單
        /**
         * One fifteenth of the screen height, e.g. 1920 pixels gives 128-pixel rows.
         */
        private int itemHeight;//item高度        

        /**
         * 建構子
         * @param context Activity實體
         * @param items 項目陣列
         * @param selectedPosition 選取項目索引
         * @param dialog 通知選單
         */
        public SettingItemAdapter(Context context,String[] items,int selectedPosition, NotificationSettingDialog dialog)
        {
            this.context     = context;
            this.items           = items;
            this.selectedPosition = selectedPosition;
            this.dialog = dialog;
            this.inflater    = LayoutInflater.from(context);
            itemHeight = context.getResources().getDisplayMetrics().heightPixels/15;
        }        
        /**
         * 取得項目總數
         */
        @Override
        public int getCount() 
        {
            // A null items array yields an empty list instead of failing.
            if(items != null)
            {
                return items.length;
            }
            else
            {
                return 0;
            }
        }
        
        /**
         * 取得項目物件
         */
        @Override
        public Object getItem(int position) 
        {
            // Returns null for every position; rows are built straight from items in getView.
            return null;
        }
        
        /** 
         * 取得項目ID，此Adapter用不到
         */
        @Override
        public long getItemId(int position) 
        {
            return 0;
        }
        
        /**
         * 套用版面並顯示
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {
            // A fresh row is inflated on every call, with the fixed height applied.
            View rowView = inflater.inflate(ResourceIds.LayoutRes.notification_setting_item_layout, null);
            rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,  itemHeight));
            
            // 項目名稱
            TextView itemText = (TextView) rowView.findViewById(ResourceIds.IdRes2.settingName);
            itemText.setText(items[position]);
            
            // 選取項目
            CheckBox checkBox = (CheckBox) rowView.findViewById(ResourceIds.IdRes2.checkBox);
            // Only the position given at construction is shown as checked; a click closes the
            // dialog instead of moving the check.
            checkBox.setChecked(position == this.selectedPosition);
            rowView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // Writes back to the owning dialog before dismissing it, so the result is
                    // already in place when any dismiss listener runs.
                    dialog.selectedIndex = position;
                    dialog.itemChosen = true;
                    dialog.dismiss();
                }
            });
                  
            
            return rowView;
        } 
    }

}
