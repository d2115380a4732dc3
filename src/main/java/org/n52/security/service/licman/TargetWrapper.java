package org.n52.security.service.licman;

/**
 * The subjects, resources and actions of a policy target.
 */
public interface TargetWrapper {

	TargetCollection getSubjects();

	TargetCollection getResources();

	TargetCollection getActions();
}
