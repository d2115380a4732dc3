package org.n52.security.service.authn.client;

import org.apache.log4j.Logger;

/**
 * Exception class that is thrown by the AuthN client.
 */
public class AuthNClientException
    extends RuntimeException {

    private static Logger sLogger = Logger.getLogger((AuthNClientException.licenseManagerClientExceptionClass == null)
                                                     ? (AuthNClientException.licenseManagerClientExceptionClass =
                                                         loadClass(
                                                             "org.n52.security.service.licman.client.LicenseManagerClientException"))
                                                     : AuthNClientException.licenseManagerClientExceptionClass);
    private static boolean sDebug = sLogger.isDebugEnabled();
    static Class licenseManagerClientExceptionClass;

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

    static Class loadClass(String pClassName) {
        try {
            return Class.forName(pClassName);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
