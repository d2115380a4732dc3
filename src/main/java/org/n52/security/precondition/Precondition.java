package org.n52.security.precondition;

import java.util.HashMap;
import java.util.Map;

/**
 * Something a client must satisfy before a secured service serves it, e.g. an
 * <code>IdentityPrecondition</code>, with its parameters (<code>url</code>, <code>tokenType</code>).
 */
public class Precondition {
    private String mType;
    private Map mParams = new HashMap();

    public Precondition(String pType) {
        mType = pType;
    }

    public String getType() {
        return mType;
    }

    public Map getParams() {
        return mParams;
    }

    public String toString() {
        return mType + mParams;
    }
}
