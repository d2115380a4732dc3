/*
 * Declares how a servlet request, its response and an authentication service yield an
 * authentication context.
 */
package org.n52.security.service.authentication.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.authentication.AuthenticationContext;
import org.n52.security.authentication.AuthenticationService;

/**
 * Authenticates the user of a servlet request.
 */
public interface AuthenticationProcessor {

    /**
     * Gets the response too, so an implementation can write to it while authenticating.
     */
    AuthenticationContext authenticate(HttpServletRequest pRequest, HttpServletResponse pResponse,
            AuthenticationService pService) throws AuthenticationProcessingException, ServletException;
}
