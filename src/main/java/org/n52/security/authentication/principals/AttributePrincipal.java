/*
 * Holds a subject attribute as an id/value pair, so that a Subject's principal set can carry
 * attributes alongside names and roles.
 */
package org.n52.security.authentication.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * An attribute of an authenticated subject: an attribute id with a value.
 */
public class AttributePrincipal implements Principal, Serializable {
    private String mAttributeId;
    private String mValue;

    public AttributePrincipal(String pAttributeId, String pValue) {
        mAttributeId = pAttributeId;
        mValue = pValue;
    }

    /**
     * The principal name is the attribute id, not its value.
     */
    public String getName() {
        return mAttributeId;
    }

    public String getValue() {
        return mValue;
    }

    /**
     * Two attributes are equal only when both id and value match. Both fields must be non-null for
     * equals and hashCode to work.
     */
    public boolean equals(Object pOther) {
        return pOther instanceof AttributePrincipal && mAttributeId.equals(((AttributePrincipal) pOther).mAttributeId)
                && mValue.equals(((AttributePrincipal) pOther).mValue);
    }

    public int hashCode() {
        return mAttributeId.hashCode() ^ mValue.hashCode();
    }

    public String toString() {
        return "AttributePrincipal[" + mAttributeId + "=" + mValue + "]";
    }
}
