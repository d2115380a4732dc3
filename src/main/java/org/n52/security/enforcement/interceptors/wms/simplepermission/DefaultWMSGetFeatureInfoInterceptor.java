/*
 * The request is first turned into query-string parameters through
 * DefaultWMSGetMapInterceptor.toQueryString. A WMSGetFeatureInfoManipulator, which is null for
 * requests it does not handle, then supplies the query layers. One decision request per layer goes
 * to the decision service in a single batch: a denial trims that layer, and a permit with
 * obligations hands them to the manipulator together with the layer name. The layers left
 * afterwards decide between refusing and forwarding, and only KVP requests get their payload
 * replaced by the manipulator's result.
 */
package org.n52.security.enforcement.interceptors.wms.simplepermission;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.n52.security.decision.PDPProxy;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.Target;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.enforcement.interceptors.WMSGetFeatureInfoManipulator;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadXML;

/**
 * Removes the query layers of a WMS GetFeatureInfo request that the decision service does not permit
 * for the action <code>GetFeatureInfo</code>, or whose permit obligations (a bounding box, checked with
 * the catch box of <code>catchbox.delta.x/y</code>) exclude the clicked point; fails with the
 * insufficient rights message when no query layer is left. An XML request (Post/XML, SOAP) is decided
 * on the same parameters but not rewritten: a removed query layer refuses it as a whole. Other
 * requests pass unchanged.
 */
public class DefaultWMSGetFeatureInfoInterceptor implements Interceptor {
    private static Logger sLogger = Logger.getLogger(DefaultWMSGetFeatureInfoInterceptor.class);
    /**
     * The whole property map is kept because a manipulator is created with it for each request.
     */
    private Map mProperties;
    private PDPProxy mDecisionService;
    private String mInsufficientRightsMessage;

    public DefaultWMSGetFeatureInfoInterceptor(Map pProperties) {
        mProperties = pProperties;
        mDecisionService = (PDPProxy) pProperties.get("decisionService");
        mInsufficientRightsMessage = (String) pProperties.get("insufficientRightsMessage");
    }

    public SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest)
            throws InterceptorException, EnforcementServiceException {
        SecuredServiceRequest lRequest = pRequest.getRequest();
        QueryStringPayload lQueryString = DefaultWMSGetMapInterceptor.toQueryString(lRequest.getPayload());
        // No manipulator is tried when the payload yields no query string; either null ends
        // processing with the request unchanged.
        WMSGetFeatureInfoManipulator lManipulator = lQueryString == null ? null
                : WMSGetFeatureInfoManipulator.create(lQueryString, mProperties);
        if (lManipulator == null) {
            return lRequest;
        }
        boolean lXml = lRequest.getPayload() instanceof SOAPMessagePayloadXML;
        // The layer count before any trimming; comparing against it afterwards shows whether an
        // XML request lost a layer.
        int lCount = lManipulator.getQueryLayers().size();
        PDPRequestCollection lRequests = new PDPRequestCollection();
        // The decision requests are built from a copy of the query layers taken before any
        // trimming.
        for (Iterator iter = new ArrayList(lManipulator.getQueryLayers()).iterator(); iter.hasNext();) {
            lRequests.add(new PDPRequest(new Target(pSubject, (String) iter.next(), "GetFeatureInfo")));
        }
        for (Iterator iter = mDecisionService.request(lRequests).iterator(); iter.hasNext();) {
            PDPResponse tResponse = (PDPResponse) iter.next();
            // The layer name is taken from each response's own target, so the responses do not
            // have to come back in request order.
            String tLayer = tResponse.getRequest().getTarget().getResource();
            // Any decision other than PERMIT removes the layer.
            if (tResponse.getDecision() != PDPResponse.PERMIT) {
                sLogger.debug("GetFeatureInfo of layer " + tLayer + " not permitted");
                lManipulator.trimQueryLayer(tLayer);
            } else if (!tResponse.getObligations().isEmpty()) {
                // Obligations are handled only for permitted layers; the class comment says they
                // can still exclude the layer when the clicked point falls outside the box.
                lManipulator.handleObligations(tResponse.getObligations(), tLayer);
            }
        }
        // Operator precedence makes this "empty || (xml && fewer)". Example: an XML request for
        // layers a,b with b denied keeps 1 of 2 layers and is refused, while the same KVP request
        // goes on with only a.
        if (lManipulator.getQueryLayers().isEmpty() || lXml && lManipulator.getQueryLayers().size() < lCount) {
            throw new InterceptorException(mInsufficientRightsMessage);
        }
        if (!lXml) {
            // Only KVP payloads are rewritten; an XML payload that reaches this point kept all its
            // layers, so it is forwarded as received.
            lRequest.setPayload(lManipulator.getModifiedRequest());
        }
        return lRequest;
    }

    public Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) {
        return pResponse.getResponse();
    }
}
