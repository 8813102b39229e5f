/*
 * Shows a list of row maps, each row's text built from parallel columns, labels and types lists,
 * with optional check boxes that drive a batch-action mode. Checking a row also checks every row
 * that shares its groupKey, keeps a running checkedCount, and opens an ActionMode whose menu holds
 * one item per batchAction. Choosing an item does one of two things. If the action has input
 * fields, the check states and rows go to a QuestionnaireFragment. Otherwise the user confirms,
 * and a module:method string carrying the checked rows' key values goes to submitter.doAction.
 * Finishing the mode clears every check.
 */
package jaltetix.phone.adapter.list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.adapter.ActionListAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.ResourceIds.ColorRes;
import jaltetix.phone.app.ResourceIds.IdRes2;
import jaltetix.phone.app.ResourceIds.IntegerRes;
import jaltetix.phone.app.ResourceIds.LayoutRes;
import jaltetix.phone.app.ResourceIds.StringRes;
import jaltetix.phone.targettype.hylib.PagedListFragment;
import jaltetix.phone.targettype.hylib.QuestionnaireFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Settings come from the Bundle given to the constructor, and getView reads them on every bind.
 * The check box listener and ActionCallback share checkBoxStates, groupKeys, checkedCount and
 * actionMode.
 */
public class ListPageAdapter extends ActionListAdapter
{
    private static final String TAG = "a";
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;
    private Context context;

    public ListView listView;

    private Bundle arguments;
    private List<String> labels;
    private List<String> types;
    private List<String> columns;

    /**
     * This may come from the caller. When it is null, the first check creates it, and it is set
     * back to null each time the mode finishes.
     */
    public ActionMode actionMode;

    private String primaryKey = null;
    private String secondaryKey = null;
    private boolean hasNext = true;
    private boolean showCheckBox = false;
    private boolean checkBoxEnabled = true;
    private ListPageAdapter self;
    private String title;
    private String method;
    private String module;
    private ArrayList<Map<String, Object>> batchActions;
    private List<Map<String, String>> batchNotes;
    List<Map<String, Object>> rowAttributes;
    ArrayList<Object> itemActions;
    ArrayList<String> groupKeys;
    /**
     * The number of checked rows across the whole list. At zero, getView unchecks any row it binds
     * and the listener finishes the action mode.
     */
    private int checkedCount = 0;
    /**
     * Holds one flag per row, indexed by list position. It is created only when the bundle carries
     * batchAction, so the check box branch of getView and ActionCallback rely on that key being
     * set.
     */
    private List<Boolean> checkBoxStates;

    private final String keepSiteIdKey = "KeepSiteId";
    private final String regionIdKey = "RegionId";

    public ListPageAdapter(Context context, List<Map<String, Object>> items, List<String> labels,
        List<String> columns, List<String> types, ActionMode actionMode, Bundle bundle, ListView listView) {
        this.listView = listView;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.labels = labels;
        this.columns = columns;
        this.types = types;
        this.actionMode = actionMode;
        this.arguments = bundle;
        // Without a bundle every setting keeps its field default, so check boxes stay hidden.
        if (this.arguments != null) {
            primaryKey = this.arguments.getString(AppConfig.cellColorAttr);
            secondaryKey = this.arguments.getString(AppConfig.cellImageAttr2);
            hasNext = this.arguments.getBoolean("hasNext");
            // Bundle.getBoolean gives false for a missing key. So a bundle without CheckBoxEnable
            // shows the disabled icon instead of the check box even when showCheckBox is true.
            showCheckBox = this.arguments.getBoolean("showCheckBox");
            checkBoxEnabled = this.arguments.getBoolean("CheckBoxEnable");
            title = this.arguments.getString("title");
            method = this.arguments.getString("method");
            module = this.arguments.getString("module");
            // These casts assume the bundle holds lists of maps under these keys. A value of
            // another type fails with a ClassCastException here.
            batchActions = (ArrayList<Map<String, Object>>) this.arguments.getSerializable("batchAction");
            batchNotes = (ArrayList<Map<String, String>>) this.arguments.getSerializable("batchNote");
            rowAttributes = (List<Map<String, Object>>) this.arguments.getSerializable("rowsAttributes");
            itemActions = (ArrayList<Object>) this.arguments.getSerializable("itemActions");

            // Every row starts unchecked. Rows whose groupKey values are equal share a group. A
            // row with no groupKey gets "null" plus its index, e.g. "null3", so it forms a group
            // of its own. rowAttributes must hold at least getCount() entries here.
            if (batchActions != null) {
                AppConfig.logDebug(batchActions.toString());
                checkBoxStates = new ArrayList<Boolean>();
                groupKeys = new ArrayList<String>();
                for (int i = 0; i < getCount(); i++) {
                    checkBoxStates.add(false);
                    if (rowAttributes.get(i).get("groupKey") != null) {
                        groupKeys.add((String) rowAttributes.get(i).get("groupKey"));
                    } else {
                        groupKeys.add("null" + i);
                    }
                }
                AppConfig.logDebug(checkBoxStates.size() + "");
            }
        }
        AppConfig.logDebug("TextListPageAdapter2");
        AppConfig.logDebug(getCount() + "");
        // The dialog listeners use self to call notifyDataSetChanged on this adapter.
        self = this;
    }

