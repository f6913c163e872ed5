/*
 * Keeps one application's settings in memory, loaded from an XML file in the user's home
 * directory, and writes them back only when save is called. Each constructor picks the file name
 * and loads entries through SettingsReader, creating the file first if it can't be read. Entries
 * stays null only if that creation fails, and then every accessor does nothing or returns null or
 * false. Lookups scan the list in order, matching keys with equals.
 */
package Common.settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ListIterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class SettingsStore {
	private ArrayList entries;
	private Document document;
	private Element root;
	private String fileName;
	public SettingsStore() {
		
		this.fileName = "settings.xml";
		this.entries = this.loadEntries();
	}
	public SettingsStore(String appName) {
		
		// For example, an appName of "demo" gives demo_settings.xml.
		this.fileName = appName+"_settings.xml";
		this.entries = this.loadEntries();
	}
	private ArrayList loadEntries() {
		File temp = new File(System.getProperty("user.home") + System.getProperty("file.separator") + this.fileName);
		// A newly created file is empty, which the XML parser rejects, so the first run starts
		// from an empty list.
		if (!temp.canRead()) {
			
			try {
				
				temp.createNewFile();
			} catch (IOException e) {
				
				System.out.println("Settings xml creation error.");
				return null;
			}
		}
		SettingsReader reader = new SettingsReader(new File(System.getProperty("user.home") + System.getProperty("file.separator") + this.fileName));
		this.entries = reader.getEntries();
		return this.entries;
	}
	/**
	 * Returns the value of the first entry whose key matches, or null if none does; a key stored
	 * with a null value looks the same as a missing key.
	 */
	public final String getValue(String key) {
		String currKey;
		SettingEntry curr;
		
		if (this.entries == null) {
			
			return null;
		}
		ListIterator iter = this.entries.listIterator();
		while (iter.hasNext()) {
			
			curr = (SettingEntry) iter.next();
			currKey = curr.getKey();
			if (currKey.equals(key)) {
				
				return curr.getValue();
			}
		}
		return null;
	}
	/**
	 * A stored value is returned as is. Otherwise defValue is appended to the list and returned,
	 * but it reaches disk only after save.
	 */
	public final String getOrSetDefault(String key, String defValue) {
		String out;
		if ((out = this.getValue(key)) == null) {
			
			this.putValue(key, defValue);
		}
		return ((out == null) ? defValue : out);
	}
	/**
	 * Only updates existing entries, and it updates every one with a matching key because it
	 * doesn't stop at the first. An unknown key is ignored, unlike putValue, which appends it.
	 */
	public final void setValue(String key, String value) {
		String currKey;
		SettingEntry curr;
		
		if (this.entries == null) {
			
			return;
		}
		ListIterator iter = this.entries.listIterator();
		while (iter.hasNext()) {
			
			curr = (SettingEntry) iter.next();
			currKey = curr.getKey();
			if (currKey.equals(key)) {
				
				curr.setValue(value);
			}
		}
	}
	/**
	 * Overwrites the file at filePath with the indented serialization of document. It returns
	 * false if opening, transformer creation, transforming or closing fails, and closes the stream
	 * before returning on transformer failures.
	 */
	private static boolean writeDocument(String filePath, Document document) {
		javax.xml.transform.Transformer transformer;
		File file = new File(filePath);
		FileOutputStream fos = null;
		try {
			
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException ex) {
			
			return false;
		}
		javax.xml.transform.TransformerFactory tf = javax.xml.transform.TransformerFactory.newInstance();
		try {
			
			transformer = tf.newTransformer();
		} catch (javax.xml.transform.TransformerConfigurationException e) {
			
			try {
				fos.close();
			} catch (IOException x) {
			}
			return false;
		}
		transformer.setOutputProperty(javax.xml.transform.OutputKeys.INDENT, "yes");
		javax.xml.transform.dom.DOMSource source = new javax.xml.transform.dom.DOMSource(document);
		javax.xml.transform.stream.StreamResult result = new javax.xml.transform.stream.StreamResult(fos);
		try {
			
			transformer.transform(source, result);
			fos.close();
		} catch (javax.xml.transform.TransformerException e) {
			
			try {
				fos.close();
			} catch (IOException x) {
			}
			return false;
		} catch (IOException e) {
			
			return false;
		}
		return true;
	}
	public final boolean save() {
		
		return saveEntries(this.entries);
	}
	/**
	 * Sets the value of the first matching entry, or appends a new entry at the end when no key
	 * matches.
	 */
	public final void putValue(String key, String value) {
		String curr;
		SettingEntry e;
		
		if (this.entries == null) {
			
			return;
		}
		ListIterator iter = this.entries.listIterator();
		while (iter.hasNext()) {
			
			e = (SettingEntry) iter.next();
			curr = e.getKey();
			if (curr.equals(key)) {
				
				e.setValue(value);
				return;
			}
		}
		this.entries.add(new SettingEntry(key, value));
	}
	/**
	 * Removes only the first matching entry. SettingEntry does not override equals, so
	 * remove(Object) matches by identity and removes the object just found.
	 */
	public final boolean removeValue(String key) {
		String curr;
		SettingEntry e;
		
		if (this.entries == null) {
			
			return false;
		}
		ListIterator iter = this.entries.listIterator();
		while (iter.hasNext()) {
			
			e = (SettingEntry) iter.next();
			curr = e.getKey();
			if (curr.equals(key)) {
				
				this.entries.remove(e);
				return true;
			}
		}
		return false;
	}
	/**
	 * Each key becomes an element name under a new settings root, so createElement throws
	 * DOMException for any key that isn't a valid XML name.
	 */
	private boolean saveEntries(ArrayList entries) {
		DocumentBuilder documentBuilder;
		Element curr;
		SettingEntry entry;
		if (entries == null) {
			return false;
		}
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			return false;
		}
		this.document = documentBuilder.newDocument();
		this.root = this.document.createElement("settings");
		this.document.appendChild(this.root);
		ListIterator iter = entries.listIterator();
		while (iter.hasNext()) {
			entry = (SettingEntry) iter.next();
			curr = document.createElement(entry.getKey());
			curr.setTextContent(entry.getValue());
			this.root.appendChild(curr);
		}
		if (!SettingsStore.writeDocument(System.getProperty("user.home") + System.getProperty("file.separator") + this.fileName, this.document)) {
			return false;
		}
		return true;
	}
}
