/*
 * Data holder for one menu row; MenuParser fills every field from a row element's attributes and
 * children.
 */
package jaltetix.phone.lbs;

/**
 * 	menu清單入口/data model
 *
 */
public final class MenuItem2
{
	public String tabName;
	public String title;
	public String divisionName;
	public String postDate;
	public String targetUrl;
	String itemMethod;
	String itemModule;
	String itemName;
	String itemType;
	String paramValue;
	String paramName;
	String targetType;
}
