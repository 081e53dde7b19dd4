/*
 * Holds one event's type, handle, folders and message type, and renders them in toString as a
 * MAP-event-report XML element. toString turns the numeric codes into names, and event types 6 and
 * 7 carry only their type.
 */
package com.samsung.map;

import android.util.Xml;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class MapEventReport {
	private int type;
	private int handle;
	private String folder;
	private String old_folder;
	private int msg_type;
	
	MapEventReport(int Type, int Handle, String Folder, String Old_folder, int Msg_type) {
		type = Type;
		handle = Handle;
		folder = Folder;
		// A folder path longer than 512 characters is cut to its tail end, the last 512
		// characters.
		if(folder != null && folder.length() > 512)
			folder = folder.substring(folder.length() - 512, folder.length());
		old_folder = Old_folder;
		if(old_folder != null && old_folder.length() > 512)
			old_folder = old_folder.substring(old_folder.length() - 512, old_folder.length());
		msg_type = Msg_type;
	}
	
	public String toString() {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			serializer.setOutput(writer);
			// There is no startDocument call, so the output has no XML declaration.
			serializer.startTag("", "MAP-event-report");
			serializer.attribute("", "version", "1.0");
			serializer.startTag("", "event");
			// An unknown event or message type leaves its attribute as an empty string rather than
			// failing.
			String type_str = "";
			
			switch(type) {
				case 1:	type_str = "NewMessage"; break;
				case 2:	type_str = "DeliverySuccess"; break;
				case 3:	type_str = "SendingSuccess"; break;
				case 4:	type_str = "DeliveryFailure"; break;
				case 5:	type_str = "SendingFailure"; break;
				case 6:	type_str = "MemoryFull"; break;
				case 7: type_str = "MemoryAvailable"; break;
				case 8: type_str = "MessageDeleted"; break;
				case 9:	type_str = "MessageShift"; break;
				default: break;
			}
			serializer.attribute("", "type", type_str);
			if ((type != 6) && (type != 7)) {
				serializer.attribute("", "handle", Constants.handleToString(handle));
				serializer.attribute("", "folder", folder);
				if (type == 9)
					serializer.attribute("", "old_folder", old_folder);
				String msg_type_str = "";
				switch(msg_type) {
					case 1: msg_type_str = "SMS_GSM"; break;
					case 2: msg_type_str = "SMS_CDMA"; break;
					case 4: msg_type_str = "EMAIL"; break;
					case 8: msg_type_str = "MMS"; break;
					default: break;
				}
				serializer.attribute("", "msg_type", msg_type_str);
			}
			serializer.endTag("", "event");
			serializer.endTag("", "MAP-event-report");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			// Serialiser errors surface as an unchecked RuntimeException wrapping the cause.
			throw new RuntimeException(e);
		}
	}
}
