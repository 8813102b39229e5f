/*
 * SAX handler that turns branch XML into a list of Branch objects, plus the status attribute of
 * the Root element. Each start tag resets a text buffer that characters fills, so endElement sees
 * only the text since the most recent start tag; for leaf elements that is their content. A Branch
 * start tag creates the current branch, its child elements fill the matching fields, and the
 * Branch end tag appends it to branches.
 */
package jaltetix.phone.lbs;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 	寄存書庫資料
 *
 */
public final class BranchListParser extends DefaultHandler
{
	private final String rootTag	=	"Root";
	private final String statusAttr	=	"status";
	private final String branchTag	=	"Branch";
	private final String nameTag	=	"Name";
	private final String districtTag	=	"District";
	private final String strokeCountTag	=	"StrokeCount";
	private final String keepsiteIdTag	=	"KeepsiteId";
	private final String longitudeTag	=	"Longitude";
	private final String latitudeTag	=	"Latitude";
	private final String addressTag	=	"Address";
	private final String telTag	=	"Tel";
	private final String periodTag	=	"Period";
	/**
	 * Read by the caller after parsing. It is null when Root has no status attribute.
	 */
	String status;
	List<Branch> branches;
	private Branch currentBranch;
	private StringBuilder text;
	public BranchListParser()
	{
		branches	=	new ArrayList<Branch>();
	}
	/**
	 * Every external entity resolves to an empty stream, so a document that refers to outside DTDs
	 * or entities parses without fetching them.
	 */
	@Override
	public final InputSource resolveEntity(final String publicId, final String systemId)
	{
		//不載入外部實體
		return new InputSource(new StringReader(""));
	}
	@Override
	public final void startElement(final String namespaceURI, final String localName, final String qName, final Attributes atts)	throws SAXException
	{
		text =	new StringBuilder();
		// Matching on localName needs a namespace-aware parser; without one, localName may be
		// empty.
		if(localName.equals(rootTag))
		{
			status	=	atts.getValue(statusAttr);

		}
		else if(localName.equals(branchTag))
		{
			currentBranch = new Branch();
		}
	}

	@Override
	public final void characters(char[] buffer, int start, int length)
	{
		//記錄tag內容
		text.append(buffer, start, length);
	}

	@Override
	public final void endElement(String namespaceURI, String sName,	String qName) throws SAXException
	{

		String value=text.toString();
		// Field tags are expected only inside a Branch element, since currentBranch is null until
		// the first Branch start tag.
		if(sName.equals(nameTag))
			currentBranch.name	=	value;
		else if(sName.equals(districtTag))
			currentBranch.district	=	value;
		else if(sName.equals(strokeCountTag))
			currentBranch.strokeCount	=	value;
		else if(sName.equals(keepsiteIdTag))
			currentBranch.keepsiteId	=	value;
		else if(sName.equals(longitudeTag))
			currentBranch.longitude	=	value;
		else if(sName.equals(latitudeTag))
			currentBranch.latitude	=	value;
		else if(sName.equals(addressTag))
			currentBranch.address	=	value;
		else if(sName.equals(telTag))
			currentBranch.tel	=	value;
		else if(sName.equals(periodTag))
			currentBranch.period	=	value;
		else if(sName.equals(branchTag))
			branches.add(currentBranch);

	}
}
