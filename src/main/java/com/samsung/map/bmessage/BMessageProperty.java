/*
 * Holds the header values of a bMessage, together with the text keywords the parser matches and
 * the integer codes it stores in Type and ReadStatus.
 */
package com.samsung.map.bmessage;

public class BMessageProperty {

    public static final String TYPE_EMAIL = "EMAIL";
    public static final String TYPE_SMS_GSM = "SMS_GSM";
    public static final String TYPE_SMS_CDMA = "SMS_CDMA";
    public static final String TYPE_MMS = "MMS";
    /**
     * The type codes are distinct powers of two.
     */
    public static final int TYPE_EMAIL_VALUE = 1;
    public static final int TYPE_SMS_GSM_VALUE = 2;
    public static final int TYPE_SMS_CDMA_VALUE = 4;
    public static final int TYPE_MMS_VALUE = 8;

    public static final String READ_STATUS_UNREAD = "UNREAD";
    public static final String READ_STATUS_READ = "READ";
    public static final int READ_STATUS_UNREAD_VALUE = 0;
    public static final int READ_STATUS_READ_VALUE = 1;

    // specification information
    public String Version;
    public int Type;
    public String Folder;
    public int ReadStatus;

    public BMessageProperty() {
        // This is only a default; the parser replaces it with the text after 'VERSION:'.
        Version = "VERSION:1.0 \r\n";
    }
}
