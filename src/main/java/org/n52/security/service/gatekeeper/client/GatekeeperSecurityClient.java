/*
 * Connects to a Gatekeeper SOAP endpoint: it reads the endpoint's WS-Policy metadata and turns
 * each policy into an identity or license precondition. It then hands out one cached handler per
 * precondition type and forwards OWS requests wrapped with whatever tokens those handlers hold.
 * The usual order is getPreconditions, then getPreconditionHandler for each returned precondition,
 * then doRequest. The two handler fields are the only state shared between these steps. doRequest
 * returns a binary attachment as a stream; any other reply is XML text that is rewritten before it
 * is returned.
 */
package org.n52.security.service.gatekeeper.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.dataretrieval.client.MexClient;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.DOMBuilder;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.n52.security.enforcement.artifact.StreamPayload;
import org.n52.security.enforcement.artifact.TextualPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.n52.security.precondition.PreconditionHandlingException;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.facade.SecuritySystemClient;
import org.n52.security.service.gatekeeper.precondition.IDPreconditionHandler;
import org.n52.security.service.gatekeeper.precondition.IDResultListener;
import org.n52.security.service.gatekeeper.precondition.LicenseReferencePreconditionHandler;
import org.n52.security.service.gatekeeper.precondition.LicenseReferenceResultListener;
import org.n52.security.service.licbro.client.LicenseBrokerConnector;
import org.w3c.dom.Node;

/**
 * Passes itself as listener to both handler types it creates; the callbacks below take no action,
 * so doRequest reads tokens from the handlers directly.
 */
public class GatekeeperSecurityClient implements SecuritySystemClient, IDResultListener, LicenseReferenceResultListener {

    private static Logger sLogger = Logger.getLogger(GatekeeperSecurityClient.class);

    /**
     * Serves as the metadata endpoint, the Gatekeeper request target, the product id sent to the
     * license broker, and the text replaced in returned XML.
     */
    private URL m_gkURL;

    /**
     * Set by the constructor and only read back through getDesiredFacadeName.
     */
    private String m_desiredFacadeName;

    /**
     * Null until getPreconditionHandler first sees an identity precondition; doRequest then sends
     * no SAML ticket.
     */
    private IDPreconditionHandler m_idPrecHandler = null;

    /**
     * Null until getPreconditionHandler first sees a license precondition; doRequest then sends no
     * license reference.
     */
    private LicenseReferencePreconditionHandler m_licensePrecHandler = null;

    public GatekeeperSecurityClient(URL gkURL, String desiredFacadeName) {
        m_gkURL = gkURL;
        m_desiredFacadeName = desiredFacadeName;
    }

