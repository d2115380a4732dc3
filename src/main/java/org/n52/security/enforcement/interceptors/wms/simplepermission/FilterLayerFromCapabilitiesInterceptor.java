/*
 * Acts only on the response side, and only when the original request, read back through
 * toQueryString, is a GetCapabilities. The response body is parsed with dom4j, and each distinct
 * layer name is decided once for the action GetMap in a single batch. Every Layer element with a
 * denied name is detached from the tree, and the serialized document replaces the response
 * payload. Requests pass unchanged.
 */
package org.n52.security.enforcement.interceptors.wms.simplepermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.n52.security.decision.PDPProxy;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.Target;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.xml.sax.SAXException;

/**
 * Removes from the capabilities document answering a WMS GetCapabilities request every named Layer
 * (with its sub-layers) that the decision service does not permit for the action <code>GetMap</code>.
 */
public class FilterLayerFromCapabilitiesInterceptor implements Interceptor {
    private static Logger sLogger = Logger.getLogger(FilterLayerFromCapabilitiesInterceptor.class);
    private PDPProxy mDecisionService;

    public FilterLayerFromCapabilitiesInterceptor(Map pProperties) {
        // Only the decision service is read from the properties.
        mDecisionService = (PDPProxy) pProperties.get("decisionService");
    }

    public SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest) {
        return pRequest.getRequest();
    }

    public Transferable doResponse(Subject pSubject, InterceptorResponse pResponse)
            throws InterceptorException, EnforcementServiceException {
        Transferable lResponse = pResponse.getResponse();
        QueryStringPayload lQueryString = DefaultWMSGetMapInterceptor.toQueryString(pResponse.getRequest().getPayload());
        // A request that yields no parameters, or that asks for another operation, leaves the
        // response untouched; the operation name is compared without regard to case.
        if (lQueryString == null || !"GetCapabilities".equalsIgnoreCase(lQueryString.getParameterValue("REQUEST"))) {
            return lResponse;
        }
        SAXReader lReader = new SAXReader();
        try {
            // External DTDs and entities are switched off before parsing, so the parser reads no
            // outside DTD or entity content. A reader that lacks these features only logs a
            // warning and parses with its defaults.
            lReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            lReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            lReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            sLogger.warn("Could not disable dtd loading", e);
        }
        Document lDocument;
        try {
            // Any parse failure, checked or not, becomes an InterceptorException that carries the
            // cause.
            lDocument = lReader.read(lResponse.getPayload().getAsStream());
        } catch (Exception e) {
            throw new InterceptorException("Could not read the capabilities: " + e.getMessage(), e);
        }

        // one decision per named layer
        Map lLayers = new HashMap();
        PDPRequestCollection lRequests = new PDPRequestCollection();
        // The XPath matches Layer elements by local name, so any namespace prefix is accepted, and
        // only those with a Name child. Unnamed group layers are never decided, though a denied
        // named layer inside one is still removed.
        for (Iterator iter = lDocument.selectNodes("//*[local-name()='Layer'][*[local-name()='Name']]").iterator(); iter.hasNext();) {
            Element tLayer = (Element) iter.next();
            String tName = tLayer.element("Name").getTextTrim();
            // A name found on several Layer elements yields one decision request, and all of its
            // elements are collected under that name for removal.
            if (!lLayers.containsKey(tName)) {
                lLayers.put(tName, new ArrayList());
                lRequests.add(new PDPRequest(new Target(pSubject, tName, "GetMap")));
            }
            ((List) lLayers.get(tName)).add(tLayer);
        }
        for (Iterator iter = mDecisionService.request(lRequests).iterator(); iter.hasNext();) {
            PDPResponse tResponse = (PDPResponse) iter.next();
            if (tResponse.getDecision() != PDPResponse.PERMIT) {
                String tName = tResponse.getRequest().getTarget().getResource();
                sLogger.debug("Layer " + tName + " removed from the capabilities");
                // Detaching a Layer also removes its sub-layers from the document.
                for (Iterator tIter = ((List) lLayers.get(tName)).iterator(); tIter.hasNext();) {
                    ((Element) tIter.next()).detach();
                }
            }
        }
        // Without a Content-Encoding attribute, the XML declaration says UTF-8 and the new payload
        // gets a null encoding; with one, both use its value.
        String lEncoding = (String) lResponse.getAttributeValue("Content-Encoding");
        lDocument.setXMLEncoding(lEncoding == null ? "UTF-8" : lEncoding);
        // The payload is replaced on the same response object, so its other attributes, such as
        // Content-Type, carry over.
        lResponse.setPayload(new TextualPayload(lDocument.asXML(), lEncoding));
        return lResponse;
    }
}
