/*
 * Parses an XML file once, at construction, into a DOM document, then turns each element child of
 * the root into a SettingEntry holding its tag name and text content. A file that cannot be parsed
 * leaves the document null, so getEntries returns an empty list rather than failing.
 */
package Common.settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class SettingsReader {
	private Document document;
	public SettingsReader(File file) {
		
		this.document = SettingsReader.parseFile(file);
	}
	/**
	 * Builds a new list on each call; a nested element becomes one entry whose value is all of its
	 * descendant text joined together.
	 */
	public final ArrayList getEntries() {
		
		ArrayList out = new ArrayList();
		if (this.document == null) {
			
			return out;
		}
		Element root = this.document.getDocumentElement();
		org.w3c.dom.NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			
			// only elements are settings, not the whitespace text or comments between them
			if (nodes.item(i).getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
				
				continue;
			}
			out.add(new SettingEntry(nodes.item(i).getNodeName(), nodes.item(i).getTextContent()));
		}
		return out;
	}
	private static Document parseFile(File file) {
		org.w3c.dom.Document out = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setIgnoringElementContentWhitespace(true);
		DocumentBuilder documentBuilder = null;
		try {
			
			// With this feature set, any DOCTYPE in the file makes parse throw SAXException, so
			// such a file yields no document.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			dbf.setExpandEntityReferences(false);
			documentBuilder = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			
			System.out.println("XML: wrong prser configuration: " + ex.getMessage());
			return null;
		}
		try {
			
			out = documentBuilder.parse(file);
		} catch (IOException ex) {
			
			// There is no early return here, unlike the SAX case, but out is still null, so the
			// result is the same.
			System.out.println("XML: io error upon xml reading: " + ex.getMessage());
		} catch (SAXException ex) {
			
			System.out.println("XML: wrong xml file: " + ex.getMessage());
			return null;
		}
		return out;
	}
}
