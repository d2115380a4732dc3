/*
 * Answers the License Manager requests getLicense and getLicenseReferences. Each DOM request is
 * parsed with XmlBeans and all stored licenses are read through PolicyAdminServiceImpl. The
 * response document is then built and returned as a DOM node. Parse errors, unknown ids and store
 * failures all go through fault, which logs the message and puts it with an error code into the
 * thrown fault.
 */
package org.n52.security.service.licman;

import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.n52.security.service.licman.exception.LicenseManagerInvocationExceptionType;
import org.n52.security.service.licman.impl.PolicyAdminServiceImpl;
import org.n52.security.service.licman.license.LicenseReferenceType;
import org.n52.security.service.licman.license.LicenseType;
import org.n52.security.service.licman.protocol.GetLicenseDocument;
import org.n52.security.service.licman.protocol.GetLicenseReferencesDocument;
import org.n52.security.service.licman.protocol.GetLicenseReferencesResponseDocument;
import org.n52.security.service.licman.protocol.GetLicenseResponseDocument;
import org.n52.security.service.licman.protocol.LicenseManagerInvocationExceptionDocument;
import org.n52.security.service.licman.util.ConfigProperties;
import org.saml.assertion.AttributeStatementType;
import org.saml.assertion.AttributeType;
import org.saml.assertion.NameIDType;
import org.w3c.dom.Document;

/**
 * The License Manager service (Axis 1, message style): answers <code>GetLicense</code> and
 * <code>GetLicenseReferences</code> from the store of {@link PolicyAdminServiceImpl}; errors are
 * {@link LicenseManagerInvocationExceptionType} faults.
 */
public class LicenseManagerService {

	/** The requested license is not stored. */
	public static final int ERROR_UNKNOWN_LICENSE = 1;

	/** The request is not a valid protocol request. */
	public static final int ERROR_INVALID_REQUEST = 2;

	/** The license store cannot be read. */
	public static final int ERROR_STORE = 3;

	private static final Logger sLogger = Logger.getLogger(LicenseManagerService.class);

	/**
	 * The debug level is read once when the class loads, so a later log-level change does not
	 * switch these debug lines on or off.
	 */
	private static final boolean sDebug = sLogger.isDebugEnabled();

	/** Created per request (request scope), so licenses added meanwhile are seen. */
	private PolicyAdminServiceImpl mAdminService = new PolicyAdminServiceImpl();

	/**
	 * Answers the license with the requested id.
	 */
	public Document getLicense(Document pRequest) throws LicenseManagerInvocationExceptionType {
		if (sDebug) {
			sLogger.debug("getLicense()");
		}
		String lLicenseId;
		try {
			lLicenseId = GetLicenseDocument.Factory.parse(pRequest).getGetLicense().getLicenseId();
		} catch (XmlException e) {
			throw fault("Invalid GetLicense request: " + e.getMessage(), ERROR_INVALID_REQUEST);
		}
		License[] lLicenses = findLicenses(lLicenseId);
		// an empty id matches every license in the index
		if (lLicenseId == null || lLicenseId.length() == 0 || lLicenses.length != 1) {
			// Exactly one match is needed: with zero matches, or more than one as with an empty
			// id, the id counts as unknown. For example 'L1' stored once passes, while '' with
			// three licenses stored fails with code 1.
			throw fault("Unknown license id '" + lLicenseId + "'", ERROR_UNKNOWN_LICENSE);
		}
		GetLicenseResponseDocument lResponse = GetLicenseResponseDocument.Factory.newInstance();
		lResponse.addNewGetLicenseResponse().setLicense(lLicenses[0].getLicenseDocument().getLicense());
		return (Document) lResponse.newDomNode();
	}

	/**
	 * Answers a license reference for each stored license whose policy targets hold the requested
	 * subject and resource, or, for a request with a SAML subject, whose Subject/NameID is that subject.
	 */
	public Document getLicenseReferences(Document pRequest) throws LicenseManagerInvocationExceptionType {
		if (sDebug) {
			sLogger.debug("getLicenseReferences()");
		}
		GetLicenseReferencesDocument.GetLicenseReferences lRequest;
		try {
			lRequest = GetLicenseReferencesDocument.Factory.parse(pRequest).getGetLicenseReferences();
		} catch (XmlException e) {
			throw fault("Invalid GetLicenseReferences request: " + e.getMessage(), ERROR_INVALID_REQUEST);
		}
		// A SAMLSubject alone, or both Subject and Resource, must be present; Subject without
		// Resource fails. When SAMLSubject is set, it decides the match below and Subject and
		// Resource are ignored.
		if (!lRequest.isSetSAMLSubject() && !(lRequest.isSetSubject() && lRequest.isSetResource())) {
			throw fault("GetLicenseReferences needs a SAMLSubject or a Subject and a Resource", ERROR_INVALID_REQUEST);
		}
		// The empty id fetches every license, and the filtering is done here in memory.
		License[] lLicenses = findLicenses("");
		GetLicenseReferencesResponseDocument lResponse = GetLicenseReferencesResponseDocument.Factory.newInstance();
		GetLicenseReferencesResponseDocument.GetLicenseReferencesResponse lReferences = lResponse
				.addNewGetLicenseReferencesResponse();
		for (int i = 0; i < lLicenses.length; i++) {
			boolean tMatches;
			if (lRequest.isSetSAMLSubject()) {
				// Only the request value is trimmed; the license's stored subject must equal it as
				// it stands, case included.
				tMatches = lRequest.getSAMLSubject().trim().equals(lLicenses[i].getSubject());
			} else {
				tMatches = targetsHold(lLicenses[i], new Subject(lRequest.getSubject().getStringValue().trim(), lRequest
						.getSubject().getAttributeId()), lRequest.getResource().trim());
			}
			// Matches add references in the order find returned them; no match gives an empty
			// response, not a fault.
			if (tMatches) {
				fillReference(lReferences.addNewLicenseReference(), lLicenses[i].getLicenseDocument().getLicense());
			}
		}
		return (Document) lResponse.newDomNode();
	}

