package org.n52.security.enforcement.exception;

/**
 * Thrown when an enforcement point cannot enforce its policy on a request or response.
 */
public class EnforcementServiceException extends Exception {

    public EnforcementServiceException(String pMessage) {
        super(pMessage);
    }
}