    /**
     * Builds a raw list of Precondition objects, each with "url" and "tokenType" params, from the
     * policy dialect of a WS-MetadataExchange GetMetadata reply. No policies give an empty list,
     * but a single unknown policy aborts the whole call.
     */
    public List getPreconditions() throws ServiceException {

        // Get and extract Preconditions from GetMetadata Response
        OMElement result = null;
        try {
            MexClient serviceClient = new MexClient();
            Options options = serviceClient.getOptions();
            options.setTo(new EndpointReference(m_gkURL.toString()));
            options.setAction("http://schemas.xmlsoap.org/ws/2004/09/mex/GetMetadata/Request");
            // A SOAP fault becomes an AxisFault, which the catch below rewraps as a
            // ServiceException with code ServiceError.
            options.setExceptionToBeThrownOnSOAPFault(true);
            // sendReceive then reads the whole response before it releases the transport
            options.setCallTransportCleanup(true);
            OMElement request = serviceClient.setupGetMetadataRequest("http://schemas.xmlsoap.org/ws/2004/09/policy", null);
            result = serviceClient.sendReceive(request);
            serviceClient.cleanup();
        } catch (GatekeeperClientException e) {
            throw new ServiceException(e.getMessage(), "ServiceError");
        } catch (AxisFault e) {
            throw new ServiceException(e.getMessage(), "ServiceError");
        }

        ArrayList preconditionsList = new ArrayList();
        Document doc = null;
        ArrayList policiesList = null;

        // Extract SOAP body and parse it into a parseable DOM Document
        try {
        	// Walks a fixed depth of five first-child elements from the reply. A missing level
        	// throws inside this try and is reported as InvalidFormat. Taking the owner document
        	// lets the XPath below search the whole converted tree.
        	org.w3c.dom.Document dom = XMLUtils.toDOM(result.getFirstElement().getFirstElement().getFirstElement().getFirstElement().getFirstElement()).getOwnerDocument();
            DOMBuilder builder = new DOMBuilder();
            doc = builder.build(dom);
        } catch (Exception e) {
            throw new ServiceException("Extracting SOAP body failed: " + e.getMessage(), "InvalidFormat");
        }


        // get all <wsp:Policy> elements from the list
        try {
            XPath xpath = XPath.newInstance("//wsp:Policy");
            xpath.addNamespace("wsp", "http://schemas.xmlsoap.org/ws/2004/09/policy");
            // Selects Policy elements at any depth, bound to the WS-Policy namespace regardless of
            // the prefix used in the reply.
            policiesList = (ArrayList) xpath.selectNodes(doc);
            sLogger.debug(policiesList.size() + "preconditions found.");
        } catch (JDOMException e) {
            throw new ServiceException("XPath query failed: " + e.getMessage(), "InvalidFormat");
        }

        Element policyElement = null;
        Namespace wsuNamespace = Namespace.getNamespace("wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");
        Namespace wsaNamespace = Namespace.getNamespace("wsa", "http://schemas.xmlsoap.org/ws/2004/08/addressing");
        Namespace wsseNamespace = Namespace.getNamespace("wsse", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd");
        Namespace geodrmNamespace = Namespace.getNamespace("geodrm", "urn:ogc:ows4:geodrm:licensing");

        // Each policy is handled in document order, so the returned list keeps the order of the
        // metadata.
        for (int i = 0; i < policiesList.size(); i++) {
            policyElement = (Element) policiesList.get(i);
            String preconditionType = null;

            // Check which kind of Id is provided by the SOAP payload
            if (policyElement.getAttributeValue("Id", wsuNamespace) != null) {
                // The wsu Id wins over the wsa and wsse ones; for example
                // wsu:Id="IdentityPrecondition" with wsse:Id="Other" gives type
                // IdentityPrecondition.
                preconditionType = policyElement.getAttributeValue("Id", wsuNamespace);
            } else if (policyElement.getAttributeValue("Id", wsaNamespace) != null) {
                preconditionType = policyElement.getAttributeValue("Id", wsaNamespace);
            } else if (policyElement.getAttributeValue("Id", wsseNamespace) != null) {
                preconditionType = policyElement.getAttributeValue("Id", wsseNamespace);
            }

            // If none of the three Id attributes is present, the type stays null and the policy is
            // reported as a malformed precondition below.
            Precondition precondition = new Precondition(preconditionType);

            // storing URL value of current confederated service in hashmap
            precondition.getParams().put("url", policyElement.getChild("RelatedService", wsseNamespace).getChild("EndpointReference", wsaNamespace).getChild("Address", wsaNamespace).getTextTrim());

            // The url param above is read before the type is checked, and JDOM getChild returns
            // null for a missing child. So a policy without
            // RelatedService/EndpointReference/Address fails with a NullPointerException, not a
            // ServiceException. The type match ignores case, so "identityprecondition" is
            // accepted.
            if ("IdentityPrecondition".equalsIgnoreCase(precondition.getType())) {
                // storing TokenType value of current confederated service in hashmap for IdPrecondition
                precondition.getParams().put("tokenType", policyElement.getChild("SecurityToken", wsseNamespace).getChild("TokenType", wsseNamespace).getTextTrim());
                preconditionsList.add(precondition);
                sLogger.debug(precondition.getType() + " successfully added to preconditions list.");
            } else if ("LicensePrecondition".equalsIgnoreCase(precondition.getType())) {
                // storing TokenType value of current confederated service in hashmap for LicensePrecondition
                precondition.getParams().put("tokenType", policyElement.getChild("LicenseToken", geodrmNamespace).getChild("TokenType", wsseNamespace).getTextTrim());
                preconditionsList.add(precondition);
                sLogger.debug(precondition.getType() + " successfully added to preconditions list.");
            } else {
                // Reached for a null type too, since equalsIgnoreCase(null) is false.
                throw new ServiceException("Malformed precondition. Please contact service administrator.", "InvalidFormat");
            }
        }
        return preconditionsList;
    }

    /**
     * Forwards the request text with the current tokens to the Gatekeeper and converts the reply
     * into a Transferable. The caller's pdcp selects the binding name, and facadeUrl replaces the
     * Gatekeeper URL in textual replies.
     */
    public Transferable doRequest(Transferable owsRequest, String pdcp, URL facadeUrl)
            throws ServiceException {

        // Only these two payload kinds are accepted, because the request is sent as the payload's
        // toString text.
        if (!(owsRequest.getPayload() instanceof TextualPayload) && !(owsRequest.getPayload() instanceof StreamPayload)) {
            throw new ServiceException(
                    "SOAP Response could not be transfered into Transferable.",
                    "InvalidFormat");
        }

        // Gets Request from original (SOAP) payload
        String owsRequestString = owsRequest.getPayload().toString();

        // Get the SAML ticket and the license reference from the precondition handlers
        Node samlTicket = null;
        // Tokens are read at call time, so a handler that has not yet obtained its token passes
        // whatever it currently returns.
        if (m_idPrecHandler != null) {
            samlTicket = m_idPrecHandler.getSamlTicket();
        }

        Node licenseTicket = null;
        if (m_licensePrecHandler != null) {
            licenseTicket = m_licensePrecHandler.getLicRef();
        }

        // This fresh envelope is only an initial value; the connector call replaces it.
        SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope gkResponse = soapFac.createSOAPEnvelope();
        // Stays empty unless pdcp matches one of the two names below, ignoring case; for example
        // "http_get" gives "Get/KVP" and "SOAP" leaves it empty.
        String originalBinding = "";

        // map the DCP of the original request to the Gatekeeper binding name
        if (pdcp.equalsIgnoreCase("HTTP_GET")) {
            originalBinding = "Get/KVP";
        } else if (pdcp.equalsIgnoreCase("HTTP_POST")) {
            originalBinding = "Post/XML";
        }

        // Generating valid Gatekeeper SOAP Request
        try {
            // Either ticket may be null here when its handler was never created.
            gkResponse = GatekeeperConnector.getGatekeeperResponse(samlTicket, licenseTicket, owsRequestString, m_gkURL.toString(), originalBinding);
            sLogger.debug("Gatekeeper successfully requested.");
        } catch (GatekeeperClientException e) {
            throw new ServiceException(e.getMessage(), "ServiceError");
        } catch (AxisFault e) {
            throw new ServiceException(e.getMessage(), "ServiceError");
        } catch (SOAPException e) {
            throw new ServiceException(e.getMessage(), "ServiceError");
        }

        InputStream inputStream = null;

        // Checking whether we received an attachment or not
        OMNode attachment = gkResponse.getBody().getFirstElement().getFirstElement().getFirstElement().getFirstOMChild();

        // A binary text node three elements below the body's first element is treated as an
        // attachment. It is returned as a stream with the DataHandler's content type, skipping
        // every text rewrite below, and the stream is handed over open.
        if (attachment instanceof OMText && ((OMText) attachment).isBinary()) {
            DataHandler dataHandler = ((OMText) attachment).getDataHandler();
            String contentType = dataHandler.getContentType();
            sLogger.debug("Attachment of type " + contentType + " detected...");
            try {
                inputStream = dataHandler.getInputStream();
                return TransferableFactory.getInstance().createStreamTransferable(contentType, inputStream, null);
            } catch (IOException e) {
                throw new ServiceException("Parsing attachments failed: " + e.getMessage(), "InvalidFormat");
            }
        }

        // Extract SOAP body and parse it into a parseable DOM Document
        Document doc = null;
        try {
            // Takes the element one level above the node checked for an attachment, i.e. the
            // actual service reply.
            org.w3c.dom.Document dom = XMLUtils.toDOM(gkResponse.getBody().getFirstElement().getFirstElement().getFirstElement()).getOwnerDocument();
            DOMBuilder builder = new DOMBuilder();
            doc = builder.build(dom);
        } catch (Exception e) {
            throw new ServiceException("Extracting SOAP body failed: " + e.getMessage(), "InvalidFormat");
        }

        Namespace soapEnvelopeNamespace = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");

        Element bodyElement = doc.getRootElement();
        XMLOutputter xmlOutputter = new org.jdom.output.XMLOutputter();
        // The reply is serialised once so the edits below can work on plain text.
        String xmlString = xmlOutputter.outputString(bodyElement);

        // replace AccesConstraints in GetCapabilities response
        int startindex = xmlString.indexOf("<AccessConstraints>") + 19;
        // The start offset adds 19, the length of "<AccessConstraints>", so a missing tag gives -1
        // + 19 = 18 and fails the check below.
        int endindex = xmlString.lastIndexOf("</AccessConstraints>");

        // Everything from the first opening tag to the last closing tag is replaced by one "none".
        // For "<a><AccessConstraints>x</AccessConstraints></a>" start is 22 and end is 23, giving
        // "<a><AccessConstraints>none</AccessConstraints></a>". Several such elements collapse
        // into one.
        if (startindex >= 19 && endindex >= startindex) {
            String frontstring = xmlString.substring(0, startindex);
            String backstring = xmlString.substring(endindex);

            xmlString = frontstring + "none" + backstring;
        }

        String mimeType;
        // Any occurrence of the word anywhere in the text selects the OGC service-exception MIME
        // type.
        if (xmlString.indexOf("ServiceException") != -1) {
            mimeType = "text/vnd.ogc.se_xml";
        } else {
            mimeType = "text/xml";
        }

        // replace the Gatekeeper URL with the facade URL
        Pattern lPattern = Pattern.compile(Pattern.quote(m_gkURL.toString()));
        Matcher lMatcher = lPattern.matcher(xmlString);
        // The Gatekeeper URL is matched literally and every occurrence is replaced.
        // quoteReplacement keeps any $ or \ in the facade URL literal.
        xmlString = lMatcher.replaceAll(Matcher.quoteReplacement(facadeUrl.toString()));

        return TransferableFactory.getInstance().createTextualTransferable(mimeType, xmlString, null);

    }

    /**
     * Returns the same cached handler for every later precondition of a type, ignoring the new
     * argument. An unknown type, or a null type through the equalsIgnoreCase call, ends in a
     * runtime exception.
     */
    public PreconditionHandler getPreconditionHandler(Precondition prec) {
        // only one handler per precondition type is created
        if (prec.getType().equalsIgnoreCase("IdentityPrecondition")) {
            if (m_idPrecHandler == null) {
                m_idPrecHandler = new IDPreconditionHandler(prec, this);
            }
            return m_idPrecHandler;
        } else if (prec.getType().equalsIgnoreCase("LicensePrecondition")) {
            if (m_licensePrecHandler == null) {
                // The field is assigned before the broker call, so if that call fails, later calls
                // return this handler without contacting the broker again.
                m_licensePrecHandler = new LicenseReferencePreconditionHandler(prec, this);

                //use serviceUrl of precondition to access licBro
                String[] productIds = new String[1];
                productIds[0] = m_gkURL.toString();

                org.apache.axis.message.SOAPEnvelope soapEnvelope;
                try {
                    sLogger.debug("Trying to get license model from License Broker...");
                    // The broker address is the "url" param that getPreconditions stored from the
                    // policy's RelatedService.
                    soapEnvelope = LicenseBrokerConnector.getLicenseModel(productIds, prec.getParams().get("url").toString());
                    sLogger.debug("License model successfully fetched for " + productIds[0] + ".");
                } catch (ServiceException e) {
                    sLogger.debug("Create LicenseModel failed for " + productIds[0] + ".");
                    // Wrapped unchecked because this method declares no checked exceptions.
                    throw new RuntimeException("Creating LicenseModel failed: " + e.getMessage());
                }
                m_licensePrecHandler.setLicenseModel(soapEnvelope);
            }
            return m_licensePrecHandler;
        }

        // Only reached for types other than the two handled above.
        throw new RuntimeException("Cannot process preconditions of type " + prec.getType());
    }

    public URL getURL() {
        return m_gkURL;
    }

    /**
     * Returns false in every case.
     */
    public boolean preconditionsProcessed() {
        return false;
    }

    /**
     * Takes no action; tokens are gathered by the handlers themselves.
     */
    public void processPreconditions() throws PreconditionHandlingException {
    }

    /**
     * Takes no action; doRequest asks the handler for its ticket instead.
     */
    public void ticketAvailable(IDPreconditionHandler precHandler) {
    }

	/**
	 * Takes no action; doRequest asks the handler for its license reference instead.
	 */
	public void licenseReferenceAvailable(LicenseReferencePreconditionHandler handler) {
	}	
	
    /**
     * Null before getPreconditionHandler has received an identity precondition.
     */
    public IDPreconditionHandler getIdPrecHandler() {
        return m_idPrecHandler;
    }

    /**
     * Null before getPreconditionHandler has received a license precondition.
     */
    public LicenseReferencePreconditionHandler getLicensePrecHandler() {
        return m_licensePrecHandler;
    }

    /**
     * Returns the name given to the constructor; nothing else in this class uses it.
     */
    public String getDesiredFacadeName() {
        return m_desiredFacadeName;
    }

}
