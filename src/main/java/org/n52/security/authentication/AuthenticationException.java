package org.n52.security.authentication;

/**
 * Thrown when a login fails.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String pMessage) {
        super(pMessage);
    }
}
