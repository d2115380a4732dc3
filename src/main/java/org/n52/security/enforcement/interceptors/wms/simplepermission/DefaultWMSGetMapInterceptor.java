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

/**
 * Removes the layers of a WMS GetMap request (and their styles) that the decision service does not
 * permit for the action <code>GetMap</code>; fails with the insufficient rights message when no layer
 * is left. Other requests pass unchanged.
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
        if (lManipulator.getLayers().isEmpty()) {
            throw new InterceptorException(mInsufficientRightsMessage);
        }
        lRequest.setPayload(lManipulator.getModifiedRequest());
        return lRequest;
    }

    public Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) {
        return pResponse.getResponse();
    }

    /**
     * A KVP payload that is no QueryStringPayload (e.g. the Gatekeeper's) is read from its query
     * string; null when the payload is no query string.
     */
    static QueryStringPayload toQueryString(Payload pPayload) {
        if (pPayload instanceof QueryStringPayload) {
            return (QueryStringPayload) pPayload;
        }
        try {
            return new QueryStringPayload(String.valueOf(pPayload));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
