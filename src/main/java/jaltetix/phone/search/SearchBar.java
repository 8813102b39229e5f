/*
 * Layout that ties a search text field and two buttons to a SearchListener. After inflation, init
 * binds the children. A submit comes from the search button, the keyboard search action, or the
 * cancel button after it clears the text; it trims the text, stores it as searchWord, hides the
 * keyboard and passes the word to the listener. resetSearch, triggered by back in the field, puts
 * the last submitted word back and drops any edits. setSearchStrategy must be called before any
 * submit, because submitSearch calls the listener without a null check.
 */
package jaltetix.phone.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import jaltetix.phone.app.ResourceIds;

public class SearchBar extends RelativeLayout {

    /**
     * Last submitted or externally set word; it starts empty, so a reset before any search clears
     * the field.
     */
    private String searchWord = "";
    private Context context;

    private SearcEditText editText;
    private Button searchButton;
    private Button cancelButton;
    private SearchListener searchStrategy;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Must run after the child views exist, since findViewById only finds children already in this
     * layout; closeSearch, submitSearch and resetSearch all use the fields set here.
     */
    public final void init() {

        editText = (SearcEditText) findViewById(ResourceIds.IdRes2.searchEditText);
        editText.setSearchBar(this);

        searchButton = (Button) findViewById(ResourceIds.IdRes2.searchIconBtn);
        searchButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                submitSearch();
            }
        });

        cancelButton = (Button) findViewById(ResourceIds.IdRes2.cancelSearchIconBtn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Clearing before submitting makes the listener receive an empty keyword.
                editText.setText("");
                submitSearch();
            }
        });
        cancelButton.setVisibility(View.GONE);
    }

    public final void closeSearch() {

        cancelButton.setVisibility(View.GONE);
        // The field's window token tells the input method which window's keyboard to hide.
        editText.clearFocus();
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public final void submitSearch() {

        // Trimming means "  bus " is sent as "bus", and a blank field is sent as an empty string.
        this.searchWord = editText.getText().toString().trim();
        this.closeSearch();
        searchStrategy.onSearch(searchWord);
    }

    public void setSearchWord(String searchWord) {
        this.searchWord = searchWord;
    }

    public final void resetSearch() {

        // Replaces whatever was typed since the last submit with the stored word.
        editText.setText(searchWord);
        this.closeSearch();
    }

    public void setSearchStrategy(SearchListener strategy) {
        this.searchStrategy = strategy;
    }

    public void setHint(String hint) {
        editText.setHint(hint);
    }

}
