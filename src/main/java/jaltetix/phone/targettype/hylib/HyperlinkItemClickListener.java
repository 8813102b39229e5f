/*
 * Routes taps on the search home's hyperlink list by position to static helpers on the held
 * fragment. Position 0 opens the reader app, position 1 opens the library-system URL, and every
 * other position opens the website URL; both URLs are read from string resources.
 */
package jaltetix.phone.targettype.hylib;

import android.view.View;
import android.widget.AdapterView;

import jaltetix.phone.app.ResourceIds;

/**
 * The hyperlink rows of the search home: the first opens the e-book reader app, the second the
 * library system and the third the portal.
 */
final class HyperlinkItemClickListener implements AdapterView.OnItemClickListener {
    final HyLibSpecialClassInfoFragment fragment;

    HyperlinkItemClickListener(HyLibSpecialClassInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            HyLibSpecialClassInfoFragment.openHyReadApp(fragment);
        } else if (position == 1) {
            HyLibSpecialClassInfoFragment.openUrl(fragment, fragment.getString(ResourceIds.StringRes.hyperlink_library_system_url));
        } else {
            HyLibSpecialClassInfoFragment.openUrl(fragment, fragment.getString(ResourceIds.StringRes.website));
        }
    }
}
