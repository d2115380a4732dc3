package org.n52.security.precondition;

/**
 * Satisfies one Precondition for a client.
 */
public interface PreconditionHandler {
}
