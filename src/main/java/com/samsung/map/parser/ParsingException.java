/*
 * Checked exception carrying a parse status and context text; parse() turns its status into the
 * result.
 */
package com.samsung.map.parser;

@SuppressWarnings("serial")
public class ParsingException extends Exception {
    public ParsingStatus ps;
    public String errorExtra;

    public ParsingException(ParsingStatus ps, String extra) {
        this.ps = ps;
        errorExtra = extra;
    }
}
