/*
 * Static helpers for this package's tests that read content screens as a user sees them and drive
 * them with taps. texts walks a view tree depth-first and collects the visible, non-empty texts.
 * rows applies texts to every adapter row, and rowOf and tapRow build on that to find and click
 * rows. main and tab delegate to AppStarter. tapRow settles after clicking, so the fragment it
 * returns reflects the finished transaction.
 */
package jaltetix.phone.targettype;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.app.AppStarter;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.R;


/** What the content screens show, read as a user reads it: texts on screen, rows, taps, the page a web view loads. */
final class Screens {

    /** The main screen with the server running, as after the start (storage mounted, the assets folder in place). */
    static MainTabActivity main() throws Exception {
        return AppStarter.main();
    }

    /** The page of a tab, chosen on the main screen. */
    static Fragment tab(String id) throws Exception {
        return AppStarter.tab(main(), id);
    }

    /** The visible texts under a view, in screen order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so gone or invisible children never
        // add texts.
        if (view.getVisibility() != View.VISIBLE) return;
        // The length check runs before trim. A text of only spaces therefore adds an empty string,
        // while an empty text adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString().trim());
        if (view instanceof ViewGroup) {
            // Children are visited in index order, which the callers treat as screen order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The texts of a list's rows, each row's texts joined by "|". */
    static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh with a null convert view, so rows off screen are read too
            // and the list need not be laid out.
            rows.add(String.join("|", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    static <T extends View> T find(Fragment page, int id) {
        // Generic in T, so callers get the view type they assign to without a cast.
        return page.getView().findViewById(id);
    }

    /** Taps a list row as the user does, and returns the page then shown. */
    static Fragment tapRow(FragmentActivity activity, AdapterView<?> list, int position) {
        // Passes position both as the row position and as its id before settling.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStarter.settle();
        return AppStarter.shown(activity);
    }

    /** The first row whose texts contain text. */
    static int rowOf(AdapterView<?> list, String text) {
        List<String> rows = rows(list);
        // Returns the first row containing text as a substring. When no row matches, it throws
        // AssertionError listing every row, so the failure shows what the list held.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
        throw new AssertionError(text + " not in " + rows);
    }

    /** The HTML a web view was given as data, or the URL it loads. */
    static String webContent(Fragment page) {
        WebView web = find(page, R.id.web);
        // Prefers HTML handed to loadDataWithBaseURL and returns that data. Otherwise it returns
        // the last URL given to loadUrl, which is null if the view loaded nothing.
        return shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data : shadowOf(web).getLastLoadedUrl();
    }

    static Intent started(Activity activity) {
        // The shadow hands out each started intent once, so repeated calls return successive
        // intents.
        return shadowOf(activity).getNextStartedActivity();
    }
}
