/*
 * Reads a catalog XML Document handed to onResult and builds categories, the field definitions and
 * the articles, then tells the listener with the source URL. onResult parses in a fixed order: the
 * first CatList, which sets the display type, tab mode, categories and categoryOrder; then
 * FieldList, which fills fieldsByName; then every Article, which uses both. Each Category keeps
 * only integer indices into the private articles list. getArticlesByCategory and
 * getFilteredArticles turn those indices back into Article objects after a parse. When the tab
 * mode is not NONE, an extra "__ALL__" category receives every article that has a CatCode element.
 */
package jaltetix.phone.targettype.kaohsiungbus;

import jaltetix.phone.app.AppConfig;
import jaltetix.phone.utils.ResultCallback2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 解析CatList
 *
 *
 */
public final class CatalogParser implements ResultCallback2
{
	/** Articles list available in the catalog. */
	private List<Article> articles;
	/** Map from field name to field info. */
	private HashMap<String, FieldInfo> fieldsByName;
	/** List of fields to show for the article. */
	public List<FieldInfo> fieldList;
	/** Categories option keyed by their id. */
	public HashMap<String, Category> categories;
	/** Ids of categories in order defined by document. */
	public List<String> categoryOrder;
	/** Display type. */
	public int displayType;
	/** Filter keyword. */
	public String keyword = "";
	/**
	 * One of the TabMode constants. onResult resets it for each parse, and parseArticles reads it
	 * to decide whether articles also go into "__ALL__".
	 */
	private int tabMode;

	/**
	 * Called only after a parse completes without an exception.
	 */
	public ResultCallback listener;
	/**
	 * Kept only so it can be passed back to the listener as the result.
	 */
	public String sourceUrl;
	
	/**
	 * Integer constants for the displayType field. Only "tab" and "section-page" in the CatList
	 * attribute set one of them.
	 */
	public static final class DisplayType
	{
		public static final int DEFAULT = 1;
		public static final int TAB  = 2;
		public static final int SECTION_PAGE  = 3;
		private static final int[] VALUES = { DEFAULT, TAB, SECTION_PAGE };

		protected DisplayType()
		{
		}
	}

	/**
	 * Integer constants for tabMode. They come from the allArticleTab attribute and decide whether
	 * the "__ALL__" category exists and whether it is first or last in categoryOrder.
	 */
	static final class TabMode
	{
		public static final int NONE = 1;
		public static final int ALL_FIRST  = 2;
		public static final int ALL_LAST  = 3;
		private static final int[] VALUES = { NONE, ALL_FIRST, ALL_LAST };

		protected TabMode()
		{
		}
	}

    
	/**
	 * Only the article list is created here; categories, categoryOrder and the field maps stay
	 * null until onResult builds them.
	 */
	public CatalogParser(String url)
	{
		super();
		sourceUrl = url;
        
		articles = new ArrayList<Article>();
	}

	/** Returns list of articles belonging to a specified category. */
	public List<Article> getArticlesByCategory(String categoryId) {
		// The ids in articleIndices were stored in document order by parseArticles, so the result
		// keeps that order.
		Category cat = categories.get(categoryId);
		List<Article> articleList = new ArrayList<Article>();
		for (int i = 0; i < cat.articleIndices.size(); ++i) {
			articleList.add(articles.get(cat.articleIndices.get(i)));
		}
		return articleList;
	}

	/** 傳回文章依照分類順序, 並且濾去關鍵字不符的文章。 */
	public List<Article> getFilteredArticles(int sectionIndex) {
		List<Article> articleList = new ArrayList<Article>();
		// sectionIndex is a position in categoryOrder, not a category id. It returns an empty list
		// before any categories are parsed or when the index is past the end.
		if (categoryOrder == null || sectionIndex >= categoryOrder.size()) {
			return articleList;
		}

		String id = categoryOrder.get(sectionIndex);
		Category cat = categories.get(id);
		for (int i = 0, count = cat.articleIndices.size(); i < count; ++i) {
			Article article = articles.get(cat.articleIndices.get(i));
			// A null or empty keyword keeps every article. Otherwise the match is a case-sensitive
			// substring test on the "title" field: keyword "bus" keeps "City bus" but drops "Bus
			// 1".
			if (keyword != null && keyword.length() > 0) {
				String title = article.childValues.get("title");
				if (title != null && title.indexOf(keyword) >= 0) {
					articleList.add(article);
				}
			} else {
				articleList.add(article);
			}
		}
		return articleList;
	}

