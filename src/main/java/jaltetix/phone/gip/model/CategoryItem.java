/*
 * A serializable holder for one parsed category entry, filled field by field by its parser; images
 * starts empty, so callers can append to it without a null check.
 */
package jaltetix.phone.gip.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One CatItem of a page: its code, name, count, query condition and images in document order.
 */
public final class CategoryItem implements Serializable {
    public String code;
    public String name;
    public String count;
    public String xqCondition;
    public List<String> images = new ArrayList<String>();
}
