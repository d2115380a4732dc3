package org.n52.security.decision;

/**
 * A request for a decision on one Target.
 */
public class PDPRequest {
    private Target mTarget;

    public PDPRequest(Target pTarget) {
        mTarget = pTarget;
    }

    public Target getTarget() {
        return mTarget;
    }

    public String toString() {
        return "PDPRequest " + mTarget;
    }
}
