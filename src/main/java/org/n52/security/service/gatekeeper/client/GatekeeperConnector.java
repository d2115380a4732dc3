/*
 * Sends a gatekeeper request and checks the reply. getGatekeeperResponse has
 * GatekeeperRequestCreator build a SOAP 1.2 envelope from the tickets and the OWS request. It
 * passes that envelope to callSoapServiceForMessage, which performs one blocking out-in exchange
 * through Axis2, and then converts the reply body to DOM to look for a ServiceException. Failures
 * it detects are raised as GatekeeperClientException, while transport errors surface as AxisFault.
 */
package org.n52.security.service.gatekeeper.client;

import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class GatekeeperConnector {
	private static final Logger LOG = Logger.getLogger(GatekeeperConnector.class);

	private GatekeeperConnector() {
	}
	
	/**
	 * Builds the gatekeeper request, sends it to the gatekeeper endpoint and
	 * checks the response for a service exception.
	 * 
	 * @param gatekeeperEndpoint
	 *            endpoint of the gatekeeper service.
	 * @return gatekeeper response envelope
	 * @throws AxisFault
	 * @throws SOAPException 
	 */
	public static SOAPEnvelope getGatekeeperResponse(Node samlTicket, Node licenseTicket, String owsRequest,
                                                       String gatekeeperEndpoint, String originalBinding)
                                                throws AxisFault, SOAPException
                                            {
        SOAPEnvelope gkRequest = null;
		// The binding is matched case-insensitively, and both branches make the same call. The
		// creator itself treats Get/KVP as a query string and any other binding as XML.
		if (originalBinding.equalsIgnoreCase("Get/KVP")) {
			gkRequest = GatekeeperRequestCreator.buildGKRequest(samlTicket, licenseTicket, owsRequest, originalBinding);
		} else if (originalBinding.equalsIgnoreCase("Post/XML")) {
			gkRequest = GatekeeperRequestCreator.buildGKRequest(samlTicket, licenseTicket, owsRequest, originalBinding);
		}

		SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope gkResponseEnvelope = soapFac.createSOAPEnvelope();

		gkResponseEnvelope = GatekeeperConnector.callSoapServiceForMessage(gatekeeperEndpoint, gkRequest);

		if (gkResponseEnvelope == null) {
			throw new GatekeeperClientException(
					"The gatekeeper response SOAP body is null for some reasons, please check Gatekeeper service availability.");
		}
		Document bodyAsDocument;
		
		try {
			// Only the body is converted; its owner document lets the search below cover the whole
			// converted body. Conversion errors are rewrapped with just their cause in the
			// message.
			bodyAsDocument = XMLUtils.toDOM(gkResponseEnvelope.getBody()).getOwnerDocument();
		} catch (Exception e) {
			throw new GatekeeperClientException(e.getCause() + " thrown while parsing authentication response into a DOM document.");
		}
		if(bodyAsDocument==null){
			throw new GatekeeperClientException("For any reason exception DOM document is empty.");
		}
		
		// getElementsByTagName matches the exact tag name, prefix included, at any depth. Only the
		// first match is reported, as its code attribute (empty if absent), a colon and its text,
		// e.g. "InvalidTicket:  expired".
		NodeList exceptionList = bodyAsDocument.getElementsByTagName("ServiceException");
		if(exceptionList.getLength()>=1){
			Element exceptionElement = (Element) exceptionList.item(0);
			throw new GatekeeperClientException(exceptionElement.getAttribute("code") + ":  " + exceptionElement.getTextContent());
		}
		return gkResponseEnvelope;

	}

	/**
	 * General SOAP message call.
	 * 
	 * @param endpoint
	 *            address of the SOAP service.
	 * @param envelope
	 *            SOAP message to be send.
	 * @return SOAP response.
	 * @throws AxisFault
	 */
	public static SOAPEnvelope callSoapServiceForMessage(String endpoint, SOAPEnvelope envelope) throws AxisFault {
		ServiceClient serviceClient = null;

		serviceClient = new ServiceClient();
		// A new ServiceClient is made per call; ANON_OUT_IN_OP yields an operation that sends one
		// message and waits for one reply.
		OperationClient operationClient = serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);

		MessageContext outMsgCtx = new MessageContext();

		// set endpoint reference
		Options options = outMsgCtx.getOptions();
		// Options come from the outgoing message context, so they apply to this exchange only. The
		// timeout below, 1,000,000,000 ms, is about 11.6 days (1e9 / 86,400,000).
		options.setTo(new EndpointReference(endpoint));

		// TODO set option for SOAP action (now static value)
		options.setAction("urn:method");
		// TODO set MTOM off/on

		options.setProperty("enableMTOM", "true");
		// TODO set timeout to configuration parameter
		options.setTimeOutInMilliSeconds(1000000000);

		outMsgCtx.setEnvelope(envelope);
		operationClient.addMessageContext(outMsgCtx);

		// Passing true makes execute block until the reply arrives; the reply context is then
		// stored under the In label.
		try {
			operationClient.execute(true);
			MessageContext inMsgCtx = operationClient.getMessageContext("In");
			SOAPEnvelope responseEnvelope = inMsgCtx.getEnvelope();
			// read the whole response, attachments included, before the transport is released
			responseEnvelope.buildWithAttachments();
			return responseEnvelope;
		} finally {
			serviceClient.cleanupTransport();
			serviceClient.cleanup();
		}
	}
}