	private License[] findLicenses(String pLicenseId) throws LicenseManagerInvocationExceptionType {
		try {
			// Empty product and order ids and null dates leave those criteria open, so only the
			// license id filters.
			return mAdminService.find(new LicenseFilterCriterion(pLicenseId, "", "", null, null));
		} catch (NamingException e) {
			sLogger.error(e.getMessage(), e);
			throw fault("Cannot read the license store: " + e.getMessage(), ERROR_STORE);
		}
	}

	/** Whether one policy of the license has both the subject and the resource in its target. */
	private boolean targetsHold(License pLicense, Subject pSubject, String pResource) {
		List lPolicies = pLicense.getPolicies();
		for (Iterator lIterator = lPolicies.iterator(); lIterator.hasNext();) {
			TargetWrapper tTarget = ((PolicyWrapper) lIterator.next()).getTarget();
			// Subject and resource must be in the same policy's target; a subject in one policy
			// and the resource in another does not match.
			if (tTarget.getSubjects().getTargets().contains(pSubject)
					&& tTarget.getResources().getTargets().contains(pResource)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A license reference (SAML 2.0 assertion shape): issuer, the license's subject and conditions, and
	 * the attributes licenseID and licenseManagerURL.
	 */
	private void fillReference(LicenseReferenceType pReference, LicenseType pLicense) {
		NameIDType lIssuer = pReference.addNewIssuer();
		lIssuer.setFormat(ConfigProperties.getLicenseManagerURI());
		lIssuer.setStringValue(ConfigProperties.getLicenseManagerName());
		// Subject and conditions are copied only when the license has them, so a reference may
		// lack either.
		if (pLicense.getSubject() != null) {
			pReference.setSubject(pLicense.getSubject());
		}
		if (pLicense.isSetConditions()) {
			pReference.setConditions(pLicense.getConditions());
		}
		AttributeStatementType lStatement = pReference.addNewAttributeStatement();
		// Attribute names are the configured prefix plus a fixed suffix; with prefix 'p:' they
		// become 'p:licenseID' and 'p:licenseManagerURL'.
		String lPrefix = ConfigProperties.getSamlAssertionAttributePrefix();
		addAttribute(lStatement, lPrefix + "licenseID", pLicense.getID());
		addAttribute(lStatement, lPrefix + "licenseManagerURL", ConfigProperties.getLicenseManagerURI());
	}

	private void addAttribute(AttributeStatementType pStatement, String pName, String pValue) {
		AttributeType lAttribute = pStatement.addNewAttribute();
		lAttribute.setName(pName);
		XmlObject lValue = lAttribute.addNewAttributeValue();
		// addNewAttributeValue returns a plain XmlObject with no typed setter, so the text is set
		// through a cursor, which is then disposed.
		XmlCursor lCursor = lValue.newCursor();
		lCursor.setTextValue(pValue);
		lCursor.dispose();
	}

	/**
	 * The fault is returned, not thrown, so callers write throw fault(...); every fault is logged
	 * as a warning here.
	 */
	private LicenseManagerInvocationExceptionType fault(String pMessage, int pErrorcode) {
		sLogger.warn(pMessage);
		LicenseManagerInvocationExceptionDocument lDocument = LicenseManagerInvocationExceptionDocument.Factory
				.newInstance();
		org.n52.security.service.licman.protocol.LicenseManagerInvocationExceptionType lType = lDocument
				.addNewLicenseManagerInvocationException();
		lType.setMessage(pMessage);
		lType.setErrorcode(pErrorcode);
		// The message goes into the SOAP fault string and, together with the code, into the detail
		// element.
		LicenseManagerInvocationExceptionType lFault = new LicenseManagerInvocationExceptionType(lDocument);
		lFault.setFaultString(pMessage);
		lFault.addFaultDetail(((Document) lDocument.newDomNode()).getDocumentElement());
		return lFault;
	}
}
