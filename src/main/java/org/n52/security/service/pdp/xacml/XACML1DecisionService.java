package org.n52.security.service.pdp.xacml;

import org.w3c.dom.Element;

/**
 * A decision service for XACML 1.x: evaluates a request context and answers its response context.
 */
public interface XACML1DecisionService {

    /**
     * Evaluates an XACML <code>Request</code> element.
     *
     * @return the XACML <code>Response</code> element
     */
    Element evaluate(Element pXacmlRequest);

    /**
     * Re-reads what the service caches (its policies).
     */
    void update();
}
