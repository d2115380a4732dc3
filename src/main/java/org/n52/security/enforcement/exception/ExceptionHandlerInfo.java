package org.n52.security.enforcement.exception;

/**
 * Names an exception handler class and the service type it serves.
 */
public class ExceptionHandlerInfo {
    private String mHandlerClassName;
    private String mServiceType;

    public ExceptionHandlerInfo(String pHandlerClassName, String pServiceType) {
        mHandlerClassName = pHandlerClassName;
        mServiceType = pServiceType;
    }

    public String getHandlerClassName() {
        return mHandlerClassName;
    }

    public String getServiceType() {
        return mServiceType;
    }
}
