package org.n52.security.service.licman.impl;

import java.io.Serializable;
import java.util.Date;

import org.apache.log4j.Logger;
import org.n52.security.service.licman.License;
import org.n52.security.service.licman.LicenseFilterCriterion;

/**
 * Implements the license management index element for a single license. A list
 * of <CODE>LicenseIndexElement</CODE>s represent the license management index.
 * 
 * In addition the <CODE>LicenseIndexElement</CODE> has some (test) methods
 * to:
 * <ul>
 * <li>check whether it matches a <CODE>LicenseFilterCriterion</CODE></li>
 * </ul>
 * 
 * 
 * TODO implements an method to touch the <CODE>LicenseIndexElement</CODE> object to 
 * don`t allow changing LicenseIndexElements in the IndexService.
 * 
 * TODO It would probably be helpful to create an abstract class for LicenseIndexing
 * 
 */
public class LicenseIndexElement implements Serializable {

	private static final Logger sLogger = Logger
			.getLogger((LicenseIndexElement.class));
	private static final boolean sDebug = sLogger.isDebugEnabled();

	/**
	 * Instances are written to the index file by Java serialization, so changing the fields or
	 * this value makes existing index files unreadable.
	 */
	private static final long serialVersionUID = 2929656405074421064L;
	private String mLicID;
	private String mProductID;
	private String mOrderID;
	private Date mNotBefore;
	private Date mNotAfter;

	/**
	 * Takes a snapshot of the license fields; later changes to the license are not reflected until
	 * the element is rebuilt.
	 */
	public LicenseIndexElement(License pLicense) {
		if (sDebug) {
			sLogger.debug("LicenseIndexElement()");
		}
		mLicID = pLicense.getLicenseId();
		mNotAfter = pLicense.getNotAfter();
		mNotBefore = pLicense.getNotBefore();
		mOrderID = pLicense.getOrderID();
		mProductID = pLicense.getProductID();
		if (sDebug) {
			sLogger.debug("LicenseIndexElement():" + toString());
		}
	}

	/**
	 * @return the id of the license
	 */
	public String getLicID() {
		return mLicID;
	}

	/**
	 * matches the license management index element against a
	 * <CODE>LicenseFilterCriterion</CODE>
	 * 
	 * @param pLicenseFilterCriterion
	 *            the filter criterion
	 * @return true: the <CODE>LicenseIndexElement</CODE> matches the filter
	 *         criterion
	 *         <p>
	 *         false: the <CODE>LicenseIndexElement</CODE> does not match the
	 *         filter criterion
	 */
	public boolean matches(LicenseFilterCriterion pLicenseFilterCriterion) {
		// An empty string in a criterion field means "don't filter on this field"; a null there
		// throws a NullPointerException instead.
		if (sDebug) {
			sLogger.debug("matches()");
		}

		if (!pLicenseFilterCriterion.getLicenseId().equals("")) {
			if (!pLicenseFilterCriterion.getLicenseId().equals(mLicID)) {
				return false;
			}
		}

		if (!pLicenseFilterCriterion.getAttributeStatementCriteria()
				.getProductId().equals("")) {
			if (!pLicenseFilterCriterion.getAttributeStatementCriteria()
					.getProductId().equals(mProductID)) {
				return false;
			}
		}

		if (!pLicenseFilterCriterion.getAttributeStatementCriteria()
				.getOrderId().equals("")) {
			if (!pLicenseFilterCriterion.getAttributeStatementCriteria()
					.getOrderId().equals(mOrderID)) {
				return false;
			}
		}

		// The date checks are skipped when either side is null, so a license without dates matches
		// any date range.
		if (pLicenseFilterCriterion.getAttributeStatementCriteria()
				.getNotBefore() != null && mNotBefore != null) {
			Date lNotBefore = pLicenseFilterCriterion
					.getAttributeStatementCriteria().getNotBefore();
			// Rejects the license when the requested start lies before the license's own start.
			if (lNotBefore.before(mNotBefore)) {
				return false;
			}
		}

		if (pLicenseFilterCriterion.getAttributeStatementCriteria()
				.getNotOnOrAfter() != null && mNotAfter != null) {
			Date lNotOnOrAfter = pLicenseFilterCriterion
					.getAttributeStatementCriteria().getNotOnOrAfter();
			// Rejects the license when the requested end lies after the license's own end.
			if (lNotOnOrAfter.after(mNotAfter)) {
				return false;
			}
		}
		return true;
	}

}
