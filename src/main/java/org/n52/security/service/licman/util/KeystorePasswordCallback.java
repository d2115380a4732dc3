/*
 * Answers WSS4J password requests for the WS-Security handlers. Only the callback whose identifier
 * equals the configured keystore alias gets the configured key password, and every other password
 * callback is left unset.
 */
package org.n52.security.service.licman.util;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.ws.security.WSPasswordCallback;

/**
 * WSS4J password callback of the License Manager's WS-Security handlers: the password of the key
 * <code>licensemanager.keystore.alias</code> is <code>licensemanager.keystore.keypassword</code> of
 * <code>LicenseManagerConfig.properties</code>.
 */
public class KeystorePasswordCallback implements CallbackHandler {

	public void handle(Callback[] pCallbacks) throws UnsupportedCallbackException {
		for (int i = 0; i < pCallbacks.length; i++) {
			if (!(pCallbacks[i] instanceof WSPasswordCallback)) {
				// One callback of another type aborts the whole batch, even after earlier
				// callbacks were already filled.
				throw new UnsupportedCallbackException(pCallbacks[i]);
			}
			WSPasswordCallback lCallback = (WSPasswordCallback) pCallbacks[i];
			// equals is called on the configured alias, so a null identifier simply does not
			// match.
			if (ConfigProperties.getConfig("licensemanager.keystore.alias").equals(lCallback.getIdentifier())) {
				lCallback.setPassword(ConfigProperties.getConfig("licensemanager.keystore.keypassword"));
			}
		}
	}
}
