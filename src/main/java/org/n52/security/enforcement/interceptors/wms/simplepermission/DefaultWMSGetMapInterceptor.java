package org.n52.security.enforcement.interceptors.wms.simplepermission;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.n52.security.decision.PDPProxy;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.Target;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.enforcement.interceptors.WMSGetMapManipulator;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadXML;

/**
 * Removes the layers of a WMS GetMap request (and their styles) that the decision service does not
 * permit for the action <code>GetMap</code>; fails with the insufficient rights message when no layer
 * is left. An XML request (Post/XML, SOAP) is decided on the same parameters but not rewritten: a
 * denied layer refuses it as a whole. Other requests pass unchanged.
 */
public class DefaultWMSGetMapInterceptor implements Interceptor {
    private static Logger sLogger = Logger.getLogger(DefaultWMSGetMapInterceptor.class);
    private PDPProxy mDecisionService;
    private String mInsufficientRightsMessage;

    public DefaultWMSGetMapInterceptor(Map pProperties) {
        mDecisionService = (PDPProxy) pProperties.get("decisionService");
        mInsufficientRightsMessage = (String) pProperties.get("insufficientRightsMessage");
    }

    public SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest)
            throws InterceptorException, EnforcementServiceException {
        SecuredServiceRequest lRequest = pRequest.getRequest();
        WMSGetMapManipulator lManipulator = WMSGetMapManipulator.create(toQueryString(lRequest.getPayload()));
        if (lManipulator == null) {
            return lRequest;
        }
        boolean lXml = lRequest.getPayload() instanceof SOAPMessagePayloadXML;
        int lCount = lManipulator.getLayers().size();
        PDPRequestCollection lRequests = new PDPRequestCollection();
        for (Iterator iter = new ArrayList(lManipulator.getLayers()).iterator(); iter.hasNext();) {
            lRequests.add(new PDPRequest(new Target(pSubject, (String) iter.next(), "GetMap")));
        }
        for (Iterator iter = mDecisionService.request(lRequests).iterator(); iter.hasNext();) {
            PDPResponse tResponse = (PDPResponse) iter.next();
            if (tResponse.getDecision() != PDPResponse.PERMIT) {
                String tLayer = tResponse.getRequest().getTarget().getResource();
                sLogger.debug("GetMap of layer " + tLayer + " not permitted");
                lManipulator.trimLayerAndStyle(tLayer);
            }
        }
        if (lManipulator.getLayers().isEmpty() || lXml && lManipulator.getLayers().size() < lCount) {
            throw new InterceptorException(mInsufficientRightsMessage);
        }
        if (!lXml) {
            lRequest.setPayload(lManipulator.getModifiedRequest());
        }
        return lRequest;
    }

    public Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) {
        return pResponse.getResponse();
    }

    /**
     * A KVP payload that is no QueryStringPayload (e.g. the Gatekeeper's) is read from its query
     * string; an XML request (Post/XML, SOAP; in a SOAP envelope too) as the WMS reads it: REQUEST is
     * the root's name, then its attributes and its child elements (repeated ones joined by commas)
     * give the parameters. Null when the payload is neither.
     */
    static QueryStringPayload toQueryString(Payload pPayload) {
        if (pPayload instanceof QueryStringPayload) {
            return (QueryStringPayload) pPayload;
        }
        if (pPayload instanceof SOAPMessagePayloadXML) {
            Element lRoot = new DOMReader().read(((SOAPMessagePayloadXML) pPayload).getDocument()).getRootElement();
            if (lRoot.getName().equals("Envelope")) {
                lRoot = (Element) lRoot.element("Body").elements().get(0);
            }
            QueryStringPayload lQueryString = new QueryStringPayload("");
            lQueryString.addParameter("REQUEST", lRoot.getName());
            for (Iterator iter = lRoot.attributes().iterator(); iter.hasNext();) {
                Attribute tAttribute = (Attribute) iter.next();
                lQueryString.addParameter(tAttribute.getName(), tAttribute.getValue());
            }
            for (Iterator iter = lRoot.elements().iterator(); iter.hasNext();) {
                Element tChild = (Element) iter.next();
                String tValue = lQueryString.getParameterValue(tChild.getName());
                lQueryString.addParameter(tChild.getName(), (tValue == null ? "" : tValue + ",") + tChild.getStringValue().trim());
            }
            return lQueryString;
        }
        try {
            return new QueryStringPayload(String.valueOf(pPayload));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
