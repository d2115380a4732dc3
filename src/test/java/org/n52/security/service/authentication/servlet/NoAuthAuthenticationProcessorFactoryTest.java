/*
 * Checks that the no-auth processor accepts a servlet request that answers every call with null
 * and returns an authenticated context holding a Subject without principals or credentials.
 */
package org.n52.security.service.authentication.servlet;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.n52.security.authentication.AuthenticationContext;

/**
 * The no-auth processor lets any servlet request through as authenticated, with an empty Subject.
 */
public class NoAuthAuthenticationProcessorFactoryTest {

    @Test
    public void anyRequestIsAuthenticatedWithEmptySubject() throws Exception {
        // A proxy whose every method returns null stands in for the request, so nothing in the
        // request can be what makes authentication succeed.
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletRequest.class}, new InvocationHandler() {
                public Object invoke(Object pProxy, Method pMethod, Object[] pArgs) {
                    return null;
                }
            });
        // The two further arguments are passed as null.
        AuthenticationContext ctx = new NoAuthAuthenticationProcessorFactory().getProcessor().authenticate(request, null, null);
        assertTrue(ctx.isAuthenticated());
        Subject subject = ctx.getSubject();
        assertTrue(subject.getPrincipals().isEmpty() && subject.getPublicCredentials().isEmpty()
            && subject.getPrivateCredentials().isEmpty());
    }
}
