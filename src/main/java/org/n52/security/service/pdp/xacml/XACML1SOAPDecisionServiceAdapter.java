/*
 * Receives XACML payloads on the server side and dispatches them by the local name of the root
 * element. Reset refreshes the decision service, Request is evaluated once, and RequestSet is
 * evaluated child by child into a ResponseSet. Subclasses supply the decision service, which is
 * fetched once per call before dispatch. Any failure is logged and rethrown unchanged.
 */
package org.n52.security.service.pdp.xacml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the web service adapter for the decision service.
 */
public abstract class XACML1SOAPDecisionServiceAdapter {
    /**
     * the logger, used to log exceptions and additionaly informations
     */
	private static final Log LOG = LogFactory
    .getLog(XACML1SOAPDecisionServiceAdapter.class);

    /**
     * Namespace of the RequestSet, ResponseSet and ResetResponse wrappers; the client also uses it
     * when building request sets.
     */
    protected static final String NAMESPACE_DECISIONSERVICE = "http://52North.org/security/decisionservice";
    
    public XACML1SOAPDecisionServiceAdapter() {
    }


    public Document evaluate(Document xacmlRequest) throws Exception {
        if(LOG.isDebugEnabled()) {
            LOG.debug(new StringBuffer("Process Request: ").append(
                    DOMSerializer.createNew().serializeToString(xacmlRequest)).toString());
        }
        
        XACML1DecisionService decisionService = getXACML1DecisionService();
        Element root = xacmlRequest.getDocumentElement();

        try {
            Document response;
                // Matches by local name only, so any prefix is accepted. An unmatched name, such
                // as Response, ends in IllegalArgumentException.
                if("Reset".equals(root.getLocalName())) {
                    response = handleReset(decisionService);
                }
                else
                if("Request".equals(root.getLocalName())) {
                    response = handleXACMLRequest(root,decisionService);
                }
                else
                if("RequestSet".equals(root.getLocalName())) {
                    response = handleRequestSet(root,decisionService);
                }
                else {
                    throw new IllegalArgumentException("Request with body node <"+root.getNodeName()+"> are not supported");
                }
            if(LOG.isDebugEnabled()) {
                LOG.debug(new StringBuffer("Created Response: ").append(
                DOMSerializer.createNew().serializeToString(response)).toString());
            }
            return response;
            
        } catch(Exception ex) {
            // Rethrows the same exception, so callers still see its original type.
            LOG.error(new StringBuffer("error occured during pdp request evaluation: ")
            .append(ex).toString(),ex);
            throw ex;
        }
    }

    private Document handleRequestSet(Element requestSet, XACML1DecisionService decisionService) {
        Document resultDoc = DOMParser.createEmptyDocument();
        Element rootElement = resultDoc.createElementNS(NAMESPACE_DECISIONSERVICE,"ResponseSet");
        rootElement.setAttribute("xmlns", rootElement.getNamespaceURI());
        resultDoc.appendChild(rootElement);
        
        NodeList childs = requestSet.getChildNodes();
        for(int i=0,l=childs.getLength();i<l;i++) {
            Node child = childs.item(i);
            // Only element children named Request are evaluated, and anything else is skipped. The
            // ResponseSet therefore holds one response per Request child, in order, which the
            // client relies on when pairing responses with requests.
            if(child.getNodeType() == Node.ELEMENT_NODE &&
                    "Request".equals(child.getLocalName())) {
                Element response = decisionService.evaluate((Element)child);
                // Each response belongs to another document, so it is deep-copied into the result
                // before it is appended.
                response = (Element)resultDoc.importNode(response,true);
                rootElement.appendChild(response);
            }
        }
        
        resultDoc.normalize();
        return resultDoc;
    }


    private Document handleXACMLRequest(Element xacmlRequest,
            XACML1DecisionService decisionService) {
        Element response = decisionService.evaluate(xacmlRequest);
        // A response that is already its document's root is returned with that document, uncopied.
        // Otherwise it is copied into a new document, so the caller always gets a Document rooted
        // at the response.
        if(response == response.getOwnerDocument().getDocumentElement()) {
            return response.getOwnerDocument();
        }
        else {
            Document resultDoc = DOMParser.createEmptyDocument();
            response = (Element)resultDoc.importNode(response,true);
            resultDoc.appendChild(response);
            return resultDoc;
        }
    }


    private Document handleReset(XACML1DecisionService decisionService) {
        // The update runs before the reply is built, so success="true" is reported only when
        // update returns without throwing.
        decisionService.update();
        Document resultDoc = DOMParser.createEmptyDocument();
        Element rootElement = resultDoc.createElementNS(NAMESPACE_DECISIONSERVICE,"ResetResponse");
        resultDoc.appendChild(rootElement);
        rootElement.setAttribute("xmlns", rootElement.getNamespaceURI());
        rootElement.setAttribute("success","true");
        return resultDoc;
    }


    protected abstract XACML1DecisionService getXACML1DecisionService();

}
