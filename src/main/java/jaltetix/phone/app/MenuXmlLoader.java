/*
 * Parses the menu XML once and caches its root element in a static field, so later loadDocument
 * calls return that element without reading storage again. A non-empty file in the app's data
 * directory takes precedence over the copy bundled in assets. Read or parse failures are only
 * logged and return null; since nothing is cached then, the next call tries again.
 */
package jaltetix.phone.app;

import android.content.Context;

import jaltetix.phone.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class MenuXmlLoader {
	private static MenuXmlLoader instance = null;
	InputStream menuStream;
	static Element cachedDocument;

	private MenuXmlLoader() {
		
	}

	public static MenuXmlLoader getInstance() {
		if ( instance == null ) {
			instance = new MenuXmlLoader();
		}
		return instance;
	}

	// prefers the menu file in the data directory, falls back to the bundled asset
	public Element loadDocument( Context mContext ) {
		if ( cachedDocument == null ) {
			String menuPath = FileUtils.getDataDirPath(mContext) + AppConfig.menuFileName;
			File menuFile = new File(menuPath);
			AppConfig.logDebug( menuPath );
			try {
				// An existing but zero-length file counts as absent, so the asset copy is used.
				if ( menuFile.isFile() && menuFile.length() > 0) {
					AppConfig.logDebug( menuPath ); 
					menuStream = new FileInputStream(menuPath);
				} else {
					menuStream = mContext.getAssets().open(AppConfig.appFolderName + "/" + AppConfig.menuFileName);
					AppConfig.logDebug( AppConfig.appFolderName + "/" + AppConfig.menuFileName );
				}
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					// External general and parameter entities are turned off so the parser does
					// not fetch outside resources named in the document.
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// not supported by every parser
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.parse(menuStream);
				cachedDocument = document.getDocumentElement();
			} catch (ParserConfigurationException e) {
				AppConfig.logDebug("ParserConfigurationException");
			} catch (SAXException e) {
				AppConfig.logDebug("SAXException");
			} catch (IOException e) {
				AppConfig.logDebug("IOException:" +e.getMessage());

			} catch (Exception e) {
				AppConfig.logDebug("Exception");
			}
		} 
		return cachedDocument;
	}
}
