/*
 * Pairs a TransferAttribute name with a String value; toString joins them as name=value, without
 * escaping either part.
 */
package org.n52.security.enforcement.artifact;

/**
 * A TransferAttribute with a String value.
 */
public class SimpleTransferAttribute implements TransferAttribute {
    private String mName;
    private String mValue;

    public SimpleTransferAttribute(String pName, String pValue) {
        mName = pName;
        mValue = pValue;
    }

    public String getName() {
        return mName;
    }

    public Object getValue() {
        return mValue;
    }

    public String toString() {
        return mName + "=" + mValue;
    }
}
