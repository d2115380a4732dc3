package org.n52.security.authentication;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * Logs in the credentials that a callback handler holds.
 */
public interface AuthenticationService {

    AuthenticationContext login(CallbackHandler pCallbackHandler) throws LoginException;
}
