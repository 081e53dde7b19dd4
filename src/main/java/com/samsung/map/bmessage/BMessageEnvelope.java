/*
 * Holds one envelope level: its recipient vCards, an optional nested envelope and optional body
 * content.
 */
package com.samsung.map.bmessage;

import java.util.ArrayList;

public class BMessageEnvelope {

    // BBEnvelope properties
    public ArrayList<VCard> recipients;
    public BMessageEnvelope envelope;

    // TBBody properties
    public BMessageContent content;
}
