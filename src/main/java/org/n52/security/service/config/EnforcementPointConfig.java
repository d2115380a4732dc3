package org.n52.security.service.config;

import java.util.Iterator;
import java.util.Map;

import org.n52.security.enforcement.exception.ExceptionHandler;

/**
 * One configured enforcement point: the protected service's endpoint, its interceptor chain and its
 * exception handler.
 */
public interface EnforcementPointConfig {

    String getId();

    String getEndpoint();

    String getEndpointType();

    /**
     * @return the configured properties by name (String values, referenced objects, collections).
     */
    Map getProperties();

    /**
     * @return the interceptors (<code>Interceptor</code>) in chain order.
     */
    Iterator getInterceptors();

    /**
     * @return the exception handler, or <code>null</code> if none is configured.
     */
    ExceptionHandler getExceptionHandler();
}
