/*
 * Pairs an attribute id with a single StringAttributeValue, for example as an entry in an
 * obligation's attribute list.
 */
package org.n52.security.common.attributes;

/**
 * A named attribute, e.g. of an obligation.
 */
public class Attribute {
    private String mId;
    private StringAttributeValue mValue;

    public Attribute(String pId, StringAttributeValue pValue) {
        mId = pId;
        mValue = pValue;
    }

    public String getId() {
        return mId;
    }

    public StringAttributeValue getValue() {
        return mValue;
    }
}
