/*
 * Holds a KVP request as a map ordered by first appearance. The constructor splits the query
 * string and decodes names and values. The getters and setters work on the decoded values through
 * case-insensitive Key objects, and toString re-encodes the map into a query string, which
 * getAsStream turns into bytes.
 */
package org.n52.security.enforcement.artifact;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A KVP request (<code>a=b&amp;c=d</code>). Parameter names are compared case-insensitively, values are
 * kept URL-decoded; <code>toString()</code> gives the (encoded) query string back.
 */
public class QueryStringPayload implements Payload {
    private static final String ENCODING = "UTF-8";
    /**
     * Keys are Key instances and values are decoded Strings; LinkedHashMap keeps parameters in the
     * order they first appeared.
     */
    private Map mParameterMap = new LinkedHashMap();

    public QueryStringPayload(String pQueryString) {
        String[] lPairs = pQueryString.split("&");
        for (int i = 0; i < lPairs.length; i++) {
            // Empty segments, as in "a=1&&b=2" or a trailing "&", are skipped.
            if (lPairs[i].length() == 0) {
                continue;
            }
            // Only the first '=' splits a pair: "a=b=c" gives name "a" and value "b=c", while
            // "flag" alone gives the value "".
            int lEquals = lPairs[i].indexOf('=');
            String lKey = lEquals < 0 ? lPairs[i] : lPairs[i].substring(0, lEquals);
            String lValue = lEquals < 0 ? "" : lPairs[i].substring(lEquals + 1);
            // A repeated name, compared case-insensitively, replaces the earlier value. The entry
            // keeps its first position and first spelling, so "REQUEST=a&request=b" yields one
            // entry, REQUEST=b.
            addParameter(decode(lKey), decode(lValue));
        }
    }

    public Iterator iterator() {
        return mParameterMap.entrySet().iterator();
    }

    public String getParameterValue(String pKey) {
        return (String) mParameterMap.get(new Key(pKey));
    }

    public String[] getParameterValues(String pKey) {
        String lValues = getParameterValue(pKey);
        // A missing or empty value gives an empty array.
        if (lValues == null || lValues.equals("")) {
            return new String[0];
        }
        // The limit -1 keeps trailing empty items, so "a,,b," splits into four: "a", "", "b", "".
        // Since values are decoded, an encoded comma also splits here.
        return lValues.split(",", -1);
    }

    public void replaceParameter(String pKey, String pValue) {
        mParameterMap.put(new Key(pKey), pValue);
    }

    /**
     * This behaves like replaceParameter: an existing name, in any case, gets its value
     * overwritten.
     */
    public void addParameter(String pKey, String pValue) {
        mParameterMap.put(new Key(pKey), pValue);
    }

    public static String listToString(List pList, String pSeparator) {
        // The separator goes only between items: ["a=1","b=2"] with "&" gives "a=1&b=2", and an
        // empty list gives "".
        StringBuffer lResult = new StringBuffer();
        for (Iterator iter = pList.iterator(); iter.hasNext();) {
            lResult.append(iter.next());
            if (iter.hasNext()) {
                lResult.append(pSeparator);
            }
        }
        return lResult.toString();
    }

    public InputStream getAsStream() {
        // The encoded query string contains only ASCII characters, so the platform default charset
        // gives the same bytes.
        return new ByteArrayInputStream(toString().getBytes());
    }

    public String toString() {
        List lKVPList = new ArrayList();
        for (Iterator iter = iterator(); iter.hasNext();) {
            Map.Entry tEntry = (Map.Entry) iter.next();
            lKVPList.add(encode(tEntry.getKey().toString()) + "=" + encode((String) tEntry.getValue()));
        }
        return listToString(lKVPList, "&");
    }

    private static String decode(String pText) {
        try {
            // Decoding follows the URL form rules, so '+' becomes a space and %XX sequences are
            // read as UTF-8 bytes.
            return URLDecoder.decode(pText, ENCODING);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** URL-encodes a parameter name or value of a query string, leaving commas as they are. */
    public static String encode(String pText) {
        try {
            // Spaces become '+'. Turning %2C back into a literal comma keeps comma-separated lists
            // readable.
            return URLEncoder.encode(pText, ENCODING).replaceAll("%2C", ",");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
