/*
 * Acts as a SOAP client for a remote decision service. It turns XACML request documents into SOAP
 * calls and parses the first body element of each reply back into response documents. Both public
 * executeRequest methods go through one private method, which wraps a DOM node in an envelope,
 * builds a fresh call to the current URL and invokes the named operation. In request-set mode a
 * batch travels as one RequestSet document in a single evaluateSet call. Otherwise each request
 * makes its own evaluate call, in array order. Every failure surfaces as
 * DecisionProcessingException.
 */
package org.n52.security.service.pdp.xacml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPBody;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.decision.DecisionProcessingException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xacml.context.RequestDocument;
import org.xacml.context.ResponseDocument;

public class XACML1PDPRequestor implements XACML1PDPRequester {
    /**
     * the logger, used to log exceptions and additionaly informations
     */
	private static final Log LOG = LogFactory.getLog(XACML1PDPRequestor.class);

	/**
	 * the org.apache.axis service object.
	 */
    protected Service m_service;

    /**
     * Endpoint address, read again by createCall for every request, so setUrl takes effect on the
     * next call.
     */
    private String m_url;
    
    /**
     * Chooses between one batched evaluateSet call and one evaluate call per request in the array
     * form of executeRequest.
     */
    boolean m_useRequestSet;

    public XACML1PDPRequestor() {
        this("",false);
    }

    public XACML1PDPRequestor(String pURL) {
        this(pURL,false);
    }
    
