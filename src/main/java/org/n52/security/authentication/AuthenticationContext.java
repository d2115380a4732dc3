/*
 * Describes the result of a login: whether it succeeded, the Subject holding the authenticated
 * principals, and when authentication took place.
 */
package org.n52.security.authentication;

import java.io.Serializable;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

/**
 * The outcome of a login.
 */
public interface AuthenticationContext extends Serializable {

    boolean isAuthenticated();

    Subject getSubject() throws LoginException;

    Date getAuthenticationTime();
}
