/*
 * Collects the parts of a bMessage (status, type, folder, originator and recipient vCards, email
 * headers and body) and serialises them through BMSG in toByteArray. The BMSG is created in the
 * constructor; the originator and envelope are attached only when toByteArray runs.
 */
package com.samsung.map;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class bMessageBuilder {

  boolean read_status = false;
  int type = 1;
  String folder = "TELECOM/MSG/INBOX";
  
  BMSG bmsg = null;
  BBODY bbody = null;
  VCard vcardo;
  ArrayList<VCard> vcardr;
  ArrayList<Header> emailHeaders;

  public bMessageBuilder(boolean read_status, int type, String folder) {
    this.read_status = read_status;
    this.type = type;
    this.folder = folder;
    vcardo = null;
    vcardr = new ArrayList<VCard>();
    emailHeaders = new ArrayList<Header>();

    String typestr = "";
    // Type codes other than 1, 2, 4 and 8 leave the type string empty.
    switch(type) {
      case 1: 
        typestr = "SMS_GSM";
        break;
      case 2:
        typestr = "SMS_CDMA";
        break;
      case 8:
        typestr = "MMS";
        break;
      case 4:
        typestr = "EMAIL";
        break;
    }

    bmsg = new BMSG((read_status ? "READ": "UNREAD"), typestr, folder);

  }

  public void addHeader(String name, String value) {
    emailHeaders.add(new Header(name, value));
  }

  public void addOriginatorVcard(String name, String phone, String email) {
    vcardo = new VCard(name, phone, email);
  }
  public void addRecipientVcard(String name, String phone, String email) {
    vcardr.add(new VCard(name, phone, email));
  }
  
  public void addBodyPart(String encoding, String charset, String language, String msg) {
    // Only the first call's encoding, charset and language are used, and the header list is passed
    // in at that point; later calls append msg only.
    if(bbody == null) bbody = new BBODY(encoding, charset, language, emailHeaders, msg);
    else bbody.appendString(msg);
  }

  public void addBodyPart(byte[] buffer) {
    if(bbody == null) bbody = new BBODY(null, null, null, emailHeaders, null);
    bbody.appendBytes(buffer);
  }

  public byte[] toByteArray() {
    // If no body part was added, bbody is still null when the envelope is built.
    BENV env = new BENV(vcardr, bbody);

    bmsg.originator = vcardo;
    bmsg.envelope = env;

    ByteArrayOutputStream messageBuffer = new ByteArrayOutputStream();
    bmsg.appendBytesToStream(messageBuffer);

    return messageBuffer.toByteArray();
  }
}
