package org.n52.security.enforcement.exception;

import java.util.List;

/**
 * Lists the known exception handlers (ExceptionHandlerInfo elements).
 */
public interface ExceptionHandlerInfoProvider {

    List getExceptionHandlerInfos();
}