	/** 解析產生Article */
	private void parseArticles(NodeList articleNodes) {
		// 讀取各個Article
		int articleCount = articleNodes.getLength();
		// The loop index i is the node's position among Article elements. Each pass appends
		// exactly one article, so i is also the article's index in articles when that list starts
		// empty, and that is the value stored in articleIndices.
		for (int i = 0; i < articleCount; ++i) {
			Element eleArticle = (Element) articleNodes.item(i);

			Article article = new Article();
			article.targetType = eleArticle.getAttribute("targetType");
			article.targetId = eleArticle.getAttribute("targetId");
			article.childValues = new HashMap<String, String>();
			article.attributes = new HashMap<String, String>();

			// 讀取Attribute
			NamedNodeMap attrs = eleArticle.getAttributes();
			for (int j = 0; j < attrs.getLength(); ++j) {
				Attr attr = (Attr) attrs.item(j);
				article.attributes.put(attr.getNodeName(), attr.getNodeValue());
			}

			// 逐個依Field取出Article在各Field中的值
			NodeList fields = eleArticle.getChildNodes();
			int fieldCount = fields.getLength();
			for (int j = 0; j < fieldCount; ++j) {
				// Field之間有空白Text Node輕忽不理
				if (fields.item(j).getNodeType() == Node.TEXT_NODE) {
					continue;
				}

				Element eleField = (Element) fields.item(j);
				String name = eleField.getNodeName();
				// CatCode records which category an article belongs to. An unknown code adds the
				// article to no named category, but in tab mode it is still added to "__ALL__".
				if (name.equalsIgnoreCase("CatCode")) {
					// 設置在Category中的索引
					String catCode = eleField.getChildNodes().item(0)
						.getNodeValue();
					Category cat = categories.get(catCode);
					if (cat != null) {
						cat.articleIndices.add(i);
					}

					// "__ALL__" exists only when tabMode is not NONE, because onResult creates it
					// under the same condition.
					if (tabMode != TabMode.NONE) {
						cat = categories.get("__ALL__");
						cat.articleIndices.add(i);
					}
				} else if (fieldsByName.containsKey(name)
						&& eleField.getChildNodes().getLength() > 0) {
					String value =
						eleField.getChildNodes().item(0).getNodeValue();
					article.childValues.put(name, value);
				}
			}

			articles.add(article);
		}
	}

	/** 解析產生Field資料. */
	private void parseFields(Element eleFieldList) {
		// Both collections are rebuilt on every call. fieldList keeps the document order and
		// fieldsByName gives lookup by name for parseArticles.
		fieldList = new ArrayList<FieldInfo>();
		fieldsByName = new HashMap<String, FieldInfo>();

		NodeList fields = eleFieldList.getElementsByTagName("Field");
		int fieldCount = fields.getLength();
		if (fieldCount > 0) {
			// 讀取各個Field資料
			for (int i = 0; i < fieldCount; ++i) {
				Element eleField = (Element) fields.item(i);
				if (eleField.getAttribute("name") == null) {
					continue;
				}

				FieldInfo fld = new FieldInfo();
				fld.name = eleField.getAttribute("name");
				// The sortable flag is true only for a case-insensitive "true"; any other value
				// leaves it false.
				if (eleField.getAttribute("sortable") != null) {
					if (eleField.getAttribute("sortable")
							.equalsIgnoreCase("true")) {
						fld.sortable = true;
					}
				}

				fld.textColor = eleField.getAttribute("textcolor");
				fld.prefix = eleField.getAttribute("prefix");

				fieldList.add(fld);

				fieldsByName.put(fld.name, fld);
			}
		}
	}

