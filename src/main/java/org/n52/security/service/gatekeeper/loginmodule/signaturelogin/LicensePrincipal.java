/*
 * Wraps a license assertion document as a JAAS principal whose name is the license ID. The license
 * ID and the license manager URL are read by XPath from AttributeValue children of Attribute
 * elements whose Name holds the matching geodrm URN. Each read first copies the assertion by
 * serializing and re-parsing it, so repeated calls repeat that work.
 */
package org.n52.security.service.gatekeeper.loginmodule.signaturelogin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Principal;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.n52.security.common.xml.DOMSerializer;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class LicensePrincipal implements Principal {
	
	private Document assertion;
	
	public LicensePrincipal(Document assertion) {
		this.assertion = assertion;
	}
	public Document getLicenseAssertion() {
		return assertion;
	}
	
	public String getLicenseID() throws XPathExpressionException {
		return getLicenseID(assertion);
	}
	
	public URL getLicenseManagerURL() throws MalformedURLException, XPathExpressionException {
		return getLicenseManagerURL(assertion);
	}
	
	/**
	 * Principal requires a name, so an XPath failure is printed and answered with an empty string
	 * instead of being thrown.
	 */
	public String getName() {
		try {
			return getLicenseID(assertion);
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private URL getLicenseManagerURL(Document assertionDoc) throws MalformedURLException, XPathExpressionException{
		String managerURLPath = "//Attribute[@Name='urn:opengeospatial:ows4:geodrm:licenseManagerURL']/AttributeValue";
		// An assertion lacking the attribute yields an empty string, which new URL rejects with
		// MalformedURLException.
		return new URL(getValue(managerURLPath, assertionDoc));
	}
	
	private String getLicenseID(Document assertionDoc) throws XPathExpressionException{
		String licensePath = "//Attribute[@Name='urn:opengeospatial:ows4:geodrm:licenseID']/AttributeValue";
		return getValue(licensePath, assertionDoc);
	}
	
	private String getValue(String xPathString, Document assertionDoc) throws XPathExpressionException{
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		XPathExpression xPathExpression = xPath.compile(xPathString);		
		
		// Create new document out of the serialized assertion document
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		Document doc = null;
		// The copy is parsed from the UTF-8 bytes of the serialized assertion. Any failure while
		// building or parsing is only printed, and doc stays null.
		try {
			docBuilder = dbFactory.newDocumentBuilder();
			ByteArrayInputStream stream = new ByteArrayInputStream(DOMSerializer.createNew().serializeToString(assertionDoc).getBytes("UTF-8"));
			doc = docBuilder.parse(stream);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		// Evaluating to a string yields the text of the first matching node in document order, or
		// an empty string when nothing matches.
		return xPathExpression.evaluate(doc);
	}

}
