package org.n52.security.service.licman.client;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlException;
import org.n52.security.service.licman.exception.LicenseManagerInvocationExceptionType;
import org.n52.security.service.licman.protocol.LicenseManagerInvocationExceptionDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Sends a License Manager request over SOAP with Axis 1; the client flow of <code>client-config.wsdd</code>
 * (beside this class) secures it with {@link LicenseManagerClientSecuritySender}.
 */
public class SOAPClient {

	private static Logger sLogger = Logger.getLogger(SOAPClient.class);

	private static boolean sDebug = sLogger.isDebugEnabled();

	private static final String CLIENT_CONFIG = "client-config.wsdd";

	/**
	 * Sends the request document as SOAP body and returns the first element of the response body. A
	 * fault of the service (its LicenseManagerInvocationException detail as
	 * {@link LicenseManagerInvocationExceptionType}) or of the transport is a CommunicationException.
	 */
	public Element executeCall(Document pRequest, String pEndpoint) throws CommunicationException,
			ParserConfigurationException {
		if (sDebug) {
			sLogger.debug("executeCall(" + pEndpoint + ")");
		}
		try {
			InputStream lConfig = SOAPClient.class.getResourceAsStream(CLIENT_CONFIG);
			Call lCall = (Call) new Service(new FileProvider(lConfig)).createCall();
			lCall.setTargetEndpointAddress(new URL(pEndpoint));
			SOAPEnvelope lRequest = new SOAPEnvelope();
			lRequest.addBodyElement(new SOAPBodyElement(pRequest.getDocumentElement()));
			SOAPEnvelope lResponse = lCall.invoke(lRequest);
			if (lResponse == null || lResponse.getBodyElements().isEmpty()) {
				throw new CommunicationException("Empty response from " + pEndpoint);
			}
			return ((SOAPBodyElement) lResponse.getBodyElements().get(0)).getAsDOM();
		} catch (AxisFault e) {
			Element lDetail = e.lookupFaultDetail(LicenseManagerInvocationExceptionDocument.type.getDocumentElementName());
			if (lDetail != null) {
				try {
					LicenseManagerInvocationExceptionType lFault = new LicenseManagerInvocationExceptionType(
							LicenseManagerInvocationExceptionDocument.Factory.parse(lDetail));
					throw new CommunicationException(lFault.getMessage(), lFault);
				} catch (XmlException lParseException) {
					sLogger.warn("Cannot read the fault detail: " + lParseException.getMessage());
				}
			}
			throw new CommunicationException(e.getFaultString(), e);
		} catch (CommunicationException e) {
			throw e;
		} catch (Exception e) {
			throw new CommunicationException(e.getMessage(), e);
		}
	}
}
