package org.n52.security.service.licman;

/**
 * A value of a policy target (subject, resource or action).
 */
public interface Targetable {

	/** @return the attribute value of the target match. */
	String getValue();
}
