/*
 * Shows one stored RSS item and records that it was opened. onCreate copies rssid, guid and title
 * from the fragment arguments and sets is_read on the matching RSS_content row. onCreateView then
 * fills the layout from the same arguments, including pubdate and description. When the item has a
 * guid, a "read more" link replaces the tab content with a WebPageFragment that loads the guid as
 * its URL.
 */
package jaltetix.phone.rss;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.ResourceIds;
import jaltetix.phone.targettype.WebPageFragment;

public final class RssContentFragment extends Fragment {
    private String title;
    private String rssid;
    private String guid;
    private Bundle arguments;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.logDebug("onCreate");
        // The fragment must be given a bundle holding title, rssid, guid, pubdate and description;
        // every later step reads from it.
        arguments = this.getArguments();

        title = arguments.getString("title");
        rssid = arguments.getString("rssid");
        guid = arguments.getString("guid");

        RssDatabaseHelper mDatabaseOpenHelper = new RssDatabaseHelper(getActivity());
        SQLiteDatabase db = mDatabaseOpenHelper.getWritableDatabase();

        // Mark the item as read
        ContentValues values = new ContentValues();
        // Stored as the text "true", which is what String.valueOf gives, while the column default
        // is false.
        values.put("is_read", String.valueOf(true));

        // The where clause names both columns of the table's primary key, so at most one row
        // changes; 0 is logged when the item was never saved.
        int updatedRows = db.update("RSS_content", values, "`rssid` = ? and `guid`=?",
                new String[]{String.valueOf(rssid), String.valueOf(guid)});
        AppConfig.logDebug(String.valueOf(updatedRows));
        db.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views left in the container by earlier content are removed first; attachToRoot is false
        // because the fragment manager adds the returned view itself.
        container.removeAllViews();
        rootView = inflater.inflate(ResourceIds.LayoutRes.targettype_rss_content, container, false);

        TextView titleText = (TextView) rootView.findViewById(ResourceIds.IdRes2.titleText);
        TextView dateText = (TextView) rootView.findViewById(ResourceIds.IdRes2.pubdateText);
        TextView descriptionText = (TextView) rootView.findViewById(ResourceIds.IdRes2.descriptionText);
        TextView linkText = (TextView) rootView.findViewById(ResourceIds.IdRes2.linkText);

        titleText.setText(arguments.getString("title"));

        String displayDateInCP = getActivity().getResources().getString(ResourceIds.StringRes.rss_display_date_in_cp);
        // Only a resource value equal to "true", ignoring case, shows the publication date; any
        // other value hides the date view.
        if (displayDateInCP == null || !displayDateInCP.equalsIgnoreCase("true")) {
            dateText.setVisibility(View.GONE);
        } else {
            dateText.setText(arguments.getString("pubdate"));
        }

        descriptionText.setMovementMethod(LinkMovementMethod.getInstance());
        descriptionText.setText(Html.fromHtml(arguments.getString("description")));
        // An empty description hides its view; the text is set before this check, so the argument
        // must not be null.
        if (arguments.getString("description").equals("")) {
            descriptionText.setVisibility(View.GONE);
        }

        String rssReadMore = (String) this.getResources().getText(ResourceIds.StringRes.rss_read_more);
        // Without a guid the link view keeps its layout defaults and gets no click handler.
        if (guid != null && guid.length() > 0) {
            SpannableString spannableString;
            (spannableString = new SpannableString(rssReadMore)).setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            linkText.setText(spannableString);
            linkText.setTextColor(Color.parseColor("#0066FF"));

            // Opens the item's guid as a web page
            linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This local bundle shadows the field; the guid goes in as the page URL and
                    // the item title as the page text.
                    Bundle arguments = new Bundle();
                    arguments.putString(AppConfig.targetUrlAttr, guid);
                    arguments.putString(AppConfig.textAttr, title);

                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    WebPageFragment fragment = new WebPageFragment();
                    fragment.setArguments(arguments);
                    fragmentTransaction.replace(ResourceIds.IdRes2.realtabcontent, fragment);
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
                    // The back-stack entry lets the back button return from the web page to this
                    // item.
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }

        MainTabActivity.setTitleText(this.title);

        return rootView;
    }
}
