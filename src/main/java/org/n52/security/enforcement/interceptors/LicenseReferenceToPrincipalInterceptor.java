/*
 * Works on the request side only: it reads one attribute of the request, parses its text into a
 * DOM document and adds a principal built from that document to the Subject passed in. The request
 * object itself is returned unchanged, responses pass as they are, and the properties map is
 * ignored.
 */
package org.n52.security.enforcement.interceptors;

import java.io.StringReader;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.service.gatekeeper.adapter.EnforcementFacade;
import org.n52.security.service.gatekeeper.loginmodule.signaturelogin.LicensePrincipal;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Adds a LicensePrincipal of the license reference that the request carries (the transfer attribute
 * <code>EnforcementFacade.LICENSE_REFERENCE</code>, XML text) to the Subject; a request without one
 * passes unchanged.
 */
public class LicenseReferenceToPrincipalInterceptor implements Interceptor {
    private static Logger sLogger = Logger.getLogger(LicenseReferenceToPrincipalInterceptor.class);

    /**
     * The properties are accepted but not used.
     */
    public LicenseReferenceToPrincipalInterceptor(Map pProperties) {
    }

    public SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest)
            throws InterceptorException {
        SecuredServiceRequest lRequest = pRequest.getRequest();
        // The value may be any object; its toString text is what gets parsed.
        Object lReference = lRequest.getAttributeValue(EnforcementFacade.LICENSE_REFERENCE);
        if (lReference != null) {
            Document lAssertion;
            try {
                // Only an IllegalArgumentException from the parser is turned into an
                // InterceptorException; other exceptions pass through unchanged.
                lAssertion = DOMParser.createNew(DOMParserOptions.getDefault()).parse(
                        new InputSource(new StringReader(lReference.toString())));
            } catch (IllegalArgumentException e) {
                throw new InterceptorException("Invalid license reference", e);
            }
            sLogger.debug("adding the license reference to the subject");
            // The Subject's principal set is changed in place, so the new principal is visible to
            // anything later given the same Subject.
            pSubject.getPrincipals().add(new LicensePrincipal(lAssertion));
        }
        return lRequest;
    }

    public Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) {
        return pResponse.getResponse();
    }
}
