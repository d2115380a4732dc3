package org.n52.security.enforcement.artifact;

/**
 * A request or response: a payload with its transfer attributes. <code>toString()</code> gives the
 * payload as text.
 */
public interface Transferable {

    Payload getPayload();

    void setPayload(Payload pPayload);

    TransferAttribute getAttribute(String pName);

    Object getAttributeValue(String pName);
}
