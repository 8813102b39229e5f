/*
 * Shows one service site's detail page: period, address, phone, an optional library title row, and
 * a list of news items fetched by a task. onCreate loads the site record by the keepSiteId
 * argument, and onCreateView binds views only when that lookup found a site. The address button
 * either pops the back stack or opens LbsMapFragment for this site. The phone button checks the
 * CALL_PHONE permission on API 23 and above, then cancelAction shows a confirmation dialog that
 * starts the call. News rows are built in a listener on KeepSiteInfoSynchronizeTask when it
 * reports onFinished.
 */
package jaltetix.phone.lbs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.R;
import jaltetix.phone.task.TaskListener;
import jaltetix.phone.targettype.hylib.PagedListFragment;
import jaltetix.phone.utils.PermissionsChecker;

import java.util.Calendar;
import java.util.List;

public final class LbsDetailFragment extends PagedListFragment {
    private String siteId, fromLbs, title;
    private Branch site;
    private Button addressButton, phoneButton;
    private TextView periodText;
    List<MenuItem2> newsList;
    Context context;
    LinearLayout newsLayout;
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is Sunday (DAY_OF_WEEK 1) and index 6
     * is Saturday (DAY_OF_WEEK 7).
     */
    String [] weekdayNames= {"日","一","二","三","四","五","六",};
    /**
     * One Calendar is reused for every news row; each row sets its own date before reading the
     * weekday.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Filled in onCreateView and picked per news row by its tab name.
     */
    int[] tabIcons=new int[4]; //tpml_list_tab_activity_icon tpml_list_tab_course_icon tpml_list_tab_learning_icon tpml_list_tab_service_msg_icon
    int itemHeight;
    private PermissionsChecker permissionHelper;
    private LayoutInflater inflater;
    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final Bundle bundle = getArguments();
        context = getActivity();
        // fromLbs is compared with "1" in the address click handler; site stays null if no record
        // has this id, and onCreateView then returns the bare layout.
        siteId = bundle.getString("keepSiteId");
        fromLbs = bundle.getString("isFromLbs");
        site = (new KeepSiteDatabase(getActivity())).findByKeepSiteId(siteId);
        inflater = LayoutInflater.from(getActivity());
        int screenHeight = getActivity().getResources().getDisplayMetrics().heightPixels;
        // Each news row is a seventh of the screen height, using integer division: a 1920-pixel
        // screen gives 274-pixel rows.
        itemHeight = screenHeight / 7;
        title = bundle.getString(AppConfig.textAttr);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedState) {
        context = getActivity();
        contentView = inflater.inflate(R.layout.hylib_lbs_cp, group, false);

        // All binding below depends on the site record; when it is null, the layout is returned
        // without text or handlers.
        if (site != null) {
            // Period
            periodText = (TextView) contentView.findViewById(R.id.lbs_period_tv);
            periodText.setText(site.period);

            // Address
            addressButton = (Button) contentView.findViewById(R.id.lbs_address_btn);
            addressButton.setText(site.address);

            addressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When fromLbs is "1", popping the back stack returns to the screen
                    // underneath; otherwise a new LbsMapFragment for this site replaces the tab
                    // content.
                    if (fromLbs !=null && fromLbs.equals("1")){
                        getActivity().getSupportFragmentManager().popBackStack();
                    } else {
                        final FragmentManager fm = getActivity().getSupportFragmentManager();
                        final FragmentTransaction transaction = fm.beginTransaction();
                        final Bundle bundle = new Bundle();
                        bundle.putString("keepSiteId", site.keepsiteId);
                        Fragment newFrag = new LbsMapFragment();
                        newFrag.setArguments(bundle);
                        transaction.replace(R.id.realtabcontent, newFrag);
                        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                        // Adding to the back stack lets Back return to this detail page.
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });

            // Phone
            phoneButton = (Button) contentView.findViewById(R.id.lbs_phone_btn);
            phoneButton.setText(site.tel);

            phoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From API 23 CALL_PHONE is granted at run time. When
                    // requestMissingPermissions reports false, the dialog opens at once; otherwise
                    // it waits for onRequestPermissionsResult. Below 23, the dialog opens
                    // directly.
                    if (Build.VERSION.SDK_INT >= 23) {
                        permissionHelper = new PermissionsChecker(null, LbsDetailFragment.this);
                        String[] permissions = new String[]{
                            Manifest.permission.CALL_PHONE
                        };
                        if (!permissionHelper.requestMissingPermissions(permissions)) {
                            cancelAction();
                        }
                    } else {
                        cancelAction();
                    }
                }
            });
            tabIcons[0]=R.drawable.tpml_list_tab_activity_icon;
            tabIcons[1]=R.drawable.tpml_list_tab_course_icon;
            tabIcons[2]=R.drawable.tpml_list_tab_learning_icon;
            tabIcons[3]=R.drawable.tpml_list_tab_service_msg_icon;

            newsLayout = (LinearLayout) contentView.findViewById(R.id.newsLL);
            KeepSiteInfoSynchronizeTask task = new KeepSiteInfoSynchronizeTask(context,siteId);
            // The listener is added before execute so it is already registered when the task
            // reports onFinished; it reads the task's keepSites list.
            TaskListener l1 = new TaskListener() {
                @Override
                public void onFinished() {
                    newsList = task.keepSites;
                    // With no news, the section title stays hidden and no rows are added.
                    if (newsList == null || newsList.size()==0) {
                        return;
                    }
                    View title = contentView.findViewById(R.id.newsListViewTitle);
                    title.setVisibility(View.VISIBLE);
                    if (newsLayout == null){
                        newsLayout = new LinearLayout(context);
                    } else {
                        // Clearing old rows keeps a repeated finish from duplicating the list.
                        newsLayout.removeAllViews();
                    }
                    for (final MenuItem2 item : newsList ) {
                        LinearLayout itemGroup = newsLayout;
                        View mView =  View.inflate(
                                context,
                                R.layout.lp_template_for_tpml2, null);
                        mView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
                        TextView tabNameTV = (TextView) mView.findViewById(R.id.tabNameTV);
                        tabNameTV.setText(item.tabName);
                        TextView titleTV = (TextView) mView.findViewById(R.id.titleTV);
                        titleTV.setText(item.title);

                        TextView devisionNameTV = (TextView) mView.findViewById(R.id.devisionNameTV);
                        devisionNameTV.setText(item.divisionName);

                        TextView tvMonth = (TextView) mView.findViewById(R.id.month);
                        // postDate is read by fixed positions (0-4 year, 5-7 month, 8-10 day), so
                        // it must be at least 10 characters with digits there, or substring or
                        // parseInt throws.
                        tvMonth.setText(item.postDate.substring(5,7) +"月");

                        TextView tvDay = (TextView) mView.findViewById(R.id.day);
                        tvDay.setText(item.postDate.substring(8,10));

                        TextView tvWeek = (TextView) mView.findViewById(R.id.week);
                        int year = Integer.parseInt(item.postDate.substring(0,4));
                        int month = Integer.parseInt(item.postDate.substring(5,7));
                        int day = Integer.parseInt(item.postDate.substring(8,10));
                        // Calendar months are zero-based
                        calendar.set(year, month - 1, day);
                        // Example: month text "04" becomes Calendar month 3; if that date is a
                        // Wednesday, DAY_OF_WEEK is 4 and weekdayNames[3] is shown.
                        tvWeek.setText("週\n" + weekdayNames[calendar.get(Calendar.DAY_OF_WEEK) - 1]);

                        ImageView tabIcon = (ImageView) mView.findViewById(R.id.tabIcon);
                        // Three fixed tab names select icons 3, 2 and 1; any other tab name falls
                        // back to icon 0.
                        tabIcon.setImageResource(item.tabName.equals("服務訊息") ? tabIcons[3] : (item.tabName.equals("研習課程")? tabIcons[2]: (item.tabName.equals("講座")? tabIcons[1]: tabIcons[0])));
                        LinearLayout linearLayout = (LinearLayout) mView.findViewById(R.id.devisionNameLL);
                        // The division name is filled in, but its container is hidden on this
                        // page.
                        linearLayout.setVisibility(View.GONE);
                        mView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Opens the item's targetUrl with whichever app handles
                                // ACTION_VIEW for that URI.
                                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.targetUrl));
                                startActivity(myIntent);
                            }
                        });
                        itemGroup.addView(mView);
                        itemGroup =  newsLayout;
                        // A 1-pixel gray divider follows every row, including the last one.
                        View line = new View(context);
                        line.setBackgroundResource(R.drawable.gray);
                        AbsListView.LayoutParams l = new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 1);
                        line.setLayoutParams(l);
                        itemGroup.addView(line);
                    }
                    newsLayout.setVisibility(View.VISIBLE);
                }
            };
            task.listeners.add(l1);
            task.execute();

            View lbsLibTitleTvLL = contentView.findViewById(R.id.lbs_lib_title_tv_ll);
            // The inflated layout decides the title style: with the library title row gone, the
            // action bar shows the site name; otherwise it shows the passed-in title, the address
            // and phone are underlined, and the site name goes into the library title row.
            if (lbsLibTitleTvLL.getVisibility()==View.GONE) {
                AppConfig.setActionBarTitle(getActivity(), site.name);
            } else {
                AppConfig.setActionBarTitle(getActivity(), title);
                SpannableString content = new SpannableString(site.address);
                content.setSpan(new UnderlineSpan(),0,content.length(),0);
                addressButton.setText(content);
                content = new SpannableString(site.tel);
                content.setSpan(new UnderlineSpan(),0,content.length(),0);
                phoneButton.setText(content);
				
				TextView libTitleTV = (TextView) contentView.findViewById(R.id.lbs_lib_title_tv);
				libTitleTV.setText(site.name);
            }
        }

        return contentView;
}

    @Override
    public final void loadPage() {

    }

    /**
     * Asks for confirmation before dialing: only the positive button starts ACTION_CALL with a
     * tel: URI built from site.tel, and the negative button just closes the dialog.
     */
    private void cancelAction(){
        new AlertDialog.Builder(getActivity())
                .setTitle("撥打電話")
                .setMessage("是否確定要撥號:"+site.tel)
                .setPositiveButton("撥號", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent myPhoneCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+site.tel));
                        startActivity(myPhoneCallIntent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled; permissionHelper was set by the phone click handler that
        // made the request. If every requested permission was granted, the dial confirmation
        // opens; otherwise a notice appears whose button only closes it.
        if (requestCode == 1) {
            if (!permissionHelper.hasUngrantedPermissions(permissions, grantResults)) {
                cancelAction();
            } else {
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                        .setMessage("請先提供權限才能撥打電話")
                        .setPositiveButton(R.string.common_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        }
    }
}
