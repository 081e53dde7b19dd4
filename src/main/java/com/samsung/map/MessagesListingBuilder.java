/*
 * Builds a MAP message-listing XML document one message at a time. The constructor stores the
 * filter and field-selection parameters and opens the root MAP-msg-listing element with version
 * 1.0. Each addMessage call applies the filters and, if the message passes and MaxListCount is not
 * yet reached, appends a msg element whose attributes are chosen by ParameterMask. toString ends
 * the document and returns the text, so it belongs after the last addMessage; getSize reports how
 * many msg elements were written.
 */
package com.samsung.map;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class MessagesListingBuilder
{	

	/**
	 * Number of msg elements written so far; it stops growing at MaxListCount.
	 */
	private int count;
	
    // filter
    private int MaxListCount;
    private int ListStartOffset;
	private int SubjectLength;
	private int ParameterMask;
    private int FilterMessageType;
    private String FilterPeriodBegin;
    private String FilterPeriodEnd;
    private int FilterReadStatus;
    private String FilterRecipient;
    private String FilterOriginator;
    private int FilterPriority;
	
	/**
	 * The serializer writes into writer; both live for the whole build, and toString reads
	 * writer's text.
	 */
	XmlSerializer serializer;
	StringWriter writer;
    
    public MessagesListingBuilder(
			int MaxListCount,
			int ListStartOffset,
			int SubjectLength,
			int ParameterMask,
			int FilterMessageType,
			String FilterPeriodBegin,
			String FilterPeriodEnd,
			int FilterReadStatus,
			String FilterRecipient,
			String FilterOriginator,
			int FilterPriority
		)
	{
    	this.MaxListCount = MaxListCount;
    	this.ListStartOffset = ListStartOffset;
    	this.SubjectLength = SubjectLength;
    	this.ParameterMask = ParameterMask;
    	this.FilterMessageType = FilterMessageType;
    	this.FilterPeriodBegin = FilterPeriodBegin;
    	this.FilterPeriodEnd = FilterPeriodEnd;
    	this.FilterReadStatus = FilterReadStatus;
    	// Asterisks are stripped, so a filter of *abc* becomes a plain substring match on abc.
    	// Recipient and originator must be non-null, or these calls throw.
    	this.FilterRecipient = FilterRecipient.replaceAll("\\*", "");
    	this.FilterOriginator = FilterOriginator.replaceAll("\\*", "");
    	this.FilterPriority = FilterPriority;
    	
		count = 0;
    	
    	serializer = Xml.newSerializer();
		writer = new StringWriter();
		// Setup errors are ignored and the builder carries on with whatever was written.
		try
		{
			serializer.setOutput(writer);
		
			// <MAP-msg-listing version="1.0">
			serializer.startDocument("UTF-8", false);
			serializer.startTag("", "MAP-msg-listing");
			serializer.attribute("","version","1.0");
		}
		catch (IllegalArgumentException e) {}
		catch (IllegalStateException e){}
		catch (IOException e){}
	}
	
	// Method for adding mssage in xml builder
	public boolean addMessage(
			int Handle,
			String   subject,
    		Date     DateTime,
    		String   sender_name,
    		String   sender_addressing,
    		String   replayto_addressing,
    		String   recipient_name,
    		String   recipient_addressing,
    		int      type,
    		int      size,
    		boolean  text,
    		int      reception_status,
    		int      attachment_size,
    		boolean  priority,
    		boolean  read,
    		boolean  sent,
    		boolean  protect
		) 
	{

        // filter	
    	if ((FilterMessageType & type) != 0)
    	{
    		// A type whose bit is set in FilterMessageType is excluded: with FilterMessageType
    		// 0x8, an MMS (type 8) returns false while SMS_GSM (type 1) goes on. Overall the
    		// method returns false when a filter rejects the message and true otherwise, even when
    		// nothing is written because MaxListCount was reached.
    		return false;
    	}
    	// The period filters compare this string with the begin and end strings lexically, so both
    	// must use this same layout.
    	SimpleDateFormat sdfMms = new SimpleDateFormat("yyyMMdd'T'HHmmss");
        String Date = sdfMms.format(DateTime);
		// Begin is inclusive and end exclusive: a message stamped exactly FilterPeriodEnd is
		// dropped, while one stamped FilterPeriodBegin is kept. An empty bound disables that side.
		if (!FilterPeriodBegin.equals("") && FilterPeriodBegin.compareTo(Date) > 0)
		{
			return false;
		}
		if (!FilterPeriodEnd.equals("") && FilterPeriodEnd.compareTo(Date) <= 0)
		{
			return false;
		}
		// FilterReadStatus 1 keeps only unread messages and 2 only read ones; any other value
		// keeps both.
		if (FilterReadStatus == 1 && read == true)
		{
			return false;
		}
		if (FilterReadStatus == 2 && read == false)
		{
			return false;
		}
		boolean quitFilter;
		// The message passes if the text occurs in either the name or the address; null fields
		// simply fail to match.
		if (!FilterRecipient.equals(""))
		{
			quitFilter = true;
			if (recipient_name != null && recipient_name.contains(FilterRecipient)) {
				quitFilter = false;
			}
			if (recipient_addressing != null && recipient_addressing.contains(FilterRecipient)){
				quitFilter = false;
			}
			if (quitFilter) return false;
		}
		if (!FilterOriginator.equals(""))
		{
			quitFilter = true;
			if (sender_name != null && sender_name.contains(FilterOriginator)) {
				quitFilter = false;
			}
			if (sender_addressing != null && sender_addressing.contains(FilterOriginator)){
				quitFilter = false;
			}
			if (quitFilter) return false;
		}
		// FilterPriority 1 keeps only priority messages and 2 only non-priority ones; other values
		// keep both.
		if (FilterPriority == 1 && priority == false)
		{
			return false;
		}
		if (FilterPriority == 2 && priority == true)
		{
			return false;
		}

		// Messages past the limit still pass through the filters and return true, but add nothing.
		if (count < MaxListCount)
        {  
        	try
        	{
        		// <msg ...>
        		serializer.startTag("", "msg");
        		// The handle is always written, whatever ParameterMask says.
        		serializer.attribute("", "handle", Constants.handleToString(Handle));
                	
        		// (String   subject) 
        		if( (ParameterMask & 0x1) != 0)
        		{
                	if (subject == null) subject = "";
                	// The subject is cut to SubjectLength characters; a null subject is written as
                	// an empty attribute.
                	if (subject.length() > SubjectLength)
                	{
                		subject =
                			subject.substring(0 , SubjectLength);
                	}
                	serializer.attribute("", "subject", xmlChars(subject));
        		}
            
        		// (String DateTime)
            	if(
            			(ParameterMask & 0x2) != 0 && 
            			Date != null)
        		{
            		serializer.attribute("", "datetime", Date);
        		}
            
        		// (String sender_name)
            	if(
            			sender_name != null && !sender_name.equals("") &&
            			(ParameterMask & 0x4) != 0) {
            		if (sender_name.length() > 256) {
            			sender_name = sender_name.substring(0, 255);
            		}
            		// A serializer failure here only drops this attribute and is logged, so the
            		// msg element is still completed.
            		try {
            			serializer.attribute("", "sender_name", xmlChars(sender_name));
            		} catch (Exception e) {  // some characters may make the serializer throw
            			Log.e("MessagesListingBuilder", "sender_name = " + sender_name);
            		}
            	}
        	
            	// (String sender_addressing)
            	if(
            			sender_addressing != null && !sender_addressing.equals("") &&
            			(ParameterMask & 0x8) != 0) {
            		if (sender_addressing.length() > 256) {
            			sender_addressing = sender_addressing.substring(0, 255);
	    			}
            		try {
            			serializer.attribute("", "sender_addressing", xmlChars(sender_addressing));
            		} catch (Exception e) {
            			Log.e("MessagesListingBuilder", "sender_addressing = " + sender_addressing);
            		}
            	}
            
        		// (String replayto_addressing)
            	if(
            			replayto_addressing != null && !replayto_addressing.equals("") &&
            			(ParameterMask & 0x8000) != 0) {
            		if (replayto_addressing.length() > 256) {
            			replayto_addressing = replayto_addressing.substring(0, 255);
	            	}
            		try {
            			serializer.attribute("", "replayto_addressing", xmlChars(replayto_addressing));
            		} catch (Exception e) {
            			Log.e("MessagesListingBuilder", "replayto_addressing = " + replayto_addressing);
            		}
            	}
            
        		// (String recipient_name)
            	if(
            			recipient_name != null && !recipient_name.equals("") &&
            			(ParameterMask & 0x10) != 0) {
            		if (recipient_name.length() > 256) {
            			recipient_name = recipient_name.substring(0, 255);
            		}
            		try {
            			serializer.attribute("", "recipient_name", xmlChars(recipient_name));
            		} catch (Exception e) {
            			Log.e("MessagesListingBuilder", "recipient_name = " + recipient_name);
            		}
            	}
        	
            	// (String recipient_addressing)
        		if((ParameterMask & 0x20) != 0)
        		{
        			// Unlike the other name and address fields, recipient_addressing is written
        			// even when null or empty, as an empty attribute.
        			if (recipient_addressing == null) recipient_addressing = "";
        			if (recipient_addressing.length() > 256) {
        				recipient_addressing = recipient_addressing.substring(0, 255);
        			}
        			serializer.attribute("", "recipient_addressing", xmlChars(recipient_addressing));
        		}
            
            	// (int type)
        		if((ParameterMask & 0x40) != 0)
        		{
        			// Type codes other than 1, 2, 4 and 8 fall back to SMS_GSM.
        			String typestr = "SMS_GSM";
        			switch(type)
        			{
	        			case 2 :
	        				typestr = "SMS_CDMA";
	        				break;
	        			case 1 :
	        				typestr = "SMS_GSM";
	        				break;
	        			case 4 :
	        				typestr = "EMAIL";
	        				break;
	        			case 8 :
	        				typestr = "MMS";
	        				break;
        			}
        			serializer.attribute("", "type", typestr);
        		}
            
        		// (int size)
        		if((ParameterMask & 0x80) != 0)
        		{
        			serializer.attribute("", "size", Integer.toString(size));
        		}
            
        		// (boolean text)
        		if((ParameterMask & 0x200) != 0)
        		{
        			serializer.attribute("", "text", (text)?"yes":"no");
        		}
 
        		// (int reception_status)
        		if((ParameterMask & 0x100) != 0)
        		{
        			// Any reception_status other than 1 or 2 is reported as complete.
        			String rsstr = "complete";
        			switch(reception_status)
        			{
	        			case 2:
	        				rsstr = "fractioned";
	                    	break;
	        			case 1:
	        				rsstr = "notification";
	                    	break;	
        			}
        			serializer.attribute("", "reception_status", rsstr);
        		}
        
        		// (int attachment_size)
        		if((ParameterMask & 0x400) != 0)
        		{
        			serializer.attribute("", "attachment_size", Integer.toString(attachment_size));
        		}
            
        		// (boolean priority)
        		if((ParameterMask & 0x800) != 0)
        		{
        			serializer.attribute("", "priority", (priority)?"yes":"no");
        		}
            
        		// (boolean read)
        		if((ParameterMask & 0x1000) != 0)
        		{
        			serializer.attribute("", "read", (read)?"yes":"no");
        		}
            
        		// (boolean sent)
        		if((ParameterMask & 0x2000) != 0)
        		{
        			serializer.attribute("", "sent", (sent)?"yes":"no");
        		}
            
        		// (boolean protect)
        		if((ParameterMask & 0x4000) != 0)
        		{
        			serializer.attribute("", "protected", (protect)?"yes":"no");
        		}
            
        		// </msg>
        		serializer.endTag("", "msg");  
        	} catch (Exception e)
        	{
        		Log.e("MessagesListingBuilder", "Exception when adding reqired element! "+e.toString());
        	}
        	// Counted even if an exception cut the element short, so a failed message still uses
        	// up one slot of MaxListCount.
        	count++;
        }
        
        return true;
		
	}
	
	// Drops the characters that XML cannot hold, which the serializer refuses after it has
	// already written part of the attribute.
	private static String xmlChars(String s)
	{
		return s.replaceAll("[^\\t\\n\\r\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]", "");
	}

	// get size of message list
	public int getSize()
	{
		// Counts written messages only; ones rejected by filters or past the limit are not
		// included.
		return count;
	}
	
	// get masseges list as String
	@Override
	public String toString()
	{
		// Closes the root element and ends the document, so no more messages can be added after
		// this call.
		try {
			serializer.endTag("", "MAP-msg-listing");
			serializer.endDocument();
        } catch (IllegalArgumentException e) {
        	Log.e("MessagesListingBuilder", e.toString());
        }
        catch (IllegalStateException e) {
        	Log.e("MessagesListingBuilder", "illesgal state");
        }
        catch (IOException e) {
        	Log.e("MessagesListingBuilder", e.toString());
       	}	
		return writer.toString();
	}
	
}
