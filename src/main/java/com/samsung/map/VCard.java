/*
 * Holds one contact and renders it as a vCard 2.1 block with CRLF line endings, each line prefixed
 * by the inherited in string; null arguments stay empty.
 */
package com.samsung.map;

class VCard extends Indentable {
	  public String name = "";
	  public String phone = "";
	  public String email = "";

	  public VCard(String name, String phone, String email) {
	    if(name != null)  this.name = name;
	    if(phone != null)  this.phone = phone;
	    if(email != null)  this.email = email;

	  }

	  @Override
	  public String toString() {
	    String output = "";
	    
	    output += in + "BEGIN:VCARD\r\n";
	    output += in + "VERSION:2.1\r\n";
	    output += in + "N:" + name + "\r\n";
	    // TEL and EMAIL lines are left out when empty, while N is always written, even as a bare
	    // N: line.
	    if(phone != null && !phone.equals(""))
	      output += in + "TEL:" + phone + "\r\n";
	    if(email != null && !email.equals(""))
	      output += in + "EMAIL:" + email + "\r\n";
	    output += in + "END:VCARD\r\n";

	    return output;
	  }
	
}
