package org.n52.security.service.licman;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.Indenter;
import com.sun.xacml.MatchResult;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;
import com.sun.xacml.Target;
import com.sun.xacml.combine.CombiningAlgorithm;
import com.sun.xacml.ctx.Result;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.axis.utils.XMLUtils;
import org.apache.log4j.Logger;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xmlbeans.XmlException;
import org.n52.security.service.licman.exception.LicenseManagerException;
import org.n52.security.service.licman.license.LicenseDocument;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * The class covers a license within the license manager.
 * </p>
 * 
 * <p>
 * Each License has its unique ID which is treated as the primary key within the license manager. It contains
 * information about: validity, participants of the business process and the actual acquired service.
 * </p>
 * 
 */
public class License extends AbstractPolicy {
	private static final Logger sLogger = Logger.getLogger(License.class);
	private static boolean sDebug = sLogger.isDebugEnabled();

	/** A list of policies contained in this license. */
	private List mPolicies = new ArrayList();

	/** The XACML policy. All statements are transformed into this structure. */
	private AbstractPolicy mAbstractPolicy;

	/** Generated policy attributes. */
	private LicenseAttributes mAttributes;

	/** The underlying Xml-model. */
	private LicenseDocument mLicenseDocument;

	/**
	 * Initializes this license. The given XACML policy tree is inspected and all found policies are extracted.
	 * 
	 * @param pAbstractPolicy
	 *            the XACML policy tree representing the statements that will be evaluated.
	 * @param pAttributes
	 *            the internally generated list of attributes that belong to this policy tree.
	 * @param pLicenseDocument
	 *            the underlying Xml-model that is signed and contains all relevant fields. Either the Xml data or the
	 *            AbstractPolicy-tree are used.
	 * @throws LicenseManagerException
	 *             thrown when the policy structure is non-consistent.
	 */
	protected License(AbstractPolicy pAbstractPolicy, LicenseAttributes pAttributes, LicenseDocument pLicenseDocument)
			throws LicenseManagerException {
		if (sDebug) {
			sLogger.debug("License()");
		}

		mAbstractPolicy = pAbstractPolicy;
		mAttributes = pAttributes;
		mLicenseDocument = pLicenseDocument;

		if (null != mAbstractPolicy) {
			this.setPolicies();
		}
	}

	/**
	 * Initializes this license without an XACML policy tree.
	 * 
	 * @param pAttributes
	 *            the internally generated list of attributes that belong to this license.
	 * @param pLicenseDocument
	 *            the underlying Xml-model that is signed and contains all relevant fields.
	 * @throws LicenseManagerException
	 *             thrown when the policy structure is non-consistent.
	 */
	protected License(LicenseAttributes pAttributes, LicenseDocument pLicenseDocument)
			throws LicenseManagerException {
		this(null, pAttributes, pLicenseDocument);
	}

	/**
	 * Returns the unique ID within the license manager. The ID is treated as the primary key, so it should be unique
	 * and should not be used multiple times.
	 * 
	 * @return the unique ID.
	 */
	public String getLicenseId() {
		return mLicenseDocument.getLicense().getID();
	}

	/**
	 * Returns an unique identifier defining the issuer of the license. It reflects the <code>Issuer</code> element and
	 * without the format-property.
	 * 
	 * @return the unique identifier of the issuer.
	 */
	public String getIssuer() {
		return mLicenseDocument.getLicense().getIssuer() == null
				|| mLicenseDocument.getLicense().getIssuer().getStringValue() == null ? null : mLicenseDocument
				.getLicense().getIssuer().getStringValue().trim();
	}

	/**
	 * Returns the format of the unique identifier of the issuer. It reflects the <code>Issuer</code> element and it's
	 * format-property.
	 * 
	 * @return the format of the identifier of the issuer.
	 */
	public String getIssuerFormat() {
		return mLicenseDocument.getLicense().getIssuer() == null
				|| mLicenseDocument.getLicense().getIssuer().getFormat() == null ? null : mLicenseDocument
				.getLicense().getIssuer().getFormat().trim();
	}

	/**
	 * Returns the unique identifier of the subject. It reflects the <code>Subject</code> element and the
	 * <code>NameID</code> sub-element without the format-property.
	 * 
	 * @return the unique identifier of the subject.
	 */
	public String getSubject() {
		return mLicenseDocument.getLicense().getSubject() == null
				|| mLicenseDocument.getLicense().getSubject().getNameID() == null
				|| mLicenseDocument.getLicense().getSubject().getNameID().getStringValue() == null ? null : mLicenseDocument
				.getLicense().getSubject().getNameID().getStringValue().trim();
	}

