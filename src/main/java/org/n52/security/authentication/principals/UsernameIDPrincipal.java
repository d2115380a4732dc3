/*
 * Holds the user name of a subject; equality and hashing depend only on the name.
 */
package org.n52.security.authentication.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * The user name of an authenticated subject.
 */
public class UsernameIDPrincipal implements Principal, Serializable {
    private String mName;

    public UsernameIDPrincipal(String pName) {
        mName = pName;
    }

    public String getName() {
        return mName;
    }

    /**
     * Name-based equality means a name must be non-null; two principals with the same text are
     * interchangeable in a Subject's principal set.
     */
    public boolean equals(Object pOther) {
        return pOther instanceof UsernameIDPrincipal && mName.equals(((UsernameIDPrincipal) pOther).mName);
    }

    public int hashCode() {
        return mName.hashCode();
    }

    public String toString() {
        return "UsernameIDPrincipal[" + mName + "]";
    }
}
