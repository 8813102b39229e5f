/*
 * Loads a category tree from an XML response using DOM instead of SyncTask's SAX handler. It
 * overrides executeRequest to walk Root, then Rows, then each row's children, producing
 * CategoryNodes. Each node may hold Link children. Results go into the public rows, status and
 * message fields. The inherited handleResult then decides whether to notify listeners from
 * responseCode.
 */
package jaltetix.phone.task;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.model.CategoryNode;
import jaltetix.phone.utils.HttpClient2;

public final class RowsXmlTask extends SyncTask {

	private WeakReference<Context> contextRef2;
	public List<CategoryNode> rows;
	public String status;
	public String message;

	/**
	 * Calls this class's own executeRequest directly instead of the SAX path in SyncTask.
	 */
	@Override
	protected final Boolean doInBackground(Void... arg0) {
		return executeRequest();
	}

	@Override
	public final void initHandler() {
		// Leaves the handler null; that is harmless here only because executeRequest is overridden
		// and never checks it.
		;
	}

	public RowsXmlTask(Context context, String action) {
		super(context, null, action);
		contextRef2 = new WeakReference<Context>(context);
		rows = new ArrayList<CategoryNode>();
	}

	@Override
	protected final Boolean executeRequest() {
		// Offline, it posts progress value 0 for the network toast and returns true. handleResult
		// then sees responseCode 0 and still clears listeners.
		if (!AppConfig.isNetworkAvailable(contextRef2.get())) {
			publishProgress(0);
		} else {
			try {
				HttpClient2 httpClient = new HttpClient2();
				httpClient.addHeader("User-Agent", getUserAgent());
				// Uses a 120-second timeout, four times the 30 seconds that SyncTask sets.
				httpClient.timeoutMillis = 120000;
				InputStream resStream = httpClient.openStream(
						contextRef2.get(), requestUrl);
				super.responseCode = httpClient.statusCode;
				InputSource inputSrc = new InputSource(resStream);
				inputSrc.setEncoding("UTF-8");
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder builder = dbf.newDocumentBuilder();
				Document document = builder.parse(inputSrc);

				// Only the first Root element is read; if there is none, the null dereference is
				// caught below and the task returns false.
				Element root = (Element) document
						.getElementsByTagName("Root").item(0);
				status = root.getAttribute("status");
				root.getAttribute("type");
				int len = root.getChildNodes().getLength();
				// Text and other non-element nodes are skipped at every level, and display
				// elements are ignored.
				for (int i = 0; i < len; i++) {
					if (!(root.getChildNodes().item(i) instanceof Element))
						continue;
					Element item2 = (Element) root.getChildNodes().item(i);
					// display
					if ("display".equals(item2.getTagName()))
						continue;
					if ("Rows".equals(item2.getTagName())) {
						item2.getAttribute("data-count");
						for (int j = 0; j < item2.getChildNodes()
								.getLength(); j++) {
							if (!(item2.getChildNodes().item(j) instanceof Element))
								continue;
							Element item3 = (Element) item2
									.getChildNodes().item(j);
							// Each row element becomes one node: title text goes into id, and the
							// Links type attribute into url.
							CategoryNode node = new CategoryNode();
							for (int k = 0; k < item3.getChildNodes()
									.getLength(); k++) {
								if (!(item3.getChildNodes().item(k) instanceof Element))
									continue;
								Element item4 = (Element) item3
										.getChildNodes().item(k);
								
								if ("title".equals(item4.getTagName()))
									node.id = item4.getFirstChild()
											.getNodeValue();
								else if ("Links".equals(item4.getTagName())) {
									node.url = item4.getAttribute("type");
									List<CategoryNode> childs = new ArrayList<CategoryNode>();
									for (int m = 0; m < item4.getChildNodes()
											.getLength(); m++) {
										if (!(item4.getChildNodes().item(m) instanceof Element))
											continue;
										Element item5 = (Element) item4
												.getChildNodes().item(m);
										if ("URL2".equals(item5.getTagName())) {
											// SSO="Y" sets enabled to true and any other value or
											// a missing attribute sets it to false. The URL2 text
											// is stored in title.
											if ("Y".equals(item5.getAttribute("SSO")))
												node.enabled = true;
											else
												node.enabled = false;
											node.title = item5.getFirstChild()
													.getNodeValue();
										} else if ("Link"
												.equals(item5.getTagName())) {
											// Each Link becomes a child node, with itemTitle text
											// in id and URL text in title plus the same SSO rule.
											CategoryNode node2 = new CategoryNode();
											for (int n = 0; n < item5
													.getChildNodes()
													.getLength(); n++) {
												if (!(item5.getChildNodes().item(n) instanceof Element))
													continue;
												Element item6 = (Element) item5
														.getChildNodes()
														.item(n);
												if ("itemTitle".equals(item6
														.getTagName()))
													node2.id = item6
															.getFirstChild()
															.getNodeValue();
												else if ("URL"
														.equals(item6
																.getTagName())) {
													if ("Y".equals(item6.getAttribute("SSO")))
														node2.enabled = true;
													else
														node2.enabled = false;
													node2.title = item6
															.getFirstChild()
															.getNodeValue();
												}
											}
											childs.add(node2);
										}
									}
									// children is assigned only when at least one Link was found;
									// otherwise the node's field is left as constructed.
									if (childs.size() != 0)
										node.children = childs;
								}
							}
							rows.add(node);
						}
					} else if ("Msg".equals(item2.getTagName()))
						message = item2.getFirstChild().getNodeValue();
				}
				// Set before the stream is closed, so a failing close leaves succeeded true while
				// the task returns false.
				this.succeeded = true;
				resStream.close();
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}
}
