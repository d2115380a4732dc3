/*
 * Options for DOMParser. Namespace awareness is on unless notNamespaceaware is called.
 */
package org.n52.security.common.xml;

/**
 * Options of a DOMParser; namespace aware by default.
 */
public class DOMParserOptions {
    private boolean mNamespaceAware = true;

    /**
     * Returns a new instance each time, so switching one off never changes another caller's
     * defaults.
     */
    public static DOMParserOptions getDefault() {
        return new DOMParserOptions();
    }

    public DOMParserOptions notNamespaceaware() {
        mNamespaceAware = false;
        return this;
    }

    public boolean isNamespaceAware() {
        return mNamespaceAware;
    }
}
