/*
 * Wraps one String; toString returns the raw value, so string concatenation yields the plain text.
 */
package org.n52.security.common.attributes;

/**
 * A String attribute value.
 */
public class StringAttributeValue {
    private String mValue;

    public StringAttributeValue(String pValue) {
        mValue = pValue;
    }

    public String getValue() {
        return mValue;
    }

    public String toString() {
        return mValue;
    }
}
