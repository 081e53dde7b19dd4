/*
 * Collects folder names and serialises them as a folder-listing XML document: an empty
 * parent-folder element followed by one folder element per name, in insertion order.
 */
package com.samsung.map;

import android.util.Xml;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class FolderListingBuilder {
	private Vector<String> items;
	private boolean hasparent;
	
	public FolderListingBuilder() {
		items = new Vector<String>();
		// No method changes this, so every listing includes parent-folder.
		hasparent = true;
		
	}
	
	public void addFolderEntry(String name) {
		items.add(name);
		
	}
	
	public String toString() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		String result = "";

		// If serialisation throws, the exception is dropped and the empty initial result is
		// returned.
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", false);
			serializer.startTag("", "folder-listing");
			serializer.attribute("", "version", "1.0");
			
			if (hasparent) {
				serializer.startTag("", "parent-folder");
				serializer.endTag("", "parent-folder");
			
			}
			Iterator<String> i = items.iterator();
			String name;
			while (i.hasNext()) {
				name = i.next();
				serializer.startTag("", "folder");
				serializer.attribute("", "name", name);
				serializer.endTag("", "folder");
			}
			
			serializer.endTag("", "folder-listing");
			serializer.endDocument();
			result = writer.toString();

		} catch (Exception e) {
		
		}
		return result;
	
	}

}
