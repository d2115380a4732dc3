/*
 * Supplies an authentication processor that reports success for every request without reading the
 * request, response or authentication service. Each getProcessor call builds a new processor, and
 * each authenticate call returns a new context.
 */
package org.n52.security.service.authentication.servlet;

import java.util.Date;

import javax.security.auth.Subject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.n52.security.authentication.AuthenticationContext;
import org.n52.security.authentication.AuthenticationService;

public class NoAuthAuthenticationProcessorFactory implements AuthenticationProcessorFactory {

    public AuthenticationProcessor getProcessor() {
        return new AuthenticationProcessor() {
            public AuthenticationContext authenticate(HttpServletRequest req,
                                                      HttpServletResponse resp,
                                                      AuthenticationService authService)
                throws AuthenticationProcessingException, ServletException {

                return new AuthenticationContext() {

                    private static final long serialVersionUID = 1;

                    // Always true, so any caller checking this flag lets the request through.
                    public boolean isAuthenticated() {
                        return true;
                    }

                    public Subject getSubject() {
                        // Each call gives a new empty Subject, so it carries no principals and
                        // changes to one are not seen by the next call.
                        return new Subject();
                    }

                    public Date getAuthenticationTime() {
                        // The time is taken on every call rather than when authenticate ran, so
                        // two calls can return different times.
                        return new Date();
                    }

                };
            }
        };
    }
}
