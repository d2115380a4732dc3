/*
 * Holds one role of a subject; equality and hashing depend only on the role string.
 */
package org.n52.security.authentication.principals;

import java.io.Serializable;
import java.security.Principal;

/**
 * A role of an authenticated subject.
 */
public class RolePrincipal implements Principal, Serializable {
    private String mRole;

    public RolePrincipal(String pRole) {
        mRole = pRole;
    }

    public String getName() {
        return mRole;
    }

    /**
     * Because of name-based equality, adding the same role twice to a Subject's principal set
     * keeps a single entry.
     */
    public boolean equals(Object pOther) {
        return pOther instanceof RolePrincipal && mRole.equals(((RolePrincipal) pOther).mRole);
    }

    public int hashCode() {
        return mRole.hashCode();
    }

    public String toString() {
        return "RolePrincipal[" + mRole + "]";
    }
}
