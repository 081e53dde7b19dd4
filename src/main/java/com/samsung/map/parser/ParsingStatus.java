/*
 * Outcome codes of a parse: OK on success, otherwise the kind of failure.
 */
package com.samsung.map.parser;

public enum ParsingStatus {
    OK, INVALID_PROPERTY_FORMATTING, INVALID_TAG, INVALID_VCARD, INVALID_PROPERTY_VALUE, UNEXPECTED_PROPERTY,
    UNEXPECTED_VALUE, GENERAL_ERROR
}
