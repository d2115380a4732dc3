package org.n52.security.enforcement.exception;

import org.n52.security.enforcement.artifact.Transferable;

/**
 * Turns an exception raised while handling a request into the response the client gets.
 */
public interface ExceptionHandler {

    Transferable handleException(Exception pException, Transferable pRequest);
}
