package org.n52.security.enforcement.artifact;

/**
 * The name of a request parameter; names are compared case-insensitively, as OGC KVP requests
 * require.
 */
public class Key {
    private String mName;

    public Key(String pName) {
        mName = pName;
    }

    public boolean equals(Object pOther) {
        return pOther instanceof Key && mName.equalsIgnoreCase(((Key) pOther).mName);
    }

    public int hashCode() {
        return mName.toUpperCase().hashCode();
    }

    public String toString() {
        return mName;
    }
}
