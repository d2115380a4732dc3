package org.n52.security.decision;

/**
 * Thrown when a decision point cannot come to a decision.
 */
public class DecisionProcessingException extends RuntimeException {

    public DecisionProcessingException(String pMessage) {
        super(pMessage);
    }

    public DecisionProcessingException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
