package org.n52.security.service.licman;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;

import java.util.Date;

import javax.xml.transform.TransformerException;

import org.apache.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlException;
import org.n52.security.common.xml.XMLPrefixRemover;
import org.n52.security.service.licman.exception.LicenseManagerException;
import org.n52.security.service.licman.license.LicenseDocument;
import org.n52.security.service.licman.license.LicenseType;
import org.n52.security.service.licman.util.ConfigProperties;
import org.n52.security.service.pdp.xacml.DefaultPDPStaticEnvironmentConfigurer;
import org.saml.assertion.AttributeStatementType;
import org.saml.assertion.NameIDType;
import org.saml.assertion.StatementAbstractType;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * This license factory builds up a License instance from a LicenseType-Xml model.
 * </p>
 * 
 */
public class LicenseFactory {
	// ~ Static Members
	// ================================================================

	/** The logger used for debugging and exception handling. */
	private static final Logger sLogger = Logger.getLogger(LicenseFactory.class);

	/** Defines whether the information level is set to debug or not. */
	private static boolean sDebug = sLogger.isDebugEnabled();

	/** The instance of this singleton class. */
	static LicenseFactory sInstance = null;

	private LicenseFactory() {
		if (!Init.isInitialized()) {
			Init.init();
		}
	}

	/** @return the instance representing this singleton class. */
	public static synchronized LicenseFactory getInstance() {
		if (sInstance == null) {
			sInstance = new LicenseFactory();
			new DefaultPDPStaticEnvironmentConfigurer().initEnvironment();
		}
		return sInstance;
	}

	/** @see LicenseFactory#create(Document,boolean,boolean)  */
	public License create(Document pLicenseDoc) throws LicenseManagerException {
		return create(pLicenseDoc, false /* sign license */, false /* handle policies */);
	}

	/**
	 * Possibly handles policies and creates a license for the given Xml document.
	 * 
	 * @param pLicenseDoc
	 *            the Xml document the license instance is built from
	 * @param pSignLicense
	 *            whether the license is signed.
	 * @param pHandlePolicies
	 *            whether the policies of the first statement are transformed into an XACML policy tree.
	 * @return the built up instance representing the license.
	 * @throws LicenseManagerException
	 *             when internal workflow errors occur.
	 */
	public License create(Document pLicenseDoc, boolean pSignLicense, boolean pHandlePolicies)
			throws LicenseManagerException {
		LicenseType lLicenseType;

		try {
			lLicenseType = LicenseDocument.Factory.parse(pLicenseDoc).getLicense();

			return create(lLicenseType, pSignLicense, pHandlePolicies);
		} catch (XmlException e) {
			sLogger.error(e.getMessage(), e);
			throw new LicenseManagerException(e);
		}
	}

	/** @see LicenseFactory#create(LicenseType,boolean,boolean)  */
	public License create(LicenseType pLicenseType) throws LicenseManagerException {
		return create(pLicenseType, false /* sign */, false /* handle policies */);
	}

