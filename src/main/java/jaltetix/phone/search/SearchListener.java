/*
 * Callback that receives the trimmed keyword each time a SearchBar submits.
 */
package jaltetix.phone.search;

public interface SearchListener {
    void onSearch(String keyword);
}
