/*
 * Rewrites service addresses in textual and XML responses so that they point at the facade instead
 * of the secured service, and leaves requests untouched. doResponse takes the service endpoint and
 * the facade URL from the request's HttpRequestForward and hands the payload text to replaceURLby.
 * For XML, that method first replaces each OnlineResource under a Get element with a new
 * OnlineResource whose xlink:href is the facade URL plus "?". It then swaps every literal,
 * case-insensitive occurrence of the endpoint string for the facade URL and returns a new
 * TextualPayload in the response's encoding.
 */
package org.n52.security.enforcement.interceptors;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.dom4j.tree.DefaultElement;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpRequestForward;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.xml.sax.SAXException;

/**
 * This class replaces all url references in the XML response so that they point to the Facade instead of the service.
 * 
 */
public class DefaultGetCapabilitiesInterceptor implements Interceptor {

    private static Logger sLogger = Logger.getLogger(DefaultGetCapabilitiesInterceptor.class);

    public DefaultGetCapabilitiesInterceptor() {
        super();
    }

    /**
     * @param subject
     *            The authenticated subject
     * @param serviceRequest
     *            The requested resource.
     * @return the unchanged request
     */
    public SecuredServiceRequest doRequest(Subject subject, InterceptorRequest serviceRequest)
            throws InterceptorException, EnforcementServiceException {

        // Requests pass through unchanged; only responses are rewritten.
        return serviceRequest.getRequest();
    }

    /**
     * @throws InterceptorException
     * @throws EnforcementServiceException
     */
    public Transferable doResponse(Subject subject, InterceptorResponse iresponse) throws InterceptorException,
            EnforcementServiceException {

        sLogger.debug("intercepting response");

        SecuredServiceRequest req = iresponse.getRequest();
        Transferable res = iresponse.getResponse();

        // check whether response content type is text or xml
        String lMimeType = (String) res.getAttributeValue("Content-Type");
        // This is a substring test on Content-Type: "application/vnd.ogc.wms_xml" matches through
        // "xml" and "text/plain" through "text", while "image/png" or a missing header leaves the
        // payload as it is.
        if ((lMimeType != null) && ((lMimeType.indexOf("text") != -1) || (lMimeType.indexOf("xml") != -1))) {

            // The casts require the request's forward to be an HttpRequestForward.
            String lServiceEndpoint = ((HttpRequestForward) req.getForward()).getServiceEndpoint();
            String lFacadeUrl = ((HttpRequestForward) req.getForward()).getFacadeUrl();
            // May be null; it becomes both the XML declaration encoding and the encoding of the
            // new payload.
            String lEncoding = (String) res.getAttributeValue("Content-Encoding");
            res.setPayload(replaceURLby(lServiceEndpoint, lFacadeUrl, res.getPayload().toString(), lEncoding, lMimeType));
        }

        return res;
    }

    public Payload replaceURLby(String pOldURL, String pNewURL, String pMessage, String pEncoding, String pMimeType) {
        // if newUrl is null use empty String
        if (pNewURL == null)
            pNewURL = "";

        if (sLogger.isDebugEnabled())
            sLogger.debug("ResponseDocument before url replacement:\n" + pMessage);

        // if the response document is of mimetype xml try to modify it with
        // dom4j
        if (pMimeType.indexOf("xml") != -1) {
            SAXReader reader = new SAXReader();
            try {
                // Turning off validation and external DTD and entity loading keeps the parser from
                // fetching documents named in the response; if a feature is not supported, only a
                // warning is logged and parsing goes on with the reader's defaults.
                reader.setFeature("http://xml.org/sax/features/validation", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException e1) {
                sLogger.warn("Could not disable dtd validation and loading", e1);
            }
            Document document = null;
            try {
                // Built once and cloned per match, so each parent receives its own copy rather
                // than sharing one element.
                Element lTemplate = new DefaultElement("OnlineResource");
                lTemplate.addAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink")
                        .addAttribute("xlink:href", pNewURL + "?").addAttribute("xlink:type", "simple");
                // read response document as xml string
                document = reader.read(new StringReader(pMessage));
                // modify OnlineResource elements
                List list = document.selectNodes("//Get/OnlineResource");
                Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    Element elem = (Element) iter.next();
                    // replace <OnlineResource> with the template we parsed
                    // above
                    Element lParent = elem.getParent();
                    // The original element is removed and the copy is appended as the parent's
                    // last child, so its position among its siblings can change.
                    elem.detach();
                    lParent.add((Element) lTemplate.clone());
                }
                // write modified document back to String
                document.setXMLEncoding(pEncoding);
                // On a parse error this assignment is skipped, and the original text still goes
                // through the string replacement below.
                pMessage = document.asXML();
            } catch (DocumentException e) {
                sLogger.error("Error while replacing URLs", e);
            }
        } // end if
        Pattern lPattern = Pattern.compile(Pattern.quote(pOldURL), Pattern.CASE_INSENSITIVE);
        Matcher lMatcher = lPattern.matcher(pMessage);
        // quoteReplacement keeps '$' or '\' in the facade URL from being read as group references.
        pMessage = lMatcher.replaceAll(Matcher.quoteReplacement(pNewURL));
        if (sLogger.isDebugEnabled())
            sLogger.debug("Modified ResponseDocument:\n" + pMessage);

        return new TextualPayload(pMessage, pEncoding);
    }

}
