package org.n52.security.service.gatekeeper.adapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.n52.security.authentication.AuthenticationService;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.SimpleTransferAttribute;
import org.n52.security.enforcement.chain.RequestForward;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.chain.impl.HttpGetRequestForward;
import org.n52.security.enforcement.chain.impl.HttpPostRequestForward;
import org.n52.security.enforcement.chain.impl.SOAPRequestForward;
import org.n52.security.enforcement.chain.impl.SecuredServiceHttpRequest;
import org.n52.security.service.base.ServiceException;

public class EnforcementFacade extends AbstractEnforcementFacade {
    // ~ Instance fields
    // ========================================================

    /** Name of the request's transfer attribute that holds the license reference of the header. */
    public static final String LICENSE_REFERENCE = "licenseReference";

    private String m_protectedServiceUrl;

    private String m_facadeUrl;

    // ~ Constructors
    // ===========================================================

    public EnforcementFacade(String protectedServiceUrl, AuthenticationService authnService,
                             List enforcementChain) throws Exception {
        super(authnService, enforcementChain);

        m_protectedServiceUrl = protectedServiceUrl;
    }

    // ~ Methods
    // ================================================================

    /**
     * Assuming we use the Axis2 Engine, retrieve the corresponding
     * {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     * SecuredServiceRequest} for the SOAP envelope.
     * <p/>
     * Implementation: The SOAP body is the playload and the service URL is known. The original
     * binding (GET/KVP, POST/XML or SOAP) is read from the <code>OriginalBinding</code> header
     * element.
     *
     * @param envelope the <code>environment</code> to extract the content from.
     * @return the {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     * SecuredServiceRequest} for the SOAP envelope
     * @throws ServiceException 
     * @see org.n52.security.service.gatekeeper.adapter.AbstractEnforcementFacade#getSecureServiceRequest(java.lang.Object)
     */
    /**
     * Sets the URL under which clients reach the protected service through this facade.
     */
    public void setFacadeUrl(String facadeUrl) {
        m_facadeUrl = facadeUrl;
    }

    public SecuredServiceRequest getSecureServiceRequest(Object envelope) throws ServiceException,
                                                                         MalformedURLException {
        String url = m_protectedServiceUrl;

        SOAPEnvelope env = (SOAPEnvelope) envelope;
        SOAPBody body = env.getBody();
        SOAPHeader header = env.getHeader();

        OMElement binding = header == null ? null : header.getFirstChildWithName(new QName("OriginalBinding"));
        OMText bindingName = binding == null ? null : (OMText) binding.getFirstOMChild();
        String originalBinding = bindingName == null ? "" : bindingName.getText();
//TODO SOAP methodname 
        String soapMethodeName = null;
        URL endpointURL = new URL(url);
        RequestForward forward = null;

        Payload payload;  
        
        if (originalBinding.equalsIgnoreCase("GET/KVP")) {
            payload = new SOAPMessagePayloadKVP(body);     
            forward = new HttpGetRequestForward(endpointURL);
            ((HttpGetRequestForward) forward).setFacadeUrl(m_facadeUrl);

        } else if (originalBinding.equalsIgnoreCase("POST/XML")) {
            payload = new SOAPMessagePayloadXML(body);     
            forward = new HttpPostRequestForward(endpointURL, null);
            ((HttpPostRequestForward) forward).setFacadeUrl(m_facadeUrl);

        } else if (originalBinding.equalsIgnoreCase("SOAP")) {
            payload = new SOAPMessagePayloadXML(body);     
            forward = new SOAPRequestForward(endpointURL, soapMethodeName);

        } else
            throw new ServiceException("Missing or unknown DCP parameter","InvalidFormat");

        SecuredServiceHttpRequest secReq = new SecuredServiceHttpRequest(payload, forward);
        secReq.addAttribute(new SimpleTransferAttribute("originalBinding", originalBinding));
        // a header element beside Security and OriginalBinding is the license reference
        for (Iterator iter = header.getChildElements(); iter.hasNext();) {
            OMElement elem = (OMElement) iter.next();
            if (!elem.getLocalName().equals("Security") && !elem.getLocalName().equals("OriginalBinding")) {
                secReq.addAttribute(new SimpleTransferAttribute(LICENSE_REFERENCE, elem.toString()));
            }
        }
        return secReq;
    }

}