	@Override
	public void onResult(Object result)
	{
		Document doc = (Document)result;
		try {
			// normalize merges adjacent text nodes, so the later item(0).getNodeValue() calls read
			// the full text of an element and not just a fragment.
			doc.getDocumentElement().normalize();

			// Only the first CatList element is used.
			NodeList catlist = doc.getElementsByTagName("CatList");
			if (catlist.getLength() > 0) {
				Element dh = (Element) catlist.item(0);
				// 取出displayType對應識別值
				String dt = dh.getAttribute("displayType");
				// The reset keeps a tab mode from an earlier parse from carrying over. An
				// attribute that is neither "tab" nor "section-page" leaves displayType unchanged.
				tabMode = TabMode.NONE; // 維持預設
				if (dt != null) {
					if (dt.equalsIgnoreCase("tab")) {
						displayType = DisplayType.TAB;
						// allArticleTab is read only for tab display. Values other than "first" or
						// "last" leave the mode at NONE, so no "__ALL__" category is made.
						dt = dh.getAttribute("allArticleTab");
						if (dt != null) {
							if (dt.equalsIgnoreCase("first")) {
								tabMode = TabMode.ALL_FIRST;
							} else if (dt.equalsIgnoreCase("last")) {
								tabMode = TabMode.ALL_LAST;
							}
						}
					} else if (dt.equalsIgnoreCase("section-page")) {
						displayType = DisplayType.SECTION_PAGE;
					}
				}

				// 取出各個CatItem Element再取出分類ID
				NodeList categories = dh.getElementsByTagName("CatItem");
				int catCount = categories.getLength();
				if (catCount > 0) {
					this.categories = new HashMap<String, Category>();
					categoryOrder = new ArrayList<String>();

					// "__ALL__" is created before any CatItem, so it is first in categoryOrder
					// until ALL_LAST moves it behind them.
					if (tabMode != TabMode.NONE) {
						// 加入額外資訊
						Category ymca = new Category();
						ymca.categoryId = "__ALL__";
						ymca.categoryName = "總覽";
						ymca.articleIndices = new ArrayList<Integer>();
						this.categories.put(ymca.categoryId, ymca);
						categoryOrder.add(ymca.categoryId);
					}
				}
				// Each CatItem needs CatCode, CatName and CatCount elements that contain text.
				// Without them a cast or null dereference throws, and the catch below ends the
				// parse.
				for (int i = 0; i < catCount; ++i) {
					// 依序抓分類ID, 分類名稱, 及文章數
					Element catItem = (Element) categories.item(i);
					Element nodeCatID = (Element) catItem.getElementsByTagName(
						"CatCode").item(0);
					String cateCode = nodeCatID.getChildNodes().item(0)
						.getNodeValue();
					AppConfig.logDebug("cateCode = " + cateCode);
					// A repeated CatCode is skipped, so the first CatItem with that code sets the
					// name, count and url.
					if (!this.categories.containsKey(cateCode)) {
						Category ct = new Category();
						// 分類ID
						ct.categoryId = cateCode;

						// 分類名稱
						Element nodeCatName = (Element) catItem.getElementsByTagName(
								"CatName").item(0);
						ct.categoryName = nodeCatName.getChildNodes().item(0)
							.getNodeValue();

						// 文章數
						String countStr = ((Element) catItem.getElementsByTagName(
								"CatCount").item(0)).getChildNodes().item(0)
							.getNodeValue();
						// CatCount must be a decimal integer. A NumberFormatException skips the
						// fields and articles below, and the listener is not called.
						if (countStr != null) {
							ct.articleCount = Integer.parseInt(countStr);
						}

						// 檔頭圖URL
						if (catItem.getElementsByTagName("url").getLength() > 0) {
							ct.url = ((Element)catItem.getElementsByTagName("url")
									.item(0)).getChildNodes().item(0).
									getNodeValue();
						}

						ct.articleIndices = new ArrayList<Integer>();

						this.categories.put(ct.categoryId, ct);
						categoryOrder.add(cateCode);
					}
				}
				// With ALL_LAST the "__ALL__" id moves from the front to the end: ["__ALL__", "A",
				// "B"] becomes ["A", "B", "__ALL__"].
				if (tabMode == TabMode.ALL_LAST && catCount > 0) {
					categoryOrder.add(categoryOrder.remove(0));
				}

			}

			// 再讀取Field列表
			NodeList fieldList = doc.getElementsByTagName("FieldList");
			// Fields must be parsed before articles, because parseArticles keeps only values whose
			// names are in fieldsByName.
			if (fieldList.getLength() > 0) {
				parseFields((Element) fieldList.item(0));
			}

			// 讀取Article列表
			parseArticles(doc.getElementsByTagName("Article"));
		} catch (Exception ex) {
			// A document that fails part way through is not reported: the listener hears only
			// of a whole parse.
			return;
		}

		// The listener gets the source URL rather than the parsed data, and reads the results
		// through this parser's fields.
		if (listener != null) {
			listener.onResult(sourceUrl);
		}
	}

	/** to store category data */
	public final class Category
	{
		/** 分類ID **/
		public String categoryId;
		/** 分類名稱 */
		public String categoryName;
		/** 此分類內文章數 */
		public int articleCount;
		/** 此分類內檔頭圖URL */
		public String url;
		/** 索引的文章 */
		public List<Integer> articleIndices;
	}

	/**  to store field info data */
	public final class FieldInfo
	{
		/**
		 * Key used both in fieldsByName and in Article.childValues.
		 */
		public String name;
		// 是否可做排序
		public boolean sortable;
		/** 文字的顏色 */
		public String textColor;
		/** 前置字元 */
		public String prefix;
	}
	
	/** to store data */
	public final class Article
	{
		/** 目標類型 */
		public String targetType;
		/** target id, 經由此id導頁 */
		public String targetId;
		/** 在各個field的資料, 以fieldname 作為key */
		public HashMap<String, String> childValues;
		/** 在各個attribute的資料, 以attribute 作為key */
		public HashMap<String, String> attributes;
	}
}
