package org.n52.security.enforcement.chain;

import org.n52.security.enforcement.exception.EnforcementServiceException;

/**
 * Thrown by an interceptor that cannot handle a request or response.
 */
public class InterceptorException extends EnforcementServiceException {

    public InterceptorException(String pMessage) {
        super(pMessage);
    }

    public InterceptorException(String pMessage, Throwable pCause) {
        super(pMessage);
        initCause(pCause);
    }
}
