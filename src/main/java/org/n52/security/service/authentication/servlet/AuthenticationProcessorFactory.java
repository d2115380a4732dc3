package org.n52.security.service.authentication.servlet;

/**
 * Gives the AuthenticationProcessor for servlet requests.
 */
public interface AuthenticationProcessorFactory {

    AuthenticationProcessor getProcessor();
}
