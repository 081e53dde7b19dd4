/*
 * Base class holding an indent string and a nesting level for subclasses.
 */
package com.samsung.map;

abstract class Indentable {
    protected String in = ""; //indent
    protected int level = 0;
}
