/*
 * Hold-request form for one title, built from the "data" argument. That argument is a list of
 * maps, each with a "field" map and an optional "option" list, and from it the form fills the
 * title, author, a pickup-site spinner and a multi-choice volume list. Helper listener classes
 * write back into its package-visible fields: selectedPosition from the spinner, the menu title
 * from volume clicks, and the list height from a one-time layout pass. Menu item 1 builds a
 * parameter string from the chosen site and volumes and passes it with baseUrl to doAction; item 2
 * restores the header image and pops the back stack.
 */
package jaltetix.phone.targettype.hylib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jaltetix.phone.adapter.MultiChoiceAdapter;
import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ReserveBookFragment extends PagedListFragment
{
    private final String titleIdKey = "titleId";
    private final String titleKey = "title";
    private final String authorKey = "anthor";
    private final String pickupCodeKey = "pickupksCode";
    private final String itemIdKey = "itemId";
    private final String operationHintKey = "operationHint";

    private String operationHint;
    /**
     * Shared with the listeners; it is also the suffix of the confirm menu item's text.
     */
    String title;
    private ArrayList<Map<String, Object>> dataList;
    private String defaultSite;
    protected Spinner pickupSpinner;
    private ArrayList<String> siteNames;
    private ArrayList<String> siteValues;
    /**
     * Option maps with "text" and "value". Spinner positions index into this list, so siteNames is
     * built in the same order.
     */
    List<Map<String, String>> pickupOptions;
    TextView siteNameText;
    private String baseUrl;
    private TextView operationHintView;
    /**
     * Position of the option whose value equals the default site. It stays 0 when none matches,
     * and is compared with selectedPosition to detect a changed site.
     */
    private int selectedIndex = 0;
    /**
     * Current spinner position, written by PickupSiteSelectedListener; reserveItem reads the site
     * value at this index.
     */
    int selectedPosition = 0;
    private List<Map<String, String>> volumeList;

    MultiChoiceAdapter multiChoiceAdapter;
    View contentView2;
    MenuItem menuItem;
    /**
     * Set by VolumeLayoutListener so that the list is sized only once.
     */
    boolean volumeLayoutDone = false;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        this.title = arguments.getString("title");
        this.operationHint = arguments.getString("operationHint");
        this.baseUrl = arguments.getString(AppConfig.actionAttr);
        // When this is null, findField and findFieldOptions return null, so every field keeps its
        // layout text and no volume list is set up.
        this.dataList = ((ArrayList)arguments.getSerializable("data"));

        // Needed so that onCreateOptionsMenu runs and the confirm and cancel items appear.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        MainTabActivity.setTitleText(this.title);
        AppConfig.setTitleAndResetIcon(getActivity(), this.title);
        // The inflated view is not attached here, because attachToRoot is false; the fragment
        // framework adds the returned view.
        container.removeAllViews();
        View contentView = inflater.inflate(ResourceIds.LayoutRes.hylib_reserve_for_tpml, container, false);
        contentView2 = contentView;
        LinearLayout infoWrapper = (LinearLayout)contentView.findViewById(ResourceIds.IdRes2.infoWrapper);
        // Light gray box with rounded corners and a 1 px stroke behind the book info.
        GradientDrawable infoBackground = new GradientDrawable();
        infoBackground.setCornerRadius(20.0F);
        infoBackground.setStroke(1, Color.LTGRAY);
        infoBackground.setColor(Color.LTGRAY);
        infoWrapper.setBackgroundDrawable(infoBackground);
        this.operationHintView = ((TextView)contentView.findViewById(ResourceIds.IdRes2.txt_operation_hint));
        if (this.operationHint != null)
            this.operationHintView.setText(this.operationHint);
        TextView bookTitleView = (TextView)contentView.findViewById(ResourceIds.IdRes2.reserv_book_title);
        // Title, author and pickup site each keep the layout's text unless the field exists and
        // has a defaultValue.
        Map<String, String> titleField = findField("title");
        if ((titleField != null) && (titleField.get("defaultValue") != null))
            bookTitleView.setText(titleField.get("defaultValue"));
        TextView bookAuthorView = (TextView)contentView.findViewById(ResourceIds.IdRes2.reserv_book_auth);
        Map<String, String> authorField = findField("anthor");
        if ((authorField != null) && (authorField.get("defaultValue") != null))
            bookAuthorView.setText(authorField.get("defaultValue"));
        this.siteNameText = ((TextView)contentView.findViewById(ResourceIds.IdRes2.reserv_book_getsite));
        Map<String, String> pickupField = findField("pickupksCode");
        if ((pickupField != null) && (pickupField.get("defaultValue") != null))
            this.defaultSite = pickupField.get("defaultValue");
        this.siteNames = new ArrayList<>();
        this.siteValues = new ArrayList<>();
        this.pickupOptions = findFieldOptions("pickupksCode");
        String str = "";
        if (this.pickupOptions != null)
        {
            // Builds parallel name and value lists in option order. If several options match
            // defaultSite, the last one sets both the label and selectedIndex. For example, values
            // [A1, B2] with default B2 give selectedIndex 1.
            for (int i = 0; i < this.pickupOptions.size(); i++)
            {
                Map<String, String> option = this.pickupOptions.get(i);
                if (option.get("value").equals(this.defaultSite))
                {
                    str = option.get("text");
                    this.selectedIndex = i;
                }
                this.siteNames.add(option.get("text").toString());
                this.siteValues.add(option.get("value").toString());
            }
        }
        // Stays empty when no option matches the default site.
        this.siteNameText.setText(str);
        this.pickupSpinner = ((Spinner)contentView.findViewById(ResourceIds.IdRes2.reserv_book_choose_spinner));

        ArrayAdapter<String> siteAdapter = new ArrayAdapter<>(this.getActivity(), android.R.layout.simple_spinner_item, this.siteNames.toArray(new String[] {}));
        siteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.pickupSpinner.setAdapter(siteAdapter);
        // Opens the spinner at the default site; selectedPosition keeps its value of 0 until the
        // listener reports a selection.
        this.pickupSpinner.setSelection(this.selectedIndex);
        this.pickupSpinner.setOnItemSelectedListener(new PickupSiteSelectedListener(this));

        Button siteButton = (Button)contentView.findViewById(ResourceIds.IdRes2.reserv_book_choose_site_btn);
        siteButton.setOnClickListener(new SiteButtonClickListener(this));

        Map<String, String> itemIdField = findField("itemId");
        this.volumeList = findFieldOptions("itemId");

        // The volume list is set up only when the itemId field has options. In that case
        // itemIdField must also be found and must carry multiValueSeperator, which is given to the
        // adapter as its value separator.
        if (this.volumeList != null) {
            final ListView multiChoiceListView = (ListView)contentView.findViewById(ResourceIds.IdRes2.chooseVolumnListView);
            this.multiChoiceAdapter = new MultiChoiceAdapter(getActivity());
            this.multiChoiceAdapter.items = this.volumeList;
            this.multiChoiceAdapter.valueSeparator = itemIdField.get("multiValueSeperator").toString();
            this.multiChoiceAdapter.listener = new VolumeHeaderClickListener(this);
            multiChoiceListView.setAdapter(this.multiChoiceAdapter);
            contentView.findViewById(ResourceIds.IdRes2.hylib_reserve_for_tpml_layout);
            // Rows are measured after the first layout, when contentView2 has a real width; see
            // VolumeLayoutListener.
            multiChoiceListView.getViewTreeObserver().addOnGlobalLayoutListener(new VolumeLayoutListener(this, multiChoiceListView));
        }

        return contentView;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        // Item 1's title is the checked count followed by the title, starting at "0";
        // VolumeHeaderClickListener rewrites it on each volume click. The value 5 combines
        // SHOW_AS_ACTION_IF_ROOM and SHOW_AS_ACTION_WITH_TEXT.
        this.menuItem = menu.add(Menu.NONE, 1, Menu.NONE, "0" + this.title);
        this.menuItem.setShowAsAction(5);
        menu.add(Menu.NONE, 2, Menu.NONE, "取消").setShowAsAction(5);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem)
    {
        if (menuItem.getItemId() == 1)
        {
            // Proceeds only when a volume list exists and at least one volume is checked;
            // otherwise an alert asks the user to choose volumes.
            if (this.multiChoiceAdapter != null && (this.multiChoiceAdapter == null || this.multiChoiceAdapter.checkedCount != 0))
            {
                // A site other than the default opens a yes/no dialog: yes sends updateDefault:T
                // with the request, and no sends the request without it.
                if (this.selectedPosition != this.selectedIndex) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                    builder.setMessage("您選擇的取書館與預設取書館不相同，是否設定為預設取書館？");
                    builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            reserveItem(true);
                        }
                    });
                    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            reserveItem(false);
                        }
                    });
                    builder.show();
                } else {
                    reserveItem(false);
                }
            }
            else
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setMessage("請選擇需要的卷期").setPositiveButton(ResourceIds.StringRes.common_confirm, null).show();
            }
        }
        else if (menuItem.getItemId() == 2) {
                // Restores the header image before leaving the screen.
                cancelAction();
                getActivity().getSupportFragmentManager().popBackStack();
            }
        // Every item, including 1 and 2, also falls through to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Appends unencoded parameters to baseUrl. Example: with a default update, titleId 12, site A1
     * and values "3;4", the URL ends in
     * "&parameter=updateDefault:T&parameter=titleId:12&parameter=pickupksCode:A1&parameter=itemId:3;4".
     */
    private void reserveItem(boolean updateDefault) {
        StringBuffer url = new StringBuffer();
        if (updateDefault) {
            url.append("&parameter=updateDefault:T");
        }
        url.append("&parameter=titleId:" + ((String)findField("titleId").get("defaultValue")).toString());
        // Uses selectedPosition rather than selectedIndex, so the spinner's current choice is the
        // one sent.
        url.append("&parameter=pickupksCode:" + ((Map)this.pickupOptions.get(this.selectedPosition)).get("value").toString());
        url.append("&parameter=itemId:" + this.multiChoiceAdapter.selectedValues);
        // doAction comes from the superclass chain and receives the full URL, which is baseUrl
        // followed by these parameters.
        doAction(this.baseUrl + url.toString(), this.title);
    }

    final void cancelAction() {
        try {
            // Reads the header image from the app assets and sets it as the action bar background,
            // replacing the gradient set on volume clicks. If the read fails, the bar is left as
            // it is.
            AppConfig.setActionBarBackground(getActivity(), Drawable.createFromStream(getActivity().getAssets().open("tpml/images/header.png"), null));
        } catch (IOException ioe) {
            new StringBuilder().append(ioe.toString());
        }
    }

    /**
     * Builds a top-to-bottom gradient between two color strings, with square corners and a
     * zero-width stroke. Color.parseColor throws IllegalArgumentException on an unknown color.
     */
    public static GradientDrawable createGradientBackground(String colorStart, String colorEnd) {
        int start = Color.parseColor(colorStart);
        int end = Color.parseColor(colorEnd);

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{start, end});
        gradientDrawable.setCornerRadius(0f); // 非圆角背景//
        gradientDrawable.setStroke(0, end);

        return gradientDrawable;
    }

    /**
     * Returns the "field" map of the first entry whose "name" equals the given name. Entries
     * without a field are skipped; the result is null when dataList is null or nothing matches.
     */
    private Map<String, String> findField(String name) {
        if(this.dataList != null) {
            for(int j = 0; j < this.dataList.size(); ++j) {
                Map field = (Map)((Map)this.dataList.get(j)).get("field");
                if(field != null && ((String)field.get("name")).toString().equals(name)) {
                    return field;
                }
            }
        }

        return null;
    }

    /**
     * Runs the same search as findField but returns that entry's "option" list, which may itself
     * be null.
     */
    private List<Map<String, String>> findFieldOptions(String name) {
        if(this.dataList != null) {
            for(int j = 0; j < this.dataList.size(); ++j) {
                Map field = (Map)((Map)this.dataList.get(j)).get("field");
                if(field != null && ((String)field.get("name")).toString().equals(name)) {
                    return (List<Map<String, String>>)((Map<String,?>)this.dataList.get(j)).get("option");
                }
            }
        }

        return null;
    }

    /**
     * Overrides the paging hook: it hides the soft keyboard (flag 2 is HIDE_NOT_ALWAYS) and pops
     * this fragment off the back stack.
     */
    @Override
    protected final void loadPage()
    {
        ((InputMethodManager)getActivity().getSystemService("input_method")).hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 2);
        getActivity().getSupportFragmentManager().popBackStack();
    }

}
