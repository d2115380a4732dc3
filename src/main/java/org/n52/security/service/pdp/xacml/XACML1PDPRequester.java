/*
 * Defines how XACML request documents are sent to a decision point and response documents
 * returned, one at a time or as a batch. A flag chooses whether a batch goes out as one request
 * set.
 */
package org.n52.security.service.pdp.xacml;

import org.n52.security.decision.DecisionProcessingException;
import org.xacml.context.RequestDocument;
import org.xacml.context.ResponseDocument;

/**
 * interface of all classes that makes an pdp request.
 */
public interface XACML1PDPRequester {

    /**
     * @returns array of responses that matches the order of the input array. 
     */
    public ResponseDocument [] executeRequest(RequestDocument [] pRequest) 
        throws DecisionProcessingException;
    
    public ResponseDocument executeRequest(RequestDocument pRequest) 
    throws DecisionProcessingException;
    
    /**
     * true if the request set schema should be used.
     */
    public boolean isUseRequestSet();
    
    /**
     * is true if the request set schema should be used
     * @param pUseRequestSet
     */
    public void setUseRequestSet(boolean pUseRequestSet);
}