    @SuppressLint("ViewHolder")
    public View getView(final int position, View view, ViewGroup viewGroup) {
        RowViewHolder rowViewHolder;
        View convertView = view;
        // A new row view is inflated only when no view is recycled. Its child views are looked up
        // once and kept in a RowViewHolder on the tag.
        if (convertView == null) {
            convertView = this.inflater.inflate(LayoutRes.lp_hylib_template, null);
            rowViewHolder = new RowViewHolder();
            rowViewHolder.checkBox = (CheckBox) convertView.findViewById(IdRes2.checkBox);
            rowViewHolder.disabledIcon = (ImageView) convertView.findViewById(IdRes2.checkBoxDisable);
            rowViewHolder.colorBar = (ImageView) convertView.findViewById(IdRes2.frontItemColorImg);
            rowViewHolder.listItem = (LinearLayout) convertView.findViewById(IdRes2.listItem);
            rowViewHolder.itemLayout = (LinearLayout) convertView.findViewById(IdRes2.itemLayout);
            rowViewHolder.moreIcon = (ImageView) convertView.findViewById(IdRes2.more_icon);
            rowViewHolder.contentEdit = (ImageView) convertView.findViewById(IdRes2.content_edit);
            rowViewHolder.descriptLayout = (LinearLayout) convertView.findViewById(IdRes2.descript);
            rowViewHolder.bubble = (TextView) convertView.findViewById(IdRes2.bubble);
            rowViewHolder.image = (ImageView) convertView.findViewById(IdRes2.image);
            rowViewHolder.imageLayout = (RelativeLayout) convertView.findViewById(IdRes2.imageLayout);
            convertView.setTag(rowViewHolder);
        } else {
            rowViewHolder = (RowViewHolder) convertView.getTag();
        }
        if (showCheckBox) {
            rowViewHolder.checkBox.setVisibility(View.VISIBLE);
            // A check box that may not be used is hidden with INVISIBLE, so it keeps its space,
            // and the disabled icon takes its place.
            if (!checkBoxEnabled) {
                rowViewHolder.checkBox.setVisibility(View.INVISIBLE);
                rowViewHolder.disabledIcon.setVisibility(View.VISIBLE);
            }
            // A row's batch note marks the row disabled when its disabled value is the string
            // true. A nonempty note is expected to hold a disabled key.
            if (batchNotes != null && batchNotes.get(position).size() > 0) {
                if (batchNotes.get(position).get("disabled").equals("true")) {
                    rowViewHolder.checkBox.setVisibility(View.INVISIBLE);
                    rowViewHolder.disabledIcon.setVisibility(View.VISIBLE);
                }
            }
            // The old listener, which may belong to another position, is removed first so the
            // setChecked calls below do not run it and change the counts.
            rowViewHolder.checkBox.setOnCheckedChangeListener(null);
            // When nothing is checked, the stored flag for this position is reset too, for example
            // after the action mode was closed.
            if (checkedCount == 0) {
                rowViewHolder.checkBox.setChecked(false);
                checkBoxStates.set(position, false);
            }
            if (checkBoxStates.get(position)) {
                rowViewHolder.checkBox.setChecked(true);
            } else {
                rowViewHolder.checkBox.setChecked(false);
            }
            // The listener captures this bind's position, so it updates the flags of the row now
            // shown.
            rowViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    // Checking marks every other unchecked row with the same groupKey and counts
                    // each one. For example, with groupKeys [A, null1, A], checking row 0 gives
                    // flags [true, false, true] and a checkedCount of 2.
                    if (isChecked) {
                        checkedCount++;
                        checkBoxStates.set(position, true);
                        for (int i = 0; i < checkBoxStates.size(); i++) {
                            if (i != position) {
                                if (groupKeys.get(i).equals(groupKeys.get(position)) && !checkBoxStates.get(i)) {
                                    checkBoxStates.set(i, true);
                                    checkedCount++;
                                }
                            }
                        }
                        // notifyDataSetChanged redraws the rows so that group members show their
                        // new state.
                        notifyDataSetChanged();
                    } else {
                        // Unchecking clears every checked row in the same group and decrements
                        // once per row. In the example above, unchecking row 2 clears rows 0 and 2
                        // and brings the count to 0.
                        checkedCount--;
                        checkBoxStates.set(position, false);
                        for (int i = 0; i < checkBoxStates.size(); i++) {
                            if (i != position && groupKeys.get(i).equals(groupKeys.get(position)) && checkBoxStates.get(i)) {
                                checkBoxStates.set(i, false);
                                checkedCount--;
                            }

                        }
                        notifyDataSetChanged();
                    }

                    // The first check starts the support action mode, so context must be an
                    // AppCompatActivity.
                    if (actionMode == null) {
                        actionMode = ((AppCompatActivity) context).startSupportActionMode(new ActionCallback());
                    }
                    actionMode.setTitle(title);
                    // The subtitle shows the current number of checked rows. At zero the mode is
                    // finished and dropped.
                    actionMode.setSubtitle("選" + checkedCount + "筆");
                    if (checkedCount == 0) {
                        actionMode.finish();
                        actionMode = null;
                    }
                }
            });
        }
        // getColor returns an ARGB int, so -1 is opaque white (Color.WHITE), and that value hides
        // the bar. Otherwise even positions take color2 and odd positions take color1.
        int leftColor1 = context.getResources().getColor(ColorRes.lp_left_color1);
        int leftColor2 = context.getResources().getColor(ColorRes.lp_left_color2);
        if (leftColor1 == -1) {
            rowViewHolder.colorBar.setVisibility(View.INVISIBLE);
        } else {
            if (position % 2 == 0) {
                rowViewHolder.colorBar.setBackgroundColor(leftColor2);
            } else {
                rowViewHolder.colorBar.setBackgroundColor(leftColor1);
            }
        }
        // moreIcon
        if (rowAttributes != null && rowAttributes.get(position).get("targetType") == null) {
            rowViewHolder.moreIcon.setVisibility(View.GONE);
            if (itemActions != null && ((ArrayList<Object>) itemActions.get(position)).size() > 0) {
                rowViewHolder.contentEdit.setVisibility(View.VISIBLE);
            }
        } else {
            rowViewHolder.moreIcon.setVisibility(View.VISIBLE);
            if (itemActions != null) {
                if (((ArrayList<Object>) itemActions.get(position)).size() > 0) {
                    rowViewHolder.contentEdit.setVisibility(View.VISIBLE);
                } else {
                    rowViewHolder.contentEdit.setVisibility(View.GONE);
                }
            }
        }
        // Text lines are added fresh on each bind, so the old ones are removed first. The bubble
        // stays hidden unless a bubble or count column sets it.
        rowViewHolder.descriptLayout.removeAllViews();
        rowViewHolder.bubble.setVisibility(View.GONE);
        for (int k = 0; k < this.columns.size(); k++) {
            String key = this.columns.get(k).toString();
            String label = "";
            // labels, columns and types are parallel lists indexed by k. A nonempty label is shown
            // as a prefix with a colon, e.g. "Name:Tom".
            if (this.labels.get(k).length() > 0)
                label = this.labels.get(k) + ":";
            String value;
            try {
                // A key missing from the row map gives null, and the NullPointerException from
                // toString makes the loop skip that column.
                value = getRowData(position).get(key).toString();
            } catch (NullPointerException e) {
                continue;
            }
            // A null type is drawn like normal. Unit 2 in setTextSize is
            // TypedValue.COMPLEX_UNIT_SP, so the integer resources are sizes in sp.
            if (this.types.get(k) == null) {
                TextView normalTextView = new TextView(this.context);
                normalTextView.setText(label + value);
                normalTextView.setTextColor(Color.parseColor("#000000"));
                normalTextView.setTextSize(2, this.context.getResources().getInteger(IntegerRes.lib_list_normal));
                rowViewHolder.descriptLayout.addView(normalTextView);
            } else if (this.types.get(k).equals("title")) {
                // Only the value, not the label, passes through AppConfig.unescapeXml.
                value = label + AppConfig.unescapeXml(value);
                TextView titleTextView = new TextView(this.context);
                titleTextView.setText(value);
                titleTextView.setTextColor(Color.parseColor("#000000"));
                titleTextView.setTextSize(2, this.context.getResources().getInteger(IntegerRes.lib_list_title));

                // For the BookQuery method the title is bold both through its typeface and through
                // the paint's fake bold flag.
                if (method != null) {
                    if (method.equals("BookQuery")) {
                        titleTextView.setTypeface(null, Typeface.BOLD);
                        titleTextView.getPaint().setFakeBoldText(true);
                    }
                }
                rowViewHolder.descriptLayout.addView(titleTextView);
            } else if (this.types.get(k).equals("normal")) {
                TextView normalTextView = new TextView(this.context);
                normalTextView.setText(label + value);
                normalTextView.setTextColor(Color.parseColor("#000000"));
                normalTextView.setTextSize(2, this.context.getResources().getInteger(IntegerRes.lib_list_normal));
                rowViewHolder.descriptLayout.addView(normalTextView);
            } else if (this.types.get(k).equals("notice")) {
                TextView noticeTextView = new TextView(this.context);
                noticeTextView.setText(label + value);
                noticeTextView.setTextColor(Color.parseColor("#228b22"));
                noticeTextView.setTextSize(2, this.context.getResources().getInteger(IntegerRes.lib_list_notice));
                rowViewHolder.descriptLayout.addView(noticeTextView);
            } else if (this.types.get(k).equals("warning")) {
                TextView warningTextView = new TextView(this.context);
                warningTextView.setText(label + value);
                warningTextView.setTextColor(Color.parseColor("#dc143c"));
                warningTextView.setTextSize(2, this.context.getResources().getInteger(IntegerRes.lib_list_warning));
                rowViewHolder.descriptLayout.addView(warningTextView);
            } else if (this.types.get(k).equals("bubble") || this.types.get(k).equals("count")) {
                rowViewHolder.bubble.setText(" " + value + " ");
                rowViewHolder.bubble.setGravity(17);
                rowViewHolder.bubble.setVisibility(View.VISIBLE);
                rowViewHolder.bubble.setTextColor(-1);
                rowViewHolder.bubble.setTextSize(2, context.getResources().getInteger(IntegerRes.lib_list_count));
                GradientDrawable drawable = new GradientDrawable();
                drawable.setCornerRadius(10f);
                drawable.setColor(Color.GRAY);
                if (Integer.parseInt(value) > 0) {
                    rowViewHolder.moreIcon.setVisibility(View.VISIBLE);
                    drawable.setColor(Color.YELLOW);
                    rowViewHolder.bubble.setTextColor(Color.BLACK);
                }
                rowViewHolder.bubble.setBackgroundDrawable(drawable);
            } else if (this.types.get(k).equals("image")) {
                // A value without "http" is taken as a local drawable name for
                // AppConfig.loadDrawable. Otherwise the image is sized from the width and height
                // resources and loaded through AppConfig.loadImageWithGlide.
                if (rowViewHolder.image != null) {
                    if (!value.contains("http")) {
                        Drawable drawable = AppConfig.loadDrawable(context, value);
                        rowViewHolder.image.setImageDrawable(drawable);
                        rowViewHolder.image.setVisibility(View.VISIBLE);
                    } else {
                        //取得系統設定圖片寬度
                        int width = context.getResources().getInteger(IntegerRes.lib_list_image_width);
                        //取得螢幕密度
                        float density = context.getResources().getDisplayMetrics().density;
                        //依據螢幕密度轉換寬度
                        width *= density;
                        //取得系統設定圖片高度
                        int height = context.getResources().getInteger(IntegerRes.lib_list_image_height);
                        //依據螢幕密度轉換高度
                        height *= density;
                        //依據設定長寬改變layout
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                        // The *= steps above multiply in float and cast back to int, dropping the
                        // fraction. A width of 50 at density 1.5 gives 75 pixels, and 45 at
                        // density 2.625 gives 118. The outer layout and the image get the same
                        // pixel size.
                        layoutParams.gravity = Gravity.CENTER_VERTICAL;
                        rowViewHolder.imageLayout.setLayoutParams(layoutParams);

                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
                        rowViewHolder.image.setLayoutParams(lp);
                        rowViewHolder.image.setVisibility(View.VISIBLE);
                        AppConfig.loadImageWithGlide(context, value, rowViewHolder.image, null);
                    }
                }
            }
        }
        // After the columns, a nonempty note with a nonempty disabledMessage adds that message as
        // an orange line. Such a note must hold the disabledMessage key.
        if (batchNotes != null && batchNotes.get(position).size() > 0) {
            if (batchNotes.get(position).get("disabledMessage").length() > 0) {
                TextView disabledTextView = new TextView(this.context);
                disabledTextView.setText(batchNotes.get(position).get("disabledMessage"));
                disabledTextView.setTextColor(Color.parseColor("#ffa500"));
                disabledTextView.setTextSize(2, this.context.getResources().getInteger(IntegerRes.lib_list_normal));
                rowViewHolder.descriptLayout.addView(disabledTextView);
            }
        }
        return convertView;
    }

    /**
     * The size of items sets the range of every position. checkBoxStates, groupKeys, batchNotes,
     * rowAttributes and itemActions are read with the same positions.
     */
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the row map held in items.
        return getRowData(position);
    }

    private Map<String, Object> getRowData(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change when rows are added or removed.
        return position;
    }

    /**
     * Holds a row's child views, found once at inflation, so that rebinding needs no findViewById
     * calls.
     */
    public final class RowViewHolder
    {
        public CheckBox checkBox;
        ImageView disabledIcon;
        ImageView colorBar;
        LinearLayout listItem;
        LinearLayout itemLayout;
        ImageView moreIcon;
        ImageView contentEdit;
        LinearLayout descriptLayout;
        TextView bubble;
        ImageView image;
        RelativeLayout imageLayout;
    }

    private List<Map<String, Object>> selectedRows;
    /**
     * Set from the clicked action's param list and read later by the confirm dialogs to choose
     * which row values to send.
     */
    List<String> keyAttributes;
    public List<Map<String, String>> batchInfo;
    /**
     * Must be set before a no-input batch action is confirmed, because both dialogs call its
     * doAction.
     */
    public PagedListFragment submitter;

    /**
     * Builds and handles the batch-action menu of the action mode that the check box listener
     * starts.
     */
    final class ActionCallback implements ActionMode.Callback
    {
        ActionCallback() {
        }

        /**
         * Each batchAction must hold an itemAction map with a name, which becomes the menu item
         * title.
         */
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Menu item ids start at 1; onActionItemClicked maps them back with id - 1
            int imenu = 0;
            for(int iInt=0;iInt<batchActions.size();iInt++){
                String actionName = ((Map)(batchActions.get(iInt).get("itemAction"))).get("name").toString();
                menu.add(Menu.NONE, ++imenu, Menu.NONE, actionName).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            // Return true so that the action mode is shown
            return true;
        }

        /**
         * Returning false tells the framework that the menu was not changed.
         */
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Here you can make any necessary updates to the activity when
            // the CAB is presented. This is called on every invalidate().
            return false;
        }

        /**
         * The item id maps back to batchActions index id - 1. Ids past the end of the list do
         * nothing, and the click is still reported as handled.
         */
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            selectedRows = new ArrayList<Map<String, Object>>();

            AppConfig.logDebug("onActionItemClicked");
            AppConfig.logDebug("onActionItemClicked checkBoxStateList size:" + checkBoxStates.toString());
            AppConfig.logDebug("onActionItemClicked batchAction.size():" + batchActions.size());
            AppConfig.logDebug("onActionItemClicked item.getItemId():" + item.getItemId());

            if (batchActions.size() > item.getItemId() - 1) {
                Map<String, Object> dataRow = batchActions.get((item.getItemId() - 1));
                AppConfig.logDebug(dataRow.toString());
                keyAttributes = (List<String>) dataRow.get("param");
                Map<String, String> action = (Map<String, String>) dataRow.get("itemAction");
                // submitKey joins submitModule and submitMethod with a colon, e.g. orders:approve.
                final String submitKey = (String) action.get("submitModule") + ":" + (String) action.get("submitMethod");
                final String actionName = (String) action.get("name");
                final String confirmText = (String) action.get("confirmText");
                if (confirmText != null) {
                    AppConfig.logDebug(confirmText);
                }
                AppConfig.logDebug(submitKey);
                List<Map<String, Object>> fieldList = (List<Map<String, Object>>) dataRow.get("field");
                List<String> keyAttrlist = (List<String>) dataRow.get("param");
                // A nonempty field list means the action needs input. The questionnaire then gets
                // the fields, key attributes, check states and rows. Otherwise the user only
                // confirms.
                if (fieldList != null && fieldList.size() > 0) {
                    // fields > 0, implies that need input data for batch action
                    FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    Bundle b = new Bundle();
                    b.putString("title", actionName);
                    b.putString("action", submitKey);
                    b.putString("confirmText", confirmText);
                    b.putString("name", actionName);
                    b.putSerializable("data", (Serializable) fieldList);
                    b.putSerializable("KeyAttribute", (Serializable) keyAttrlist);

                    // The Boolean list is copied into a primitive array because Bundle stores
                    // boolean[]. The copy must happen before the mode is finished below, because
                    // finishing clears the flags.
                    boolean[] checkBoxStateArr = new boolean[ListPageAdapter.this.checkBoxStates.size()];
                    int k = 0;
                    for (Boolean i1 : ListPageAdapter.this.checkBoxStates) {
                        checkBoxStateArr[k] = i1;
                        k++;
                    }
                    b.putBooleanArray("checkBoxStateList", checkBoxStateArr);
                    b.putSerializable("rows", (Serializable) ListPageAdapter.this.items);

                    Fragment questFragment = new QuestionnaireFragment();
                    questFragment.setArguments(b);
                    // The questionnaire replaces the realtabcontent container and goes on the back
                    // stack, so Back returns to this list.
                    ft.replace(IdRes2.realtabcontent, questFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_NONE);
                    ft.addToBackStack(null);
                    ft.commit();
                    // Finishing runs onDestroyActionMode, which unchecks every row.
                    if (actionMode != null) {
                        actionMode.finish();
                        actionMode = null;
                    }
                } else {
                    // No parameter to input
                    AppConfig.logDebug("no input");
                    // A nonempty confirmText becomes the dialog message, and this dialog cannot be
                    // dismissed by Back or by tapping outside it.
                    if (confirmText != null && confirmText.length() > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("訊息");
                        builder.setMessage(confirmText);
                        builder.setCancelable(false);
                        builder.setNegativeButton(StringRes.common_cancel, null);
                        builder.setPositiveButton(StringRes.common_confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // For each key attribute this appends "key:" and then the
                                // comma-joined values of the checked rows, with no separator
                                // between keys. For example, keys [id, no] with rows 0 and 2
                                // checked give "&parameter=id:7,9no:a,b". A missing value is
                                // appended as "null".
                                StringBuffer param = new StringBuffer();
                                AppConfig.logDebug(checkBoxStates.toString());
                                param.append("&parameter=");
                                AppConfig.logDebug("keyAttributeList.size() = " + keyAttributes.size());
                                for (int i = 0; i < keyAttributes.size(); i++) {
                                    param.append(keyAttributes.get(i) + ":");
                                    boolean firstt = true;
                                    for (int j = 0; j < checkBoxStates.size(); j++) {
                                        if (checkBoxStates.get(j)) {
                                            if (firstt) {
                                                param.append(items.get(j).get(keyAttributes.get(i)));
                                                firstt = false;
                                            } else
                                                param.append("," + items.get(j).get(keyAttributes.get(i)));
                                            AppConfig.logDebug("listItemsData.get(j=" + j + ") = " + items.get(j));
                                        }
                                        AppConfig.logDebug("keyAttributeList.get(i=" + i + ") = " + keyAttributes.get(i));
                                        AppConfig.logDebug("listItemsData.get(j).get(keyAttributeList.get(i)) = " + items.get(j).get(keyAttributes.get(i)));
                                    }
                                }
                                AppConfig.logDebug(param.toString());
                                // The request is submitKey followed by the parameter, e.g.
                                // orders:approve&parameter=id:7,9.
                                String newAction = submitKey + param.toString();
                                AppConfig.logDebug(newAction);
                                submitter.doAction(newAction, actionName);
                                // After submitting, the count and all flags are reset and the rows
                                // redrawn before the mode is finished. finish then runs
                                // onDestroyActionMode, which clears them again.
                                checkedCount = 0;
                                AppConfig.logDebug("clear list");
                                for (int i = 0; i < getCount(); i++) {
                                    checkBoxStates.set(i, false);
                                }
                                self.notifyDataSetChanged();
                                actionMode.finish();
                                actionMode = null;
                            }
                        });
                        builder.show();
                    } else {
                        // Used when confirmText is absent or empty. The message asks whether to
                        // perform actionName, and this dialog can be cancelled.
                        new AlertDialog.Builder(context)
                            .setTitle("訊息")
                            .setMessage("您確定要" + actionName + "嗎？")
                            .setNegativeButton(StringRes.common_cancel, null)
                            .setPositiveButton(StringRes.common_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Builds the same parameter string as the confirmText dialog
                                    // and follows the same submit and reset steps.
                                    StringBuffer param = new StringBuffer();
                                    AppConfig.logDebug(checkBoxStates.toString());
                                    param.append("&parameter=");
                                    AppConfig.logDebug("keyAttributeList.size() = " + keyAttributes.size());
                                    for (int i = 0; i < keyAttributes.size(); i++) {
                                        param.append(keyAttributes.get(i) + ":");
                                        boolean firstt = true;
                                        for (int j = 0; j < checkBoxStates.size(); j++) {
                                            if (checkBoxStates.get(j)) {
                                                if (firstt) {
                                                    param.append(items.get(j).get(keyAttributes.get(i)));
                                                    firstt = false;
                                                } else
                                                    param.append("," + items.get(j).get(keyAttributes.get(i)));
                                                AppConfig.logDebug("listItemsData.get(j=" + j + ") = " + items.get(j));
                                            }
                                            AppConfig.logDebug("keyAttributeList.get(i=" + i + ") = " + keyAttributes.get(i));
                                            AppConfig.logDebug("listItemsData.get(j).get(keyAttributeList.get(i)) = " + items.get(j).get(keyAttributes.get(i)));
                                        }
                                    }
                                    AppConfig.logDebug(param.toString());
                                    String newAction = submitKey + param.toString();
                                    AppConfig.logDebug(newAction);
                                    submitter.doAction(newAction, actionName);
                                    checkedCount = 0;
                                    AppConfig.logDebug("clear list");
                                    for (int i = 0; i < getCount(); i++) {
                                        checkBoxStates.set(i, false);
                                    }
                                    self.notifyDataSetChanged();
                                    actionMode.finish();
                                    actionMode = null;
                                }
                            })
                            .show();
                    }
                }
            }

            return true;

        }

        /**
         * Runs when the user closes the mode or when finish is called. Every flag is cleared and
         * the rows are redrawn, so all check boxes appear unchecked.
         */
        public final void onDestroyActionMode(ActionMode mode) {
            checkedCount = 0;
            AppConfig.logDebug("clear list");
            for (int i = 0; i < getCount(); i++) {
                checkBoxStates.set(i, false);
            }
            checkedCount = 0;
            self.notifyDataSetChanged();
            actionMode = null;

        }
    }

}
