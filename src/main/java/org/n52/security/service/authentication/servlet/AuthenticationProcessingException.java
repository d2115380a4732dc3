package org.n52.security.service.authentication.servlet;

/**
 * Thrown when a servlet request cannot be authenticated.
 */
public class AuthenticationProcessingException extends Exception {

    public AuthenticationProcessingException(String pMessage) {
        super(pMessage);
    }
}
