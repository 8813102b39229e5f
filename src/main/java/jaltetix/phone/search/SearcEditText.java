/*
 * Text field for a search bar that turns keyboard actions into SearchBar calls. The search action
 * or a plain Enter (IME_NULL) submits, and the done action closes. The back key is caught before
 * the input method sees it and resets the text to the last search. Nothing is forwarded until
 * setSearchBar links the owning bar.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class SearcEditText extends EditText {

    /**
     * Stays null until setSearchBar is called; every handler checks it, so the field behaves as a
     * plain EditText before it is linked.
     */
    private SearchBar searchBar;
    public SearcEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addTextChangedListener(new TextWatcher() {
            public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            public final void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
            public final void afterTextChanged(Editable arg0) {}
        });
        this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true marks the action as handled, whether or not a bar is linked.
                if ((actionId == EditorInfo.IME_ACTION_SEARCH) || (actionId == EditorInfo.IME_NULL)) {
                    if (searchBar != null)
                        searchBar.submitSearch();
                    return true;
                }
                else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (searchBar != null)
                        searchBar.closeSearch();
                    return true;
                }
                // Other actions, such as next, return false so the framework's default handling
                // runs.
                return false;
            }
        });
    }

    public void setSearchBar(SearchBar searchBar) {
        this.searchBar = searchBar;
    }

    /**
     * hack back button event
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Back is caught in onKeyPreIme, which runs before the soft keyboard can consume the key
        // to close itself.
        if (searchBar != null) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

                searchBar.resetSearch();
                return true;
            }
        }
        // Other keys, and back when no bar is linked, go through dispatchKeyEvent and its result
        // is returned.
        return super.dispatchKeyEvent(event);
    }

}
