package org.n52.security.decision;

import java.util.List;

/**
 * An obligation that comes with a decision: its id and its attributes
 * (<code>common.attributes.Attribute</code>).
 */
public class Obligation {
    private int mFulfillOn;
    private String mId;
    private List mAttributes;

    public Obligation(int pFulfillOn, String pId, List pAttributes) {
        mFulfillOn = pFulfillOn;
        mId = pId;
        mAttributes = pAttributes;
    }

    public int getFulfillOn() {
        return mFulfillOn;
    }

    public String getId() {
        return mId;
    }

    public List getAttributes() {
        return mAttributes;
    }
}
