/*
 * Authenticates a subject by checking the WS-Security signature on the SOAP envelope held in its
 * first public credential, then derives principals from the assertion content of that envelope.
 * The JAAS calls initialize, login, then commit or abort, and later logout, share the principals
 * set. Login only collects a LicensePrincipal for a license assertion and a UsernameIDPrincipal
 * for the subject name. Commit adds these to the subject, and logout removes the same ones.
 */
package org.n52.security.service.gatekeeper.loginmodule.signaturelogin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.apache.ws.security.WSConstants;
import org.apache.ws.security.WSSecurityEngine;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.util.WSSecurityUtil;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SignatureLoginModule implements LoginModule {
	
	private Subject subject;
	private Map options;
	private Logger sLogger = Logger.getLogger(SignatureLoginModule.class.getName());
	private HashSet principals;
	private CallbackHandler callbackHandler;
	/**
	 * Results of processing the security header; login requires at least one signature result
	 * among them.
	 */
	private Vector verifiedResults;
	
	
	
	/**
	 * Drops all state so a discarded attempt keeps no reference to the subject. Login only fills
	 * the local set, so nothing has to be removed from the subject here.
	 */
	public boolean abort() throws LoginException {
		subject = null;
	    options = null;
	    principals = null;
	    callbackHandler = null;
	    verifiedResults = null;
	      return true;		
	}

	public boolean commit() throws LoginException {
		subject.getPrincipals().addAll(this.principals);
	    return true;
	}

	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.options = options;
		// Principals collected by login wait here until commit copies them into the subject.
		this.principals = new HashSet();
		
	}

	public boolean login() throws LoginException {
		WSSecurityEngine secEngine = WSSecurityEngine.getInstance();
		// The option is read as a URL, so a file location needs a file: prefix. A missing option
		// throws NullPointerException at toString.
		String cryptoPropertiesPath = this.options.get("cryptoPropertiesPath").toString();
		Properties secprops = new java.util.Properties();
		InputStream in = null;
		try {
			in = (new URL(cryptoPropertiesPath)).openStream();
			try{
				secprops.load(in);
			}
			finally {
				// Close errors are ignored because the properties are either already loaded or a
				// load exception is already propagating.
				try {in.close();} catch (IOException ex)	{}
			}
		}
		catch (MalformedURLException e1) {
			sLogger.warn("Verification failed. Could not load Properties.", e1);
			throw new LoginException("Verification failed. Could not load Properties.");
		} catch (IOException e1) {
			sLogger.warn("Verification failed. Could not load Properties.", e1);
			throw new LoginException("Verification failed. Could not load Properties.");
		}
		// The provider class named in the properties builds the Crypto that the engine uses to
		// verify signatures.
		Crypto crypto = CryptoFactory.getInstance(secprops.getProperty("org.apache.ws.security.crypto.provider"),secprops);
		// Only the first public credential is used. It must be a SOAPCredential, or the cast
		// throws ClassCastException; an empty credential set throws NoSuchElementException.
		SOAPCredential soapCredential = (SOAPCredential) this.subject.getPublicCredentials().iterator().next();
		Document envelopeDoc = soapCredential.getEnvelope();
		try {
			// Processing verifies the header with crypto. A null result, or one without a SIGN
			// action, means the envelope carried no signature.
			verifiedResults = secEngine.processSecurityHeader(envelopeDoc, "", this.callbackHandler, crypto);
			if (verifiedResults == null || WSSecurityUtil.fetchActionResult(verifiedResults, WSConstants.SIGN) == null)
			{
				throw new LoginException("Request omits security information.");
			}
		} catch (Exception e) {
			// This catch also receives the missing-signature LoginException thrown above, so
			// callers always see the message Verification failed.
			sLogger.warn("Verification failed.");
			throw new LoginException("Verification failed.");
		}
		try {
			// try to get license information
			String licenseID = getLicenseID(envelopeDoc);
			// XPath returns an empty string when the attribute is absent, so a request without a
			// license simply gets no LicensePrincipal.
			if (!licenseID.equalsIgnoreCase("") && licenseID != null){
				Document assertion = getLicenseAssertion(envelopeDoc);
				LicensePrincipal licensePrincipal = new LicensePrincipal(assertion);
				principals.add(licensePrincipal);
			}
			
			// The name is the text of the first Subject/NameIdentifier anywhere in the envelope;
			// for example, a NameIdentifier of user1 gives a UsernameIDPrincipal named user1.
			String subjectName = getSubjectName(envelopeDoc);
			if (!subjectName.equalsIgnoreCase("") && subjectName != null){
				UsernameIDPrincipal usernameIdPrincipal = new UsernameIDPrincipal(subjectName);
				principals.add(usernameIdPrincipal);
			}
		} catch (Exception e) {
			// Runtime exceptions wrapped by getValue also land here and become a LoginException
			// carrying their message.
			e.printStackTrace();
			throw new LoginException(e.getLocalizedMessage());
		}
		return true;
	}

	private Document getLicenseAssertion(Document envelopeDoc) throws ParserConfigurationException {
		DocumentBuilderFactory factory =
			DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document assertion = builder.newDocument();
		
		// The walk starts at the security header and visits each following sibling under the same
		// parent.
		Node licenseReference = WSSecurityUtil.getSecurityHeader(envelopeDoc, "",
				WSSecurityUtil.getSOAPConstants(envelopeDoc.getDocumentElement()));
		while (licenseReference.getNextSibling() != null){
			// Only the first sibling whose local name is Assertion is imported, because once the
			// new document has a root element the getDocumentElement check stays false. If none is
			// found, the returned document is empty and LicensePrincipal lookups on it find
			// nothing.
			if ("Assertion".equals(licenseReference.getNextSibling().getLocalName()) && assertion.getDocumentElement() == null) {
				Element liceref = (Element) licenseReference.getNextSibling();
				Node importedNode = assertion.importNode(liceref, true);
				assertion.appendChild(importedNode);
			}
			licenseReference = licenseReference.getNextSibling();
			
		}
		return assertion;
	}

	public boolean logout() throws LoginException {
		// Removes exactly the principals this module added at commit.
		this.subject.getPrincipals().removeAll(this.principals);
	    return true;
	}
	
	private String getLicenseID(Document soapDoc) throws XPathExpressionException, LoginException{
		String licensePath = "//Attribute[@Name='urn:opengeospatial:ows4:geodrm:licenseID']/AttributeValue";
		return getValue(licensePath, soapDoc);
	}
	
	private String getSubjectName(Document soapDoc) throws XPathExpressionException, LoginException{
		String subjectPath = "//Subject/NameIdentifier";
		return getValue(subjectPath, soapDoc);
	}
	
	/**
	 * The envelope is serialized with indentation and parsed again by a factory at its default
	 * settings, and the XPath runs on that copy. The text of the first match is returned, or an
	 * empty string when nothing matches. Checked failures are logged and rethrown unchecked, and
	 * login converts them into a LoginException.
	 */
	private String getValue(String xPathString, Document soapDoc) throws XPathExpressionException, LoginException{
		XPathFactory xPathFactory = XPathFactory.newInstance();
		XPath xPath = xPathFactory.newXPath();
		XPathExpression xPathExpression = xPath.compile(xPathString);		
		
		// Create new document out of the serialized SOAP document
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		Document doc = null;
		try {
			docBuilder = dbFactory.newDocumentBuilder();
			Transformer sTrans = TransformerFactory.newInstance().newTransformer();
			sTrans.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter stringWriter = new StringWriter();
			sTrans.transform(new DOMSource(soapDoc), new StreamResult(stringWriter));
			ByteArrayInputStream stream = new ByteArrayInputStream(stringWriter.toString().getBytes("UTF-8"));
			doc = docBuilder.parse(stream);
		} catch (ParserConfigurationException e) {
			sLogger.error("Error while getting License/Subject", e);
		    throw new RuntimeException(e);
		} catch (SAXException e) {
			sLogger.error("Error while getting License/Subject", e);
			throw new RuntimeException(e);
		} catch (IOException e) {
			sLogger.error("Error while getting License/Subject", e);
			throw new RuntimeException(e);
		} catch (TransformerException e) {
			sLogger.error("Error while getting License/Subject", e);
			throw new RuntimeException(e);
		}
		return xPathExpression.evaluate(doc);
	}
	
	
	
}
