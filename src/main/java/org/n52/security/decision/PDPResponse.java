/*
 * Holds one decision of a policy decision point for a PDPRequest, together with the list of
 * obligations attached to it.
 */
package org.n52.security.decision;

import java.util.ArrayList;
import java.util.List;

/**
 * The decision on one PDPRequest: PERMIT (2), DENY (1) or INDETERMINATE (0), with the obligations
 * a permit carries.
 */
public class PDPResponse {
    public static final int INDETERMINATE = 0;
    public static final int DENY = 1;
    /**
     * Decisions are plain ints; the constructors do not check that a value is one of these three.
     */
    public static final int PERMIT = 2;

    private int mDecision;
    private PDPRequest mRequest;
    private List mObligations;

    public PDPResponse(int pDecision, PDPRequest pRequest) {
        // Without explicit obligations the response gets its own empty ArrayList. getObligations
        // returns that list itself, so callers can add to it.
        this(pDecision, pRequest, new ArrayList());
    }

    public PDPResponse(int pDecision, PDPRequest pRequest, List pObligations) {
        mDecision = pDecision;
        mRequest = pRequest;
        mObligations = pObligations;
    }

    public int getDecision() {
        return mDecision;
    }

    public PDPRequest getRequest() {
        return mRequest;
    }

    public List getObligations() {
        return mObligations;
    }
}
