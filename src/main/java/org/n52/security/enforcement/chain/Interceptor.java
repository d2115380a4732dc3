package org.n52.security.enforcement.chain;

import javax.security.auth.Subject;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.exception.EnforcementServiceException;

/**
 * A link of an enforcement point's chain: sees (and may change) each request before it is forwarded
 * and each response before it is returned.
 */
public interface Interceptor {

    SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest) throws InterceptorException,
            EnforcementServiceException;

    Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) throws InterceptorException,
            EnforcementServiceException;
}