	/**
	 * Possibly handles policies and creates a license for the given Xml type.
	 * 
	 * @param pLicenseType
	 *            the Xml type the license instance is built from
	 * @param pSignLicense
	 *            whether the license is signed.
	 * @param pHandlePolicies
	 *            whether the policies of the first statement are transformed into an XACML policy tree.
	 * @return the built up instance representing the license.
	 * @throws LicenseManagerException
	 *             when internal workflow errors occur.
	 */
	public License create(LicenseType pLicenseType, boolean pSignLicense, boolean pHandlePolicies)
			throws LicenseManagerException {
		if (sDebug) {
			sLogger.debug("create()");
		}

		// only the first statement is taken into account
		StatementAbstractType lStatementAbstractType = pLicenseType.getStatementArray(0);
		AbstractPolicy lAbstractPolicy = pHandlePolicies ? getAbstractPolicy(lStatementAbstractType)
				: null /* null == no policies are handled */;
		LicenseAttributes lLicenseAttributes = createLicenseAttributes(pLicenseType);

		LicenseDocument lLicenseDocument = null;
		try {
			Element lLicenseNode = (Element) pLicenseType.getDomNode();

			lLicenseDocument = LicenseDocument.Factory.parse(lLicenseNode);
		} catch (XmlException e) {
			sLogger.error(e.getMessage(), e);
			throw new LicenseManagerException("Error while handling License-XML: " + e.getMessage());
		}

		// the license manager is always set as the issuer
		NameIDType lIssuer = null; 
		if (null==lLicenseDocument.getLicense().getIssuer()) {
			lIssuer = lLicenseDocument.getLicense().addNewIssuer();
		}
		else {
			lIssuer = lLicenseDocument.getLicense().getIssuer(); 
		}
		lIssuer.setFormat(ConfigProperties.getLicenseManagerURI());
		lIssuer.setStringValue(ConfigProperties.getLicenseManagerName());

		License lLicense = new License(lAbstractPolicy, lLicenseAttributes, lLicenseDocument);

		if (pSignLicense) {
			lLicense.sign();
		}

		return lLicense;
	}

	/**
	 * Generates the attributes belonging to this license.
	 * 
	 * @param pLicenseType
	 *            the Xml model from which attributes get generated.
	 * @return the internal stored attributes.
	 */
	private LicenseAttributes createLicenseAttributes(LicenseType pLicenseType) {
		if (sDebug) {
			sLogger.debug("createLicenseAttributes()");
		}

		Date lNotBefore = (pLicenseType.getConditions() != null && pLicenseType.getConditions().isSetNotBefore()) ? pLicenseType
				.getConditions().getNotBefore().getTime()
				: null;
		Date lNotAfter = (pLicenseType.getConditions() != null && pLicenseType.getConditions()
				.isSetNotOnOrAfter()) ? pLicenseType.getConditions().getNotOnOrAfter().getTime() : null;

		AttributeStatementType[] lAttributes = pLicenseType.getAttributeStatementArray();

		return new LicenseAttributes(lAttributes, lNotBefore, lNotAfter);
	}

	/**
	 * Reads out the XACML statement and generates the appropriate policy from that.
	 * 
	 * @param pStatementAbstractType
	 *            the Xml-model which holds the policies
	 * @return the policy structure.
	 * @throws LicenseManagerException
	 *             thrown when internal errors occur.
	 */
	private AbstractPolicy getAbstractPolicy(StatementAbstractType pStatementAbstractType)
			throws LicenseManagerException {
		if (sDebug) {
			sLogger.debug("getAbstractPolicy()");
		}

		try {
			// retrieve abstract Policy
			XmlCursor lCursor = pStatementAbstractType.newCursor();
			lCursor.toChild(0);
			Element lAbstractPolicyNode = (Element) lCursor.getDomNode();
			lCursor.dispose();

			// remove prefixes of the policy elements.
			Element transformedPolicyNode = transformNode(lAbstractPolicyNode);

			// -> com.sun.xacml.AbstractPolicy
			if (transformedPolicyNode.getNodeName().equals("PolicySet")) {
				return PolicySet.getInstance(transformedPolicyNode);
			} else {
				return Policy.getInstance(transformedPolicyNode);
			}

		} catch (Exception e) {
			sLogger.error(e.getMessage(), e);
			throw new LicenseManagerException(
					"Could not generate AbstractPolicy-Element from given content: " + e.getMessage());
		}
	}

	/**
	 * Removes the prefixes within the given XACML Xml element.
	 * 
	 * @param pPolicySetNode
	 *            the Xml element whose fields may be prefixed.
	 * @return the element without prefixes.
	 * @throws TransformerException
	 *             when internal workflow errors occur.
	 */
	private Element transformNode(Element pPolicySetNode) throws TransformerException {
		if (sDebug) {
			sLogger.debug("transformNode()");
		}
		XMLPrefixRemover lReplacer = new XMLPrefixRemover();
		return lReplacer.removePrefixes(pPolicySetNode);
	}
}
