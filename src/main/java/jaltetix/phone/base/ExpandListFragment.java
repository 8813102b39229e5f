/*
 * Shows one branch of the menu XML as an always-open two-level list. onCreate reads the branch id
 * and title from the fragment arguments. onCreateView loads the menu document, finds the Node
 * element whose id attribute matches, and turns its element children into group rows and their
 * element children into child rows. bindExpandableList then hands both lists to ExpandListAdapter
 * and expands every group. onCreate must run before onCreateView, since the id lookup uses nodeId.
 */
package jaltetix.phone.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MainTabActivity;
import jaltetix.phone.app.MenuXmlLoader;
import jaltetix.phone.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExpandListFragment extends Fragment {
	/**
	 * Static, so one document reference is shared by all instances; each onCreateView replaces it
	 * with whatever the loader returns.
	 */
	private static Element nodeDocument;
	private MenuXmlLoader xmlLoader;

	private View rootView = null;
	private String nodeId, nodeTitle, nodeSubtitle, nodeExtra, title;
	private Bundle args = new Bundle();
	private NodeList nodes;
	
	Map<Integer, Object> childRows = new HashMap<Integer, Object>();
	/**
	 * groups and children are filled in step: entry i of children is the child list for group i,
	 * which is the pairing ExpandListAdapter relies on.
	 */
	List<Map<String,String>> groups = new ArrayList<Map<String,String>>();
	List<List<Map<String,String>>> children = new ArrayList<List<Map<String,String>>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfig.logDebug("onCreate");

		// Arguments must be set before the fragment is created, or getString is called on a null
		// bundle.
		Bundle bundle = getArguments();
		nodeId = bundle.getString(AppConfig.idAttr);
		nodeTitle = bundle.getString(AppConfig.menuTypeAttr);
		nodeSubtitle = bundle.getString(AppConfig.targetTypeAttr);
		nodeExtra = bundle.getString(AppConfig.targetIdAttr);
		title = bundle.getString(AppConfig.textAttr);
	}

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle bundle) {
		// Empties the host container first; the inflated view is not attached here (attach flag
		// false), it is returned to the fragment manager instead.
		container.removeAllViews();
		rootView = inflator.inflate(R.layout.expandlist, container, false);
		xmlLoader = MenuXmlLoader.getInstance();
		nodeDocument = xmlLoader.loadDocument(getActivity());
		
		// layer 1 : Node
		nodes = nodeDocument.getElementsByTagName("Node");
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nodes.item(i);
				// The loop does not stop at the first match, so every Node element with this id
				// appends its groups in document order.
				if (element.getAttribute(AppConfig.idAttr).equals(nodeId)) {
					NodeList node = element.getChildNodes();// The second layer directory
					// layer 2 : group
					for (int j = 0; j < node.getLength(); j++) {
						Node group = node.item(j);
						// Non-element children such as whitespace text nodes are skipped, so only
						// tagged entries become groups.
						if (group.getNodeType() == Node.ELEMENT_NODE) {
							Element groupNode = (Element) group;
							Map<String, String> curGroupMap = new HashMap<String, String>();
							this.groups.add(curGroupMap);
							curGroupMap.put("group", groupNode.getAttribute(AppConfig.textAttr));
							
							// layer 3 : child
							NodeList childNodes = groupNode.getChildNodes();
							// This local list shadows the field, hence the explicit this.children
							// below; a group with no element children still gets an empty list, so
							// indexes stay aligned.
							List<Map<String,String>> children = new ArrayList<Map<String,String>>();
							for (int k = 0; k < childNodes.getLength(); k++) {
								Node child = childNodes.item(k);
								if (child.getNodeType() == Node.ELEMENT_NODE) {
									Element childNode = (Element) child;
									Map<String, String> curChildMap = new HashMap<String, String>();
									children.add(curChildMap);
									curChildMap.put("child", childNode.getAttribute(AppConfig.textAttr));
								}
							}
							this.children.add(children);
						}
					}
				}
			}
		}
		bindExpandableList();
		MainTabActivity.setTitleText(title);
		return rootView;
	}

	/**
	 * Load data into list
	 */
	private void bindExpandableList() {
		final ExpandableListView listView = (ExpandableListView) rootView.findViewById(R.id.mExpandableListView);

		//Adapter parpare data and view。
		ExpandListAdapter mAdapter = new ExpandListAdapter(getActivity(), groups, children);
		listView.setAdapter(mAdapter);
		// Removing the indicator hides the expand arrow, since groups can't be closed anyway.
		listView.setGroupIndicator(null);

		// Expanded menu
		int groupCount = mAdapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			listView.expandGroup(i);
        }

        // The trigger function on group.
        // Disable collapse group
        	listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener(){
    			@Override
    			public void onGroupCollapse(int groupPosition) {
    				// Re-expanding on every collapse keeps all groups open.
    				listView.expandGroup(groupPosition);
    			}
        	});

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView view, View view1, int groupPosition, int childPosition, long id) {
                // Returning false leaves the click unhandled by this listener.
                return false;
            }
        });
	}
}
