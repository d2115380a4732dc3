/*
 * Checked exception thrown by LicenseManagerClient when a request cannot be sent or its response
 * cannot be parsed; the constructors only pass the message and cause on to Exception.
 */
package org.n52.security.service.licman.client;

import org.apache.log4j.Logger;

public class LicenseManagerClientException extends Exception
{
    /** Logger for this class */
    private static Logger sLogger = Logger.getLogger(LicenseManagerClientException.class);
    /** Is debug enabled? */
    private static boolean sDebug = sLogger.isDebugEnabled();
	
    public LicenseManagerClientException()
    {
    }

    public LicenseManagerClientException(String message)
    {
        super(message);
    }

    public LicenseManagerClientException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public LicenseManagerClientException(Throwable cause)
    {
        super(cause);
    }
}