	/**
	 * Returns the format of the unique identifier of the subject. It reflects the <code>Subject</code> element and the
	 * <code>NameID</code> sub-element with it's format-property.
	 * 
	 * @return the format of the identifier of the subject.
	 */
	public String getSubjectFormat() {
		return mLicenseDocument.getLicense().getSubject() == null
				|| mLicenseDocument.getLicense().getSubject().getNameID() == null
				|| mLicenseDocument.getLicense().getSubject().getNameID().getStringValue() == null
				|| mLicenseDocument.getLicense().getSubject().getNameID().getFormat() == null ? null : mLicenseDocument
				.getLicense().getSubject().getNameID().getFormat().trim();
	}

	/**
	 * Returns the underlying Xml-model.
	 * 
	 * @return the Xml representation of the license instance.
	 */
	public LicenseDocument getLicenseDocument() {
		return mLicenseDocument;
	}

	/**
	 * Returns the internal attributes this license has been generated from.
	 * 
	 * @return the internally stored attributes.
	 */
	public LicenseAttributes getAttributes() {
		return mAttributes;
	}

	/**
	 * Returns the start date representing the service validation frame.
	 * 
	 * @return the start date of the service.
	 */
	public Date getNotBefore() {
		return mAttributes.getNotBefore();
	}

	/**
	 * Returns the end date representing the service validation frame.
	 * 
	 * @return the end date of the service.
	 */
	public Date getNotAfter() {
		return mAttributes.getNotAfter();
	}

	/**
	 * Returns the orderId attribute.
	 * 
	 * @return the order ID.
	 */
	public String getOrderID() {
		return mAttributes.getAttribute(AttributeTypes.ATTRIBUTE_ORDER_ID);
	}

	/**
	 * Returns the product id attribute.
	 * 
	 * @return the product id.
	 */
	public String getProductID() {
		return mAttributes.getAttribute(AttributeTypes.ATTRIBUTE_PRODUCT_ID);
	}

	/**
	 * Returns the underlying abstract policy tree.
	 * 
	 * @return the AbstractPolicy tree.
	 */
	public AbstractPolicy getAbstractPolicy() {
		return mAbstractPolicy;
	}

	/**
	 * Returns a list of all available policies. The list is empty when no policy tree was given.
	 * 
	 * @return the contained policies - a list of PolicyWrapper instances.
	 */
	public List getPolicies() {
		return mPolicies;
	}

	/**
	 * Initializes all policies.
	 * 
	 * @throws LicenseManagerException
	 *             thrown when the policy tree is neither a PolicySet nor a Policy.
	 */
	private void setPolicies() throws LicenseManagerException {
		if (sDebug) {
			sLogger.debug("setPolicies()");
		}
		if (mAbstractPolicy instanceof PolicySet) {
			Target lTarget = mAbstractPolicy.getTarget();
			List lPolicySetChildren = mAbstractPolicy.getChildren();
	
			for (int i = 0; i < lPolicySetChildren.size(); i++) {
				Policy lPolicy = (Policy) lPolicySetChildren.get(i);
				handleSinglePolicy(mAbstractPolicy.getId(), lTarget, lPolicy);
			}
		} else {
			if (mAbstractPolicy instanceof Policy) {
				handleSinglePolicy(null, null, mAbstractPolicy);
			}
			else {
				throw new LicenseManagerException("The type '" + mAbstractPolicy.getClass().getName() + "' is not handled of this implementation currently.");
			}
		}
	}

	/**
	 * Adds a single policy to the underlying policy list.
	 * 
	 * @param pPolicySetId
	 *            the id of the containing abstract polciy.
	 * @param pPolicySetTarget
	 *            the target of the containing abstract polciy.
	 * @param pPolicy
	 *            the underlying single policy.
	 */
	private void handleSinglePolicy(URI pPolicySetId, Target pPolicySetTarget, AbstractPolicy pPolicy) {
		if (sDebug) {
			sLogger.debug("handleSinglePolicy()");
		}
		URI lPolicyId = pPolicy.getId();
		Target lPolicyTarget = pPolicy.getTarget();

		TargetWrapper lTargetWrapper = new TargetWrapperImpl(lPolicyTarget, pPolicySetTarget);
		mPolicies.add(new PolicyWrapper(lPolicyId, pPolicySetId, lTargetWrapper));
	}

	/**
	 * @see com.sun.xacml.AbstractPolicy#encode(OutputStream, Indenter)
	 * @param output
	 *            the stream to write to.
	 * @param pIndenter
	 *            not used; the license document is written as it is.
	 */
	public void encode(OutputStream output, Indenter pIndenter) {
		if (sDebug) {
			sLogger.debug("encode()");
		}
		try {
			PrintStream out = new PrintStream(output);
			String lContent = XMLUtils.DocumentToString((Document) mLicenseDocument.newDomNode());
			if (sDebug) {
				sLogger.debug("encode():" + lContent);
			}
			out.println(lContent);
		} catch (Exception e) {
			sLogger.error("Error while writing license file: " + e.getMessage());
		}
	}

	/**
	 * @see com.sun.xacml.AbstractPolicy#encode(java.io.OutputStream)
	 * @param output
	 *            the stream to write to
	 */
	public void encode(OutputStream output) {
		encode(output, null);
	}

