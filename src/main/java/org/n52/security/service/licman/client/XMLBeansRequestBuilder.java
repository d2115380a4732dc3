/*
 * Fills a fresh generated protocol document for each of the three License Manager requests and
 * returns it as a DOM Document, which is the form SOAPClient.executeCall takes for its SOAP body.
 * The builder keeps no per-call state, so its methods may be called in any order and from several
 * threads.
 */
package org.n52.security.service.licman.client;

import org.apache.log4j.Logger;
import org.n52.security.service.licman.Subject;
import org.n52.security.service.licman.protocol.GetLicenseDocument;
import org.n52.security.service.licman.protocol.GetLicenseReferencesDocument;
import org.w3c.dom.Document;

/**
 * Builds the License Manager requests with the generated protocol types.
 */
public class XMLBeansRequestBuilder implements RequestBuilder {

	private static Logger sLogger = Logger.getLogger(XMLBeansRequestBuilder.class);

	/**
	 * Read once when the class loads, so a later change of the log level does not switch these
	 * debug messages on or off.
	 */
	private static boolean sDebug = sLogger.isDebugEnabled();

	public Document createGetLicenseRequest(String pLicenseId) {
		if (sDebug) {
			sLogger.debug("createGetLicenseRequest(" + pLicenseId + ")");
		}
		GetLicenseDocument lDocument = GetLicenseDocument.Factory.newInstance();
		lDocument.addNewGetLicense().setLicenseId(pLicenseId);
		// newDomNode on a whole document gives a Document node, which is why the cast holds.
		return (Document) lDocument.newDomNode();
	}

	public Document createGetLicenseReferenceRequest(String pSAMLSubject) {
		if (sDebug) {
			sLogger.debug("createGetLicenseReferenceRequest(" + pSAMLSubject + ")");
		}
		GetLicenseReferencesDocument lDocument = GetLicenseReferencesDocument.Factory.newInstance();
		lDocument.addNewGetLicenseReferences().setSAMLSubject(pSAMLSubject);
		return (Document) lDocument.newDomNode();
	}

	public Document createGetLicenseReferenceRequest(Subject pSubject, String pResource) {
		if (sDebug) {
			// pSubject is dereferenced again below, so a null subject throws NullPointerException
			// whether or not debug is on.
			sLogger.debug("createGetLicenseReferenceRequest(" + pSubject.getValue() + ", " + pResource + ")");
		}
		GetLicenseReferencesDocument lDocument = GetLicenseReferencesDocument.Factory.newInstance();
		GetLicenseReferencesDocument.GetLicenseReferences lRequest = lDocument.addNewGetLicenseReferences();
		// The subject's value becomes the element text and its attribute id an attribute, so the
		// request carries the same pair that Subject.equals compares.
		GetLicenseReferencesDocument.GetLicenseReferences.Subject lSubject = lRequest.addNewSubject();
		lSubject.setStringValue(pSubject.getValue());
		lSubject.setAttributeId(pSubject.getAttributeId());
		lRequest.setResource(pResource);
		return (Document) lDocument.newDomNode();
	}
}
