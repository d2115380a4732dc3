package org.n52.security.enforcement.chain;

import org.n52.security.enforcement.artifact.Transferable;

/**
 * What an interceptor sees of a response and the request it answers.
 */
public interface InterceptorResponse {

    SecuredServiceRequest getRequest();

    Transferable getResponse();
}
