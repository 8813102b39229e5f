/*
 * A plain holder of a name, a value and a list of string maps, with no behavior.
 */
package jaltetix.phone.utils;

import java.util.ArrayList;
import java.util.Map;

final public class NameValueItem {
	public String name;
	public String value;
	public ArrayList<Map<String, String>> items;
}
