package org.n52.security.service.authn.client;

import org.apache.log4j.Logger;
import org.n52.security.service.licman.client.LicenseManagerClientException;

/**
 * Exception class that is thrown by the AuthN client.
 */
public class AuthNClientException
    extends RuntimeException {

    private static Logger sLogger = Logger.getLogger(LicenseManagerClientException.class);
    private static boolean sDebug = sLogger.isDebugEnabled();

    /**
     * Exception class constructor.
     */
    public AuthNClientException() {
    }

    /**
     * Exception class constructor.
     *
     * @param message exception message
     */
    public AuthNClientException(String message) {
        super(message);
    }

    /**
     * Exception class constructor.
     *
     * @param message exception message containing further information
     * @param exception previous exception
     */
    public AuthNClientException(String message,
                                Throwable exception) {
        super(message, exception);
    }

    /**
     * Exception class constructor.
     *
     * @param exception exception that caused throwing this exception
     */
    public AuthNClientException(Throwable exception) {
        super(exception);
    }
}
