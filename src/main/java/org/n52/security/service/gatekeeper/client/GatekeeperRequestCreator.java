/*
 * Builds the SOAP 1.2 request that GatekeeperConnector sends to the gatekeeper. buildGKRequest
 * picks a body parser by binding: a Get/KVP query string becomes a RequestProperty element with
 * name/value property children, and anything else is parsed as an XML document.
 * createRequestEnvelope wraps that element in a default envelope. buildHeader then adds a
 * WS-Security element holding the authentication ticket, an OriginalBinding element and the
 * license ticket. An XML request that fails to parse raises a SOAPException; conversion errors
 * are printed rather than thrown, so a part that fails is simply absent from the request.
 */
package org.n52.security.service.gatekeeper.client;

import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.util.XMLUtils;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class GatekeeperRequestCreator {
	private GatekeeperRequestCreator() {
	}
	
	/**
	 * Builds the SOAP request for the gatekeeper from the OWS request and the
	 * SAML tickets.
	 * 
	 * @throws SOAPException 
	 */
	
	static SOAPEnvelope buildGKRequest(Node authnSamlNode, Node licenseSamlNode,
			String owsRequest, String originalBinding) throws SOAPException {
		OMElement requestElement;
		// The comparison ignores case; every other binding string, not only Post/XML, is parsed as
		// XML.
		if (originalBinding.equalsIgnoreCase("Get/KVP")) {
			requestElement = GatekeeperRequestCreator.parseRequestToOMElementGet(owsRequest);
		} else {
			requestElement = GatekeeperRequestCreator.parseRequestToOMElementPost(owsRequest);
		}

		SOAPEnvelope requestEnvelope = createRequestEnvelope(requestElement);

		// When parsing returned null, createRequestEnvelope leaves the body empty, so the request
		// carries only the header.
		GatekeeperRequestCreator.buildHeader(requestEnvelope, authnSamlNode, licenseSamlNode, originalBinding);

		return requestEnvelope;
	}

	/**
	 * Converts the key-value pairs of a query string into a RequestProperty
	 * element.
	 * 
	 * @param owsRequest
	 *            query string containing the request parameters.
	 * @return element with one property child per parameter.
	 */
	static OMElement parseRequestToOMElementGet(String owsRequest) {
		// Each pair from the payload iterator becomes one property child, in iteration order. The
		// key's toString is the name attribute and the value is the text: a pair SERVICE=WMS
		// yields <property name="SERVICE">WMS</property>.
		QueryStringPayload owsRequestStringPayload = new QueryStringPayload(owsRequest);

		Iterator payloadIterator = owsRequestStringPayload.iterator();

		OMFactory fac = OMAbstractFactory.getOMFactory();
		OMNamespace xsiNs = fac.createOMNamespace("http://www.w3.org/2001/XMLSchema-instance", "xsi");

		// An empty prefix makes the gatekeeper namespace the default namespace of RequestProperty.
		OMNamespace gkNs = fac.createOMNamespace("http://gatekeeper.service.security.n52.org", "");

		OMElement propertyElement = fac.createOMElement("RequestProperty", gkNs);
		propertyElement.declareNamespace(xsiNs);

		propertyElement.addAttribute("schemaLocation",
				"http://www.ifgi.de/kvp2xml http://schemas.example:8083/OWS-5/KVP2XML.xsd", xsiNs);

		OMElement tempElement = null;
		while (payloadIterator.hasNext()) {
			Map.Entry keyValuePair = (Map.Entry) payloadIterator.next();
			String parameter = keyValuePair.getKey().toString();
			String value = (String) keyValuePair.getValue();

			tempElement = fac.createOMElement("property", null);

			OMAttribute attr = fac.createOMAttribute("name", null, parameter);
			// Clearing the namespace keeps name an unqualified attribute.
			attr.setOMNamespace(null);
			tempElement.addAttribute(attr);
			tempElement.setText(value);
			propertyElement.addChild(tempElement);
		}
		return propertyElement;
	}

	/**
	 * Parses an XML request string into an OM element.
	 * 
	 * @param owsRequest
	 *            XML request.
	 * @return root element of the request, or null if its conversion to OM failed.
	 * @throws SOAPException if the request is not well-formed XML.
	 */
	static OMElement parseRequestToOMElementPost(String owsRequest) throws SOAPException {		
		// Namespace awareness keeps prefixes and URIs intact for the conversion to OM below.
		// External entities, external DTD loading and XInclude are turned off so that parsing
		// reads only the given string. If the parser rejects a feature, the error is printed and
		// the remaining settings still apply.
		DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
		//set namespace aware parsing
		documentFactory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		try {
			documentFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		documentFactory.setXIncludeAware(false);
		documentFactory.setExpandEntityReferences(false);
		
		// Use document builder factory
		DocumentBuilder documentBuilder;
		try {
			documentBuilder = documentFactory.newDocumentBuilder();
		} catch (Exception e) {
			documentBuilder = null;
			e.printStackTrace();
		}
		
		Document bodyDocument = null;
		try {
			//parse the XML in String format into DOM Document format
			bodyDocument = documentBuilder.parse(new InputSource(new StringReader(owsRequest)));			
		} catch (SAXException e1) {
			throw new SOAPException("Parsing the request failed: " + e1.getMessage(), e1);
		} catch (IOException e1) {
			throw new SOAPException("Parsing the request failed: " + e1.getMessage(), e1);
		}

		OMElement requestElement = null;
		try {
			requestElement = XMLUtils.toOM(bodyDocument.getDocumentElement());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return requestElement;
	}

	/**
	 * Make SOAP envelope.
	 * 
	 * @param requestElement
	 *            - body content, may be null */
	static SOAPEnvelope createRequestEnvelope(OMElement requestElement) {
		SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
		// getDefaultEnvelope creates the envelope with an empty header and body, and buildHeader
		// relies on that header when it checks for one.
		SOAPEnvelope requestEnvelope = soapFac.getDefaultEnvelope();
		if (requestElement != null) {
			try {
				requestEnvelope.getBody().addChild(requestElement);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return requestEnvelope;
	}

	static void buildHeader(SOAPEnvelope requestEnvelope, Node authnSamlNode, Node licenseSamlNode,
			String originalBinding) {
		// Without a header nothing is added, so the tickets and the binding are left out.
		if (requestEnvelope.getHeader() != null) {
			OMFactory OMFac = OMAbstractFactory.getOMFactory();
			OMNamespace wsseNs = OMFac
					.createOMNamespace(
							"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "wsse");
			
			// Security must be the first header child. The authentication ticket is later added to
			// getFirstElement, which is this element only because it is added before
			// OriginalBinding.
			OMElement securityElem = OMFac.createOMElement("Security", wsseNs);
			
			//create security element
			requestEnvelope.getHeader().addChild(securityElem);
			
			//create element for original binding
	        OMElement bindingElement = OMFac.createOMElement("OriginalBinding", null);
	        bindingElement.setText(originalBinding);
	        requestEnvelope.getHeader().addChild(bindingElement);
	        
			// XMLUtils.toOM converts the DOM node, and the cast requires the ticket to be an
			// element. A failed conversion is only printed.
			if (authnSamlNode != null) {
				OMElement authnSamlElement = null;
				try {
					//convert dom node to om element
					authnSamlElement = XMLUtils.toOM((Element) authnSamlNode);
				} catch (Exception e) {
					e.printStackTrace();
				}
				//addChild : add this authentication saml node into Security header of SOAP envelope
				requestEnvelope.getHeader().getFirstElement().addChild(authnSamlElement);
			}
			// Unlike the authentication ticket, the license ticket becomes a direct header child
			// after OriginalBinding, outside Security.
			if (licenseSamlNode != null) {
				OMElement licenseSamlElement = null;
				try {
					//convert dom node to om element
					licenseSamlElement = XMLUtils.toOM((Element) licenseSamlNode);
				} catch (Exception e) {
					e.printStackTrace();
				}				
				//addChild : add this license token node into SOAP envelope
				requestEnvelope.getHeader().addChild(licenseSamlElement);
			}
		}
	}
}
