package org.n52.security.service.licman;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.apache.xmlbeans.XmlCursor;
import org.saml.assertion.AttributeStatementType;
import org.saml.assertion.AttributeType;

/**
 * <p>
 * Encapsulates all attributes within the given license. Those attributes are pulled out from the attribute
 * statements of the license.
 * </p>
 * <p>
 * All attributes found are wrapped within instances of the type <code>Attribute</code>.
 * </p>
 * 
 */
public class LicenseAttributes implements AttributeTypes, java.io.Serializable {
	// ~ Static Members
	// ================================================================

	/** The logger used for debugging and exception handling. */
	private static Logger sLogger = Logger.getLogger(LicenseAttributes.class);

	/** Defines whether the information level is set to debug or not. */
	private static boolean sDebug = sLogger.isDebugEnabled();

	// ~ Members
	// ======================================================================

	/** A list of all attributes within the license. */
	private Collection mAttributes = new ArrayList();

	/** The start date of the service. */
	private Date mNotBefore;

	/** The end date of the service. */
	private Date mNotAfter;

	// ~ Constructors
	// ================================================================

	/**
	 * Initializes the attributes of this license. All sub-attributes are traversed and added to the internal list.
	 * 
	 * @param pAttributes
	 *            a list of sub-attributes.
	 * @param pNotBefore
	 *            the start date of this license.
	 * @param pNotAfter
	 *            the end date of this license.
	 */
	public LicenseAttributes(AttributeStatementType[] pAttributes, Date pNotBefore, Date pNotAfter) {
		if (sDebug) {
			sLogger.debug("LicenseAttributes()");
		}

		mNotAfter = pNotAfter;
		mNotBefore = pNotBefore;

		for (int i = 0; i < pAttributes.length; i++) {
			AttributeStatementType lAttribute = pAttributes[i];
			AttributeType[] lAttributeTypes = lAttribute.getAttributeArray();

			for (int j = 0; j < lAttributeTypes.length; j++) {
				AttributeType lAttributeType = lAttributeTypes[j];
				
				if (lAttributeType.getName()==null || lAttributeType.sizeOfAttributeValueArray() == 0) {
					continue;
				}
				// only the first value of an attribute is taken
				XmlCursor lCursor = lAttributeType.getAttributeValueArray(0).newCursor();
				String lValue = lCursor.getTextValue();
				lCursor.dispose();

				if (lValue == null) {
					continue;
				}
				
				mAttributes.add(new Attribute(lAttributeType.getName(), lValue.trim()));
			}
		}
	}

	// ~ Methods
	// ================================================================

	/**
	 * Returns the start of the affected time frame.
	 * 
	 * @return the start date of license validity.
	 */
	public Date getNotBefore() {
		return mNotBefore;
	}

	/**
	 * Returns the end of the affected time frame.
	 * 
	 * @return the end date of license validity.
	 */
	public Date getNotAfter() {
		return mNotAfter;
	}

	/**
	 * Returns the appropriate attribute given by the name. If the name does not match any attribute null is returned.
	 * 
	 * @param pAttributeName
	 *            the name of the attribute.
	 * @return the value of the attribute or null if it doesnot exist.
	 */
	public String getAttribute(String pAttributeName) {
		Iterator lIterator = mAttributes.iterator();

		while (lIterator.hasNext()) {
			Attribute lAttribute = (Attribute) lIterator.next();
			if (lAttribute.getName().equals(pAttributeName)) {
				return lAttribute.getValue();
			}
		}

		return null;
	}

	/**
	 * Returns the list of attributes.
	 * 
	 * @return a list of <code>Attribute</code> instances.
	 */
	public Collection getAttributes() {
		return mAttributes;
	}
}
