/*
 * Stores the payload in a field and the attributes in a HashMap keyed by each attribute's name.
 * getAttributeValue goes through getAttribute, and toString defers to the payload.
 */
package org.n52.security.enforcement.artifact;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a payload and its transfer attributes by name.
 */
public class TransferableImpl implements Transferable {
    private Payload mPayload;
    private Map mAttributes = new HashMap();

    public TransferableImpl() {
    }

    public TransferableImpl(Payload pPayload) {
        mPayload = pPayload;
    }

    public Payload getPayload() {
        return mPayload;
    }

    public void setPayload(Payload pPayload) {
        mPayload = pPayload;
    }

    public void addAttribute(TransferAttribute pAttribute) {
        // A second attribute with the same name replaces the first one.
        mAttributes.put(pAttribute.getName(), pAttribute);
    }

    public TransferAttribute getAttribute(String pName) {
        return (TransferAttribute) mAttributes.get(pName);
    }

    public Object getAttributeValue(String pName) {
        TransferAttribute lAttribute = getAttribute(pName);
        // An unknown name yields null rather than an exception.
        return lAttribute == null ? null : lAttribute.getValue();
    }

    public String toString() {
        // String.valueOf gives "null" when no payload has been set, as after the no-argument
        // constructor.
        return String.valueOf(mPayload);
    }
}
