/*
 * SAX handler that builds a list of MenuItem2, one per Row or row element. Attributes are read at
 * start tags and stored on the current item: the row's targetUrl and targetType, an itemAction's
 * method, module, name and type, and a param's value and name. Child text is taken at end tags
 * from a buffer reset on every start tag. The item is appended to items when its row closes.
 */
package jaltetix.phone.lbs;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 	Menu清單解析
 *
 */
public final class MenuParser extends DefaultHandler
{
	private final String rowTag	=	"Row";
	private final String rowTagLower	=	"row";
	private final String tabNameTag	=	"tabName";
	private final String titleTag	=	"title";
	/**
	 * The tag is spelled devisionName, so only elements with that exact name fill divisionName.
	 */
	private final String divisionNameTag	=	"devisionName";
	private final String postDateTag	=	"postDate";
	private final String itemActionTag	=	"itemAction";
	private final String paramTag	=	"param";
	public List<MenuItem2> items;
	private MenuItem2 currentItem;
	private StringBuilder text;

	private final String targetUrlTag="targetUrl";
	private final String targetTypeTag	=	"targetType";
	private final String xpostDateTag	=	"xpostdate";

	public MenuParser()
	{
		items	=	new ArrayList<MenuItem2>();

	}
	@Override
	public final void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts) throws SAXException
	{
		text =	new StringBuilder();
		if(localName.equals(rowTag) || localName.equals(rowTagLower))
		{
			currentItem = new MenuItem2();
			currentItem.targetUrl =	atts.getValue(targetUrlTag);
			currentItem.targetType	=	atts.getValue(targetTypeTag);
		}
		else if(localName.equals(itemActionTag))
		{
			currentItem.itemMethod	=	atts.getValue("method");
			currentItem.itemModule	=	atts.getValue("module");
			currentItem.itemName	=	atts.getValue("name");
			currentItem.itemType	=	atts.getValue("type");
		}
		else if(localName.equals(paramTag))
		{
			// Each param overwrites the previous one, so a row keeps only its last param's value
			// and name.
			currentItem.paramValue	=	atts.getValue("value");
			currentItem.paramName	=		atts.getValue("name");
		}
	}
	@Override
	public final void characters(char[] buffer, int start, int length)
	{
		text.append(buffer, start, length);

	}
	@Override
	public final void endElement(String namespace, String sName,	String qName) throws SAXException
	{
		final String	value	=	text.toString();

		if(sName.equals(tabNameTag))
			currentItem.tabName	=	value;
		else if(sName.equals(titleTag))
			currentItem.title	=	value;
		else if(sName.equals(divisionNameTag))
			currentItem.divisionName	=	value;
		else if(sName.equals(postDateTag))
			currentItem.postDate	=	value;
		else if(sName.equals(xpostDateTag))	//xpostdate
			currentItem.postDate	=	value;
		else if(sName.equals(rowTag) || sName.equals(rowTagLower))
			items.add(currentItem);

	}
}
