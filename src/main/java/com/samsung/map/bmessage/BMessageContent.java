/*
 * Holds one message body: an optional part id, its body properties and its message text blocks.
 * The constructor presets the properties to empty strings and Length to -1.
 */
package com.samsung.map.bmessage;

import java.util.ArrayList;

	public class BMessageContent {
	
	public String PartId;
	public class BodyProperty {
		public String Encoding;
		public String Charset;
		public String Language;
		public int Length;
	}
	public BodyProperty Properties;
	public ArrayList<String> BodyContents;
	
	public BMessageContent(){
		Properties = new BodyProperty();
		Properties.Encoding = "";
		Properties.Charset = "";
		Properties.Language = "";
		Properties.Length = -1;
	}
}