    /**
     * Creates a xacml service client.
     * 
     * @param pURL
     * @param pUseRequestSet
     */
    public XACML1PDPRequestor(String pURL, boolean pUseRequestSet) {
        try {
            // The service description is loaded as a class-path resource relative to this class's
            // package. If building the service fails, the error is logged and construction fails.
            m_service = new Service(this.getClass().getResourceAsStream(
                    "decisionservice.wsdl"),
                    new QName("http://52North.org/security/decisionservice",
                            "DecisionService"));
        } catch (ServiceException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Error", e);
            }
            throw new IllegalStateException("Cannot build the decision service client: " + e.getMessage(), e);
        }
        m_url = pURL;
        m_useRequestSet = pUseRequestSet;
    }

    /**
     * @return Returns the url.
     */
    public String getUrl() {
        return m_url;
    }

    /**
     * @param pUrl The url to set.
     */
    public void setUrl(String pUrl) {
        m_url = pUrl;
    }
    

    /**
     * @return Returns the useRequestSet.
     */
    public boolean isUseRequestSet() {
        return m_useRequestSet;
    }

    /**
     * @param pUseRequestSet The useRequestSet to set.
     */
    public void setUseRequestSet(boolean pUseRequestSet) {
        m_useRequestSet = pUseRequestSet;
    }

    /**
     * @see org.n52.security.service.pdp.xacml.XACML1PDPRequester#executeRequest(org.xacml.context.RequestDocument[])
     */
    public ResponseDocument[] executeRequest(RequestDocument[] pRequest)
            throws DecisionProcessingException {
        // The list keeps insertion order: request order in the per-request branch, and the order
        // of ResponseSet children in the batch branch. A null array throws NullPointerException
        // here.
        List responseSet = new ArrayList(pRequest.length);
        if (isUseRequestSet()) {
            // Builds one wrapper document. For example, three requests become a RequestSet root in
            // the decision service namespace with three Request children, imported as deep copies.
            Document requestCtxSetDoc = DOMParser.createEmptyDocument();
            Element rootElement = requestCtxSetDoc.createElementNS(
                    XACML1SOAPDecisionServiceAdapter.NAMESPACE_DECISIONSERVICE, 
                    "RequestSet");
            requestCtxSetDoc.appendChild(rootElement);
            for (int i = 0, l = pRequest.length; i < l; i++) {
                RequestDocument lRequestDocument = pRequest[i];
                Element requestNode = (Element)requestCtxSetDoc.importNode(
                        lRequestDocument.getRequest().getDomNode(), true);
                rootElement.appendChild(requestNode);
            }
            // An empty array is still sent, as an empty RequestSet.
            Node responseCtxSetDoc = this.executeRequest("evaluateSet",
                    requestCtxSetDoc);
            // Rejects any reply root other than ResponseSet, comparing by local name only, before
            // its children are treated as responses.
            if(!"ResponseSet".equals(responseCtxSetDoc.getLocalName())) {
                throw new DecisionProcessingException("unexpected element returned from server <"
                        +responseCtxSetDoc.getNodeName()+">");
            }
            try {
                NodeList responsenodes = responseCtxSetDoc.getChildNodes();
                // Only element children are parsed, so whitespace text between responses is
                // skipped. The i-th response pairs with the i-th request as long as the server
                // keeps request order.
                for(int i=0,l=responsenodes.getLength();i<l;i++) {
                    Node child = responsenodes.item(i);
                    if(child.getNodeType() == Node.ELEMENT_NODE) {
                        ResponseDocument responseDoc = ResponseDocument.Factory.parse(child);
                        responseSet.add(responseDoc);
                    }
                }
            } catch (Exception e) {
                throw new DecisionProcessingException("error during pdp request", e);
            }
        } else {
            // Each request is a separate round trip. The first failure throws and drops the
            // responses gathered so far.
            for (int i = 0, l = pRequest.length; i < l; i++) {
                responseSet.add(this.executeRequest(pRequest[i]));
            }
        }
        return (ResponseDocument[]) responseSet
                .toArray(new ResponseDocument[responseSet.size()]);
    }

    /**
     * Sends a single xacml request to the decision service.
     */
    public ResponseDocument executeRequest(RequestDocument pRequest)
    throws DecisionProcessingException {
        try {
            Node response = this.executeRequest("evaluate", pRequest.getDomNode());
            return ResponseDocument.Factory.parse(response);
        } catch (Exception e) {
            throw new DecisionProcessingException("error during pdp request", e);
        }
    }
    
    /**
     * send a soap message to server and return the first body node.
     * 
     * @throws DecisionProcessingException if an error occur
     */
    private Node executeRequest(String operationName,
            Node pRequest) throws DecisionProcessingException {
            try {
                SOAPEnvelope reqEnvelope = new SOAPEnvelope();
                SOAPBody body = reqEnvelope.getBody();
                Document bodyContent;
                // A Document is added to the body as it is. Any other node is first deep-copied
                // into a fresh empty document, because addDocument takes a whole document.
                if(pRequest instanceof Document) {
                    bodyContent = (Document) pRequest;
                }
                else {
                    bodyContent = DOMParser.createEmptyDocument();
                    bodyContent.appendChild(bodyContent.importNode(pRequest, true));
                }
                body.addDocument(bodyContent);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(reqEnvelope);
                }
                // A new Call is built for every request. An IllegalStateException from createCall
                // is caught below and wrapped like any other failure.
                Call lCall = createCall();
                lCall.setOperation(operationName);
                SOAPEnvelope lResp = lCall.invoke(reqEnvelope);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(lResp);
                }
                // Returns only the first body element of the reply as DOM; callers check or parse
                // it.
                return lResp.getFirstBody().getAsDOM();
            } catch(Exception e) {
                throw new DecisionProcessingException("error during pdp request", e);
            }
    }
    
    
    /**
     * 
     * @return a new initialized web service rpc call. 
     */
    private Call createCall() {
        Call lCall;
        try {
            // The port QName selects the port from the loaded service description, while the
            // target address always comes from getUrl().
            lCall = (Call) m_service.createCall(new QName(
                    "http://52North.org/security/decisionservice",
                    "DecisionServiceSoap"));
            lCall.setTargetEndpointAddress(getUrl());
        } catch (ServiceException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("error during create Call to url:" + getUrl());
            }
            throw new IllegalStateException(
                    "internal state not reached: " + e);
        }
        return lCall;
    }

    private Node getFirstElement(Node pNode) {
        for (Node lNode = pNode.getFirstChild(); lNode != null; lNode = lNode
                .getNextSibling()) {
            if (lNode.getNodeType() == Node.ELEMENT_NODE) {
                return lNode;
            }
        }
        return null;
    }
}
