/*
 * Parses a bMessage text stream line by line, top down, and fills a BMessage tree of properties,
 * originator vCards, nested envelopes and body content. parse() drives parseObject, which calls
 * the section methods in the fixed order the format requires. Each section method reads exactly
 * the lines it owns from the shared BufferedReader. Optional sections are detected with tryTag,
 * which marks the reader and rewinds when the expected tag is absent. Property methods leave the
 * last name and value in currentName and currentValue for callers to inspect, and errorExtra
 * labels the current section for error text. A ParsingException anywhere stops the walk and
 * becomes the returned status.
 */
package com.samsung.map.parser;

import android.util.Log;

import com.samsung.map.bmessage.BMessage;
import com.samsung.map.bmessage.BMessageContent;
import com.samsung.map.bmessage.BMessageEnvelope;
import com.samsung.map.bmessage.BMessageProperty;
import com.samsung.map.bmessage.VCard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class BMessageParser {
    /**
     * The result tree is filled section by section; after a failure, sections not yet reached stay
     * null.
     */
    BMessage msg;
    BufferedReader reader;
    boolean parsingComplete;
    ParsingStatus ps;
    /**
     * Label of the section being parsed, prefixed to error text. Section methods save it and
     * restore it when they return normally.
     */
    String errorExtra;
    /**
     * Name and value of the last line split by parseLine or parseNextProperty. Callers read them
     * right after that call, because any further read overwrites them.
     */
    public String currentName;
    public String currentValue;

    public BMessageParser(Reader reader) {
        msg = new BMessage();
        // Wraps the source in an 8 KiB buffer; the mark/reset lookahead in tryTag relies on this
        // BufferedReader.
        this.reader = new BufferedReader(reader, 8 * 1024);
        parsingComplete = false;
        ps = ParsingStatus.OK;
        errorExtra = "";
        currentName = "";
        currentValue = "";
    }

    /**
     * Only ParsingException is turned into a status; IOException propagates to the caller. Returns
     * OK when every section matched.
     */
    public ParsingStatus parse() throws IOException {
        try {
            parseObject();
        } catch (ParsingException e) {
            // The exception's status replaces OK. The log uses the parser's own errorExtra, which
            // still names the failing section.
            ps = e.ps;
            Log.e("BMessageParser", "Parsing error: " + errorExtra + ",  details: ", e);
        }
        parsingComplete = true;
        return ps;
    }

    /**
     * Sections must appear in exactly this order; a line out of place fails the tag or property
     * check that first reads it.
     */
    void parseObject() throws IOException, ParsingException {
        // adding object information
        errorExtra = "<bmessage-object>";

        // BEGIN:BMSG
        parseTag("BEGIN:BMSG");
        // parsing all properties
        msg.property = parseProperty();
        // parsing message originators
        msg.originators = parseOriginators();
        // parsing message contents
        msg.envelope = parseEnvelope();
        // END:BMSG
        parseTag("END:BMSG");
    }

    /**
     * Reads exactly four lines, in the fixed order VERSION, STATUS, TYPE, FOLDER; parseLine
     * rejects any other name or order.
     */
    BMessageProperty parseProperty() throws IOException, ParsingException {
        String errorOld = errorExtra;
        BMessageProperty prop = new BMessageProperty();

        // VERSION
        errorExtra = "<bmessage-version-property>";
        // VERSION:1.0
        prop.Version = parseLine("VERSION");

        errorExtra = "<bmessage-readstatus-property>";
        // STATUS:UNREAD or STATUS:READ
        parseLine("STATUS");
        // Matching is case-sensitive, so 'STATUS:read' falls through to the error.
        if (currentValue.equals(BMessageProperty.READ_STATUS_UNREAD))
            prop.ReadStatus = BMessageProperty.READ_STATUS_UNREAD_VALUE;
        else if (currentValue.equals(BMessageProperty.READ_STATUS_READ))
            prop.ReadStatus = BMessageProperty.READ_STATUS_READ_VALUE;
        else
            throw new ParsingException(ParsingStatus.INVALID_PROPERTY_VALUE, errorExtra
                    + " unexpected value '" + currentValue + "'");

        errorExtra = "<bmessage-type-property>";
        // TYPE:EMAIL or TYPE:SMS_GSM or TYPE:SMS_CDMA or TYPE:MMS
        parseLine("TYPE");
        // Maps the keyword to its bit value; for example, 'TYPE:MMS' gives 8.
        if (currentValue.equals(BMessageProperty.TYPE_SMS_GSM))
            prop.Type = BMessageProperty.TYPE_SMS_GSM_VALUE;
        else if (currentValue.equals(BMessageProperty.TYPE_SMS_CDMA))
            prop.Type = BMessageProperty.TYPE_SMS_CDMA_VALUE;
        else if (currentValue.equals(BMessageProperty.TYPE_MMS))
            prop.Type = BMessageProperty.TYPE_MMS_VALUE;
        else if (currentValue.equals(BMessageProperty.TYPE_EMAIL))
            prop.Type = BMessageProperty.TYPE_EMAIL_VALUE;
        else
            throw new ParsingException(ParsingStatus.INVALID_PROPERTY_VALUE, errorExtra
                    + " unexpected value '" + currentValue + "'");

        errorExtra = "<bmessage-folder-property>";
        // FOLDER:<FOLDER_VALUE>
        prop.Folder = parseLine("FOLDER");

        // The label is restored only on success; after a throw, the failing property's label
        // remains for parse() to log.
        errorExtra = errorOld;

        return prop;
    }

    ArrayList<VCard> parseOriginators() throws IOException, ParsingException {
        String errorOld = errorExtra;
        ArrayList<VCard> originators;

        errorExtra = "<bmessage-originator>";

        originators = parseVCardList();

        errorExtra = errorOld;

        return originators;
    }

    /**
     * Keeps parsing vCards while the next line is BEGIN:VCARD. The first other line is left unread
     * for the following section.
     */
    ArrayList<VCard> parseVCardList() throws IOException, ParsingException {
        ArrayList<VCard> vcards = new ArrayList<VCard>();
        VCard vc;

        /*
         * 0 or many vcards BEGIN:VCARD VERSION:<VERSION> N:<NAME> [FN:<FULLNAME>] [TEL:<PHONE>]
         * [EMAIL:<email>] END:VCARD
         */
        while ((vc = parseVCard()) != null) {
            vcards.add(vc);
        }

        // Zero vCards give null rather than an empty list, so the originators and recipients
        // fields can be null.
        return (vcards.isEmpty() ? null : vcards);
    }

    /**
     * Returns null without consuming anything when the next line is not BEGIN:VCARD. Inside a
     * card, VERSION and N are mandatory in that order. FN, TEL and EMAIL are optional but accepted
     * only in that order, each at most once.
     */
    VCard parseVCard() throws IOException, ParsingException {
        VCard vcard = null;
        if (tryTag("BEGIN:VCARD")) {
            vcard = new VCard();

            vcard.Version = parseLine("VERSION");
            vcard.N = parseLine("N");

            // might occur FN, TEL or EMAIL
            parseNextProperty();

            // Each optional branch stores the value and then reads one more line, so currentName
            // always holds the next unconsumed property. For example, after N the line 'TEL:123'
            // skips the FN branch, sets Tel, and then 'END:VCARD' is read.
            if (currentName.equals("FN")) {
                vcard.FN = currentValue;

                parseNextProperty();
            }

            if (currentName.equals("TEL")) {
                vcard.Tel = currentValue;

                parseNextProperty();
            }

            if (currentName.equals("EMAIL")) {
                vcard.Email = currentValue;

                parseNextProperty();
            }

            // END:VCARD is read as an ordinary property named END with value VCARD. Any
            // out-of-order or unknown property ends up here; for example, EMAIL before TEL leaves
            // TEL as currentName.
            if (!(currentName.equals("END") && currentValue.equals("VCARD"))) {
                throw new ParsingException(ParsingStatus.INVALID_TAG, errorExtra + "parsed '"
                        + currentName + ": " + currentValue + "', but expected 'END:VCARD'");
            }
        }
        return vcard;
    }

    /**
     * Recursive: an envelope may hold one nested envelope, which is parsed before this level's
     * optional BBODY and its closing END:BENV. Returns null, consuming nothing, when BEGIN:BENV is
     * absent.
     */
    BMessageEnvelope parseEnvelope() throws IOException, ParsingException {
        BMessageEnvelope benv = null;
        if (tryTag("BEGIN:BENV")) {
            benv = new BMessageEnvelope();

            // parse message recipient(s)
            benv.recipients = parseRecipients();

            // try to parse a nested BENV object
            benv.envelope = parseEnvelope();

            // try to find a BBODY
            if (tryTag("BEGIN:BBODY")) {
                benv.content = parseContent();
                parseTag("END:BBODY");
            }
            // END:BENV is required whether or not a body was found.
            parseTag("END:BENV");
        }

        return benv;
    }

    ArrayList<VCard> parseRecipients() throws IOException, ParsingException {
        String errorOld = errorExtra;
        ArrayList<VCard> recipients;

        /* 0 or many vcards */
        errorExtra = "<bmessage-envelope>";

        recipients = parseVCardList();

        errorExtra = errorOld;

        return recipients;
    }

    /**
     * The LENGTH value is only stored; the extent of the body text comes from the
     * BEGIN:MSG/END:MSG markers read afterwards.
     */
    BMessageContent parseContent() throws IOException, ParsingException {
        BMessageContent bbody = new BMessageContent();

        /*
         * parse a sequence of body properties in a fixed order: the optional PARTID, ENCODING, CHARSET and
         * LANGUAGE properties, followed by the mandatory LENGTH property
         */

        parseNextProperty();

        // Optional properties are recognized only in the order PARTID, ENCODING, CHARSET,
        // LANGUAGE. One that is skipped keeps its constructor default.
        if (currentName.equals("PARTID")) {
            bbody.PartId = currentValue;

            parseNextProperty();
        }

        /* ENCODING is an optional property */
        if (currentName.equals("ENCODING")) {
            bbody.Properties.Encoding = currentValue;

            parseNextProperty();
        }

        if (currentName.equals("CHARSET")) {
            bbody.Properties.Charset = currentValue;

            parseNextProperty();
        }

        if (currentName.equals("LANGUAGE")) {
            bbody.Properties.Language = currentValue;

            parseNextProperty();
        }

        /* LENGTH is a mandatory property which must have a number as value */
        if (currentName.equals("LENGTH")) {
            try {
                // 'LENGTH:42' stores 42. 'LENGTH:abc', an empty value, or 'LENGTH: 42' (the value
                // keeps its leading space) all throw NumberFormatException, which is reported as
                // INVALID_PROPERTY_VALUE.
                bbody.Properties.Length = Integer.valueOf(currentValue);
            } catch (NumberFormatException e) {
                throw new ParsingException(ParsingStatus.INVALID_PROPERTY_VALUE, errorExtra
                        + " expected a number (" + currentValue + ")");
            }
        } else {
            throw new ParsingException(ParsingStatus.INVALID_PROPERTY_VALUE, errorExtra
                    + " missing LENGTH property (" + currentName + ")");
        }

        // parse body contents
        bbody.BodyContents = parseBodyContents();

        return bbody;
    }

    /**
     * Collects each consecutive BEGIN:MSG to END:MSG block as one string.
     */
    ArrayList<String> parseBodyContents() throws IOException, ParsingException {
        ArrayList<String> parsedContentBody = new ArrayList<String>();

        // BEGIN:MSG body1 END:MSG
        // BEGIN:MSG body2 END:MSG
        String msg;
        while ((msg = parseMessage()) != null) {
            parsedContentBody.add(msg);
        }
        // When no block is found, a single empty string is added, so the returned list is never
        // empty.
        if (parsedContentBody.isEmpty()) {
            msg = "";
            parsedContentBody.add(msg);
        }
        return parsedContentBody;
    }

    /**
     * True only when the line has at least max_padd_size characters and all of them are spaces or
     * tabs. A size of 0 always gives true, so nothing is stripped.
     */
    boolean hasPadding(String line, int max_padd_size) {
        if (max_padd_size <= line.length()) {
            for (int i = 0; i < max_padd_size; ++i) {
                if (line.charAt(i) != ' ' && line.charAt(i) != '\t')
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns null, consuming nothing, when the next line is not BEGIN:MSG. The indentation of the
     * first body line sets how much leading whitespace is stripped from every line.
     */
    String parseMessage() throws IOException {
        String message = null, line;
        if (tryTag("BEGIN:MSG")) {
            message = "";

            line = reader.readLine();
            if (line != null) {
                // Counts the leading spaces and tabs of the first line; for example, '  Hi' gives
                // 2.
                int padd = 0;
                // determine how many pad characters exist
                for (int i = 0, totalLen = line.length(); i < totalLen; ++i, ++padd) {
                    if (line.charAt(i) != ' ' && line.charAt(i) != '\t')
                        break;
                }

                // If END:MSG never appears, every remaining line of the stream goes into the body.
                while (line != null && !line.trim().equals("END:MSG")) {
                    // Lines indented at least padd characters lose exactly padd characters; lines
                    // with less indentation are kept whole. With padd 2, '   x' becomes ' x' and '
                    // y' stays ' y'. Each line gets CRLF appended.
                    message += (hasPadding(line, padd) ? line.substring(padd) : line) + "\r\n";
                    line = reader.readLine();
                }
            }
            // remove the trailing line break from message body
            if (message.length() >= 2)
                message = message.substring(0, message.length() - 2);
        }
        return message;
    }

    /**
     * Checks a mandatory tag: the trimmed line must equal the tag exactly. An exhausted stream
     * fails the check.
     */
    void parseTag(String tag) throws IOException, ParsingException {
        String buffer;
        buffer = reader.readLine();
        if (buffer != null) {
            buffer = buffer.trim();
            if (!buffer.equals(tag)) {
                throw new ParsingException(ParsingStatus.INVALID_TAG, errorExtra + " parsed '"
                        + buffer + "', but expected '" + tag + "' ");
            }
        } else {
            throw new ParsingException(ParsingStatus.INVALID_TAG, errorExtra + " end of stream, expected '"
                    + tag + "'");
        }
    }

    /**
     * Looks ahead one line: on a match the tag line is consumed. Otherwise reset rewinds to the
     * mark, so the next step rereads the same line. The 64 passed to mark is the read-ahead limit
     * for that rewind.
     */
    boolean tryTag(String tag) throws IOException {
        reader.mark(64);

        String buffer;
        buffer = reader.readLine();
        if (buffer != null) {
            buffer = buffer.trim();

            if (buffer.equals(tag)) {
                return true;
            }
        }

        reader.reset();
        return false;
    }

    // each property (but tags) has the following format:
    // <NAME:value>
    String parseLine(String name) throws IOException, ParsingException {
        String buffer = reader.readLine();
        if (buffer != null) {
            buffer = buffer.trim();

            // parsing '<name>:<value>' formatted strings
            int colon_pos = buffer.indexOf(':');
            if (colon_pos < 0) {
                throw new ParsingException(ParsingStatus.INVALID_PROPERTY_FORMATTING, errorExtra
                        + " parsed: '" + buffer + "', but expected '" + name + "'");
            }
            // Splits at the first colon, so the value may contain colons: 'N:Doe:J' gives name 'N'
            // and value 'Doe:J'. The whole line is trimmed, but spaces around the colon are kept.
            currentName = buffer.substring(0, colon_pos);
            currentValue = buffer.substring(colon_pos + 1);

            // check if proper name was provided
            if (!currentName.equals(name)) {
                throw new ParsingException(ParsingStatus.UNEXPECTED_PROPERTY, errorExtra
                        + " parsed '" + currentName + "', but expected '" + name + "'");
            }
        } else {
            throw new ParsingException(ParsingStatus.UNEXPECTED_PROPERTY, errorExtra
                    + " end of stream, expected '" + name + "'");
        }
        return currentValue;
    }

    /**
     * Works like parseLine but accepts any name, for places where one of several optional
     * properties may come next. Only a missing colon or an empty name, as in ':x', is rejected. At
     * end of stream, currentName and currentValue keep their previous contents.
     */
    void parseNextProperty() throws IOException, ParsingException {
        String buffer = reader.readLine();
        if (buffer != null) {
            buffer = buffer.trim();
            // parse property, no matter what is the value
            int col = buffer.indexOf(':');
            if (col < 0) {
                throw new ParsingException(ParsingStatus.INVALID_PROPERTY_FORMATTING, errorExtra
                        + ", invalid property formatting");
            }

            currentName = buffer.substring(0, col);
            currentValue = buffer.substring(col + 1);

            // check if property is well formatted
            if (currentName.length() < 1) {
                throw new ParsingException(ParsingStatus.INVALID_PROPERTY_FORMATTING, errorExtra
                        + ", invalid property formatting");
            }
        }
    }

    /**
     * Returns the tree filled so far. It is complete after parse() returns OK and partial when
     * parse() reported an error.
     */
    public BMessage getBMessage() {
        return msg;
    }
}
