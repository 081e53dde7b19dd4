/*
 * Root of a parsed message: header properties, originator vCards and the outermost envelope.
 */
package com.samsung.map.bmessage;

import java.util.ArrayList;

public class BMessage {

    public ArrayList<VCard> originators;
    public BMessageEnvelope envelope;
    public BMessageProperty property;
}
