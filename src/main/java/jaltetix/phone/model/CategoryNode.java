/*
 * Holds one node of a category tree; children nests further nodes.
 */
package jaltetix.phone.model;

import java.util.List;

public final class CategoryNode {

    public String id;
    public String title;
    public String url;
    public boolean enabled;
    public List<CategoryNode> children;

}
