package org.n52.security.service.licman;

import java.net.URI;

/**
 * One policy of a license: its id, the id of the policy set holding it (null for a single policy) and its
 * effective target.
 */
public class PolicyWrapper {

	private URI mPolicyId;

	private URI mPolicySetId;

	private TargetWrapper mTarget;

	public PolicyWrapper(URI pPolicyId, URI pPolicySetId, TargetWrapper pTarget) {
		mPolicyId = pPolicyId;
		mPolicySetId = pPolicySetId;
		mTarget = pTarget;
	}

	public URI getPolicyId() {
		return mPolicyId;
	}

	public URI getPolicySetId() {
		return mPolicySetId;
	}

	public TargetWrapper getTarget() {
		return mTarget;
	}
}
