/*
 * Builds a list of the child pages under one segment of the menu XML and opens the chosen page as
 * a new fragment. onCreate reads the segment id from the arguments and loads the document.
 * onCreateView finds each Node element whose id matches and turns each of its child elements into
 * a row title plus a Bundle of attributes and selected sub-element values, stored under the row's
 * position in itemArgs. A row click looks that Bundle up and dispatches on menu type, then target
 * type, replacing the realtabcontent container and adding the transaction to the back stack.
 */
package jaltetix.phone.base;

import static jaltetix.phone.app.AppConfig.androidPadValue;
import static jaltetix.phone.app.AppConfig.androidPadValue2;
import static jaltetix.phone.app.AppConfig.androidPhoneValue;
import static jaltetix.phone.app.AppConfig.androidPhoneValue2;
import static jaltetix.phone.app.AppConfig.countAttr;
import static jaltetix.phone.app.AppConfig.defaultValue1;
import static jaltetix.phone.app.AppConfig.defaultValue2;
import static jaltetix.phone.app.AppConfig.iconAttr;
import static jaltetix.phone.app.AppConfig.idAttr;
import static jaltetix.phone.app.AppConfig.imageAttr2;
import static jaltetix.phone.app.AppConfig.logDebug;
import static jaltetix.phone.app.AppConfig.menuTypeAttr;
import static jaltetix.phone.app.AppConfig.targetIdAttr;
import static jaltetix.phone.app.AppConfig.targetPathAttr;
import static jaltetix.phone.app.AppConfig.targetTypeAttr;
import static jaltetix.phone.app.AppConfig.textAttr;
import static jaltetix.phone.app.AppConfig.updateModeAttr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.app.MenuXmlLoader;
import jaltetix.phone.app.R;
import jaltetix.phone.targettype.TargetListFragment;
import jaltetix.phone.targettype.TargetTypeHtmlFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SegmentListFragment extends Fragment {

	private View rootView;
	private String segmentId;
	private String segmentType;
	private String kind;
	private String kindValue;
	private String title;
	/**
	 * Row data for the adapter, one map with a title key per child page, rebuilt on each
	 * onCreateView.
	 */
	List<Map<String, Object>> items;

	private MenuXmlLoader configLoader;
	/**
	 * Static, so all instances share it; each onCreate replaces it with the document the loader
	 * returns.
	 */
	private static Element xmlRoot;
	private NodeList nodes;
	private Bundle args = new Bundle();
	/**
	 * Argument Bundles keyed by list position, filled in onCreateView and read on click; it is not
	 * cleared, so a rebuilt view overwrites entries from key 0.
	 */
	Map<Integer, Object> itemArgs = new HashMap<Integer, Object>();

	public SegmentListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Requires arguments to be set before the fragment is created; the segment id chooses
		// which Node's children are listed.
		Bundle bundle = this.getArguments();
		segmentId = bundle.getString(idAttr);
		segmentType = bundle.getString(menuTypeAttr);
		kind = bundle.getString(targetTypeAttr);
		kindValue = bundle.getString(targetIdAttr);
		title = bundle.getString(textAttr);

		configLoader = MenuXmlLoader.getInstance();
		xmlRoot = configLoader.loadDocument(this.getActivity());
		// getElementsByTagName returns every Node element in the document at any depth, in
		// document order.
		nodes = xmlRoot.getElementsByTagName("Node");
		logDebug("onCreate");
	}

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Clears whatever the container already holds before this fragment's view is added.
		container.removeAllViews();
		rootView = inflater.inflate(R.layout.segment_list, container, false);

		Map<String, Object> item = null;
		items = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == 1) {
				Element nodeElement = (Element) nodes.item(i);
				// Every Node with a matching id contributes its element children; with none
				// matching, the list stays empty.
				if (nodeElement.getAttribute(idAttr).equals(segmentId)) {
					NodeList nodeList = nodeElement.getChildNodes();
					// Counts only element children so that, for one matching Node, keys 0, 1, 2
					// line up with ListView positions even when text nodes sit between elements.
					int index = 0;
					for (int j = 0; j < nodeList.getLength(); j++) {
						if (nodeList.item(j).getNodeType() == 1) {
							item = new HashMap<String, Object>();
							Bundle itemBundle = new Bundle();

							Element pageElement = (Element) nodeList.item(j);
							// Only the title goes into the row map; everything a click needs goes
							// into itemBundle.
							item.put("title", pageElement.getAttribute(textAttr));

							itemBundle.putString(idAttr,
									pageElement.getAttribute(idAttr));
							itemBundle.putString(textAttr,
									pageElement.getAttribute(textAttr));
							itemBundle.putString(menuTypeAttr,
									pageElement.getAttribute(menuTypeAttr));
							itemBundle.putString(targetTypeAttr,
									pageElement.getAttribute(targetTypeAttr));
							itemBundle.putString(targetIdAttr,
									pageElement.getAttribute(targetIdAttr));
							itemBundle.putString(targetPathAttr,
									pageElement.getAttribute(targetPathAttr));
							itemBundle.putString(updateModeAttr,
									pageElement.getAttribute(updateModeAttr));
							// The icon attribute's value is stored under the imageAttr2 key, not
							// under iconAttr.
							itemBundle.putString(imageAttr2,
									pageElement.getAttribute(iconAttr));

							// Sub-elements named by titleTag, promotionTag or templateTag add
							// values to the same bundle; other names are ignored.
							NodeList dataNodeList = nodeList.item(j).getChildNodes();
							for (int index2 = 0; index2 < dataNodeList.getLength(); index2++) {

								if (dataNodeList.item(index2).getNodeType() == 1) {
									pageElement = (Element) dataNodeList.item(index2);
									if (pageElement.getNodeName().equals(AppConfig.titleTag)) {
										itemBundle.putString(
												AppConfig.titleTag,
												pageElement.getTextContent());
									} else if (pageElement.getNodeName().equals(AppConfig.promotionTag)) {
										itemBundle.putString(countAttr,
												pageElement.getAttribute(countAttr));
										itemBundle.putString(defaultValue1,
												pageElement.getAttribute(defaultValue1));
										itemBundle.putString(androidPhoneValue,
												pageElement.getAttribute(androidPhoneValue));
										itemBundle.putString(androidPadValue,pageElement.getAttribute(androidPadValue));
									} else if (pageElement.getNodeName().equals(AppConfig.templateTag)) {
										itemBundle.putString(defaultValue2,pageElement.getAttribute(defaultValue2));
										itemBundle.putString(androidPhoneValue2, pageElement.getAttribute(androidPhoneValue2));
										itemBundle.putString(androidPadValue2, pageElement.getAttribute(androidPadValue2));
										// androidPadValue is also set by a promotion element, so
										// when a page has both, whichever element comes later in
										// the XML decides the value.
										itemBundle.putString(androidPadValue, pageElement.getAttribute(androidPadValue) );
									}
								}
							}

							// The bundle and the row are added in the same step, so itemArgs key n
							// describes items entry n.
							this.itemArgs.put(index++, itemBundle);
							items.add(item);
						}
					}
				}
			}
		}
		items = items;

		ListView listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setAdapter(AppConfig.createPageTemplate(getActivity(), "t1", items, null));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				// position is the tapped row, which is also its key in itemArgs.
				Bundle bundle = (Bundle) itemArgs.get(position);
				// Menu type is checked first: a list menu type opens XmlListFragment whatever the
				// target type. Otherwise lpType opens TargetListFragment, htmlType opens
				// TargetTypeHtmlFragment, and any other value does nothing.
				if (bundle.getString(menuTypeAttr).equals(AppConfig.listType)) {
					Fragment fragment = new XmlListFragment();
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager()
							.beginTransaction();
					fragment.setArguments((Bundle) itemArgs.get(position));

					ft.replace(R.id.realtabcontent, fragment);
					// Added to the back stack so that Back returns to this list; TRANSIT_NONE
					// plays no animation.
					ft.setTransition(FragmentTransaction.TRANSIT_NONE).addToBackStack(null);
					ft.commit();
				} else if (bundle.getString(targetTypeAttr).equals(AppConfig.lpType)) {
					Fragment fragment = new TargetListFragment();
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager()
							.beginTransaction();
					fragment.setArguments((Bundle) itemArgs.get(position));

					ft.replace(R.id.realtabcontent, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE).addToBackStack(null);
					ft.commit();
				} else if (bundle.getString(targetTypeAttr).equals(AppConfig.htmlType)) {
					Fragment fragment = new TargetTypeHtmlFragment();
					FragmentTransaction ft = getActivity()
							.getSupportFragmentManager()
							.beginTransaction();
					fragment.setArguments((Bundle) itemArgs.get(position));

					ft.replace(R.id.realtabcontent, fragment);
					ft.setTransition(FragmentTransaction.TRANSIT_NONE).addToBackStack(null);
					ft.commit();
				}
			}
		});
		return rootView;
	}

}