	/** Simple wrapper method. */
	public URI getId() {
		return mAbstractPolicy.getId();
	}

	/** Simple wrapper method. */
	public CombiningAlgorithm getCombiningAlg() {
		return mAbstractPolicy.getCombiningAlg();
	}

	/** Simple wrapper method. */
	public String getDescription() {
		return mAbstractPolicy.getDescription();
	}

	/** Simple wrapper method. */
	public Target getTarget() {
		return mAbstractPolicy.getTarget();
	}

	/** Simple wrapper method. */
	public String getDefaultVersion() {
		return mAbstractPolicy.getDefaultVersion();
	}

	/** Simple wrapper method. */
	public List getChildren() {
		return mAbstractPolicy.getChildren();
	}

	/** Simple wrapper method. */
	public Set getObligations() {
		return mAbstractPolicy.getObligations();
	}

	/** Simple wrapper method. */
	public MatchResult match(EvaluationCtx context) {
		return mAbstractPolicy.match(context);
	}

	/** Simple wrapper method. */
	public Result evaluate(EvaluationCtx context) {
		return mAbstractPolicy.evaluate(context);
	}

	/**
	 * Signs the license document with the certificate and private key of the license manager keystore and replaces
	 * the Xml-model with the signed one.
	 * 
	 * @throws LicenseManagerException
	 *             thrown when signing or re-parsing the signed document fails.
	 */
	protected void sign() throws LicenseManagerException {

		Document lLicenseDocument = (Document) this.getLicenseDocument().newDomNode();

		Element root = lLicenseDocument.getDocumentElement();

		try {
			String BaseURI = "";

			XMLSignature sig = new XMLSignature(lLicenseDocument, BaseURI,
					XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);

			/*
			 * Attach the signature node to the license document.
			 */
			Element lSignature = sig.getElement();
			attachSignatureElement(root, lSignature);

			/*
			 * The signature itself is excluded by an enveloped transform and then the result is canonicalized
			 * without comments.
			 */
			Transforms transforms = new Transforms(lLicenseDocument);
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);

			/*
			 * Add a SHA1-Digest of the whole document.
			 */
			sig.addDocument("", transforms, org.apache.xml.security.utils.Constants.ALGO_ID_DIGEST_SHA1);

			/*
			 * Finally we add the certificate and the public key, which can be used to verify the signature, to the
			 * <KeyInfo/> element and sign the stuff.
			 */
			X509Certificate cert = LicenseManagerKeystore.getCert();
			sig.addKeyInfo(cert);
			sig.addKeyInfo(cert.getPublicKey());
			sig.sign(LicenseManagerKeystore.getPrivateKey());

		} catch (XMLSecurityException e) {
			sLogger.error(e.getMessage(), e);
			throw new LicenseManagerException("Error while signing license document: " + e.getMsgID() + " - "
					+ e.getMessage());
		}

		// replace the xml model instance with the signed one...
		try {
			mLicenseDocument = LicenseDocument.Factory.parse(lLicenseDocument);
		} catch (XmlException e) {
			sLogger.error(e.getMessage(), e);
			throw new LicenseManagerException("Error while signing license document: " + e.getMessage());
		}
	}

	/**
	 * Attaches the generated signature to the document.
	 * 
	 * @param pRoot
	 *            the root element.
	 * @param pSignature
	 *            the generated signature.
	 */
	private void attachSignatureElement(Element pRoot, Element pSignature) {
		if (sDebug) {
			sLogger.debug("attachSignatureElement()");
		}

		NodeList lSignatures = pRoot.getElementsByTagNameNS(org.apache.xml.security.utils.Constants.SignatureSpecNS,
				org.apache.xml.security.utils.Constants._TAG_SIGNATURE);

		// remove an existing signature if present
		while (lSignatures.getLength() > 0) {
			Node lNode = lSignatures.item(0);
			pRoot.removeChild(lNode);
		}

		pRoot.insertBefore(pSignature, getNeighbourNode(pRoot));
	}

	/**
	 * Returns the first node of the set [Statement, Conditions, Subject].
	 * 
	 * @param pRoot
	 *            the root element.
	 * @return the the first node of the set.
	 */
	private Node getNeighbourNode(Element pRoot) {
		NodeList lList = pRoot.getChildNodes();

		int lChilds = lList.getLength();
		String lNodeName;
		Node lReturnNode = null;

		for (int i = lChilds - 1; i >= 0; i--) {
			Node lNode = lList.item(i);
			if (lNode.getNodeType() == Node.ELEMENT_NODE) {
				lNodeName = lNode.getLocalName();
				if (lNodeName.equals("Statement") || lNodeName.equals("Conditions") || lNodeName.equals("Subject")) {
					lReturnNode = lNode;
				}
			}
		}

		return lReturnNode;
	}
}
