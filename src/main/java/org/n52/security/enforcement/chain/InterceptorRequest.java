package org.n52.security.enforcement.chain;

/**
 * What an interceptor sees of a request.
 */
public interface InterceptorRequest {

    SecuredServiceRequest getRequest();
}
