package org.n52.security.service.licman.client;

import org.apache.log4j.Logger;

/**
 * Indicates a problem with the communication process.
 */
public class CommunicationException extends Exception
{
    /** Logger for this class */
    private static Logger sLogger = Logger.getLogger(CommunicationException.class);
    /** Is debug enabled? */
    private static boolean sDebug = sLogger.isDebugEnabled();

    /**
     * Signals a failure while sending a request or receiving its response; the client wraps it
     * into a LicenseManagerClientException.
     */
    public CommunicationException()
    {
    }
    public CommunicationException(String message)
    {
        super(message);
    }

    public CommunicationException(Throwable cause)
    {
        super(cause);
    }

    public CommunicationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
