/*
 * Plain holder for one vCard's VERSION, N, FN, TEL and EMAIL values as read.
 */
package com.samsung.map.bmessage;

public class VCard {

    public String Version;
    public String N;
    public String FN;
    public String Tel;
    public String Email;
}
