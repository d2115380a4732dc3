package org.n52.security.precondition;

/**
 * Thrown when preconditions cannot be handled.
 */
public class PreconditionHandlingException extends Exception {

    public PreconditionHandlingException(String pMessage) {
        super(pMessage);
    }
}
