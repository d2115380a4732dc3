package org.n52.security.decision;

/**
 * A policy decision point: answers each request of a collection with a PDPResponse.
 */
public interface PDPProxy {

    PDPResponseCollection request(PDPRequestCollection pRequests) throws DecisionProcessingException;
}
