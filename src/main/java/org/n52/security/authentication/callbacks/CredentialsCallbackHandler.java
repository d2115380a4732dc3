/*
 * Carries a request's Credential objects to an AuthenticationService, which reads them through
 * getCredentials rather than through callbacks.
 */
package org.n52.security.authentication.callbacks;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.n52.security.authentication.Credential;

/**
 * Hands the credentials of a request to an AuthenticationService.
 */
public class CredentialsCallbackHandler implements CallbackHandler {
    /**
     * The list is returned as is, so callers see and share later additions.
     */
    private List mCredentials = new ArrayList();

    /**
     * Null credentials are dropped. The handler itself is returned so that add calls can be
     * chained.
     */
    public CredentialsCallbackHandler add(Credential pCredential) {
        if (pCredential != null) {
            mCredentials.add(pCredential);
        }
        return this;
    }

    public List getCredentials() {
        return mCredentials;
    }

    public void handle(Callback[] pCallbacks) throws UnsupportedCallbackException {
        // Any non-empty callback array is refused, naming its first callback; an empty array
        // passes without effect.
        if (pCallbacks.length > 0) {
            throw new UnsupportedCallbackException(pCallbacks[0], "credentials are read with getCredentials()");
        }
    }
}
