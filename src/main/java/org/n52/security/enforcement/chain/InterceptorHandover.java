/*
 * One mutable object serves as both the request view and the response view given to interceptors.
 * The service-scope map is fixed at construction, while the request and the response are set later
 * by whoever drives the chain; until they are set, their getters return null.
 */
package org.n52.security.enforcement.chain;

import java.util.Map;

import org.n52.security.enforcement.artifact.Transferable;

/**
 * Carries the request and response along the chain, with the attributes of the service scope.
 */
public class InterceptorHandover implements InterceptorRequest, InterceptorResponse {
    private Map mServiceScopeAttributes;
    private SecuredServiceRequest mRequest;
    private Transferable mResponse;

    public InterceptorHandover(Map pServiceScopeAttributes) {
        // The map is kept as given, so later changes to it show through here.
        mServiceScopeAttributes = pServiceScopeAttributes;
    }

    public Map getServiceScopeAttributes() {
        return mServiceScopeAttributes;
    }

    public SecuredServiceRequest getRequest() {
        return mRequest;
    }

    public void setRequest(SecuredServiceRequest pRequest) {
        mRequest = pRequest;
    }

    public Transferable getResponse() {
        return mResponse;
    }

    public void setResponse(Transferable pResponse) {
        mResponse = pResponse;
    }
}
