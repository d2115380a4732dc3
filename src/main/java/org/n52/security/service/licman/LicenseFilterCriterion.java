package org.n52.security.service.licman;

import java.util.Date;

/**
 * Criteria to find licenses: license id, product id and order id (an empty string means "any") and a date
 * window (null means "any") that must lie within the license's validity.
 */
public class LicenseFilterCriterion {

	private String mLicenseId;

	private AttributeStatementCriteria mAttributeStatementCriteria;

	public LicenseFilterCriterion(String pLicenseId, String pProductId, String pOrderId, Date pNotBefore,
			Date pNotOnOrAfter) {
		mLicenseId = pLicenseId;
		mAttributeStatementCriteria = new AttributeStatementCriteria(pProductId, pOrderId, pNotBefore, pNotOnOrAfter);
	}

	public String getLicenseId() {
		return mLicenseId;
	}

	public AttributeStatementCriteria getAttributeStatementCriteria() {
		return mAttributeStatementCriteria;
	}

	/**
	 * The criteria on the attribute statements and conditions of a license.
	 */
	public static class AttributeStatementCriteria {

		private String mProductId;

		private String mOrderId;

		private Date mNotBefore;

		private Date mNotOnOrAfter;

		public AttributeStatementCriteria(String pProductId, String pOrderId, Date pNotBefore, Date pNotOnOrAfter) {
			mProductId = pProductId;
			mOrderId = pOrderId;
			mNotBefore = pNotBefore;
			mNotOnOrAfter = pNotOnOrAfter;
		}

		public String getProductId() {
			return mProductId;
		}

		public String getOrderId() {
			return mOrderId;
		}

		public Date getNotBefore() {
			return mNotBefore;
		}

		public Date getNotOnOrAfter() {
			return mNotOnOrAfter;
		}
	}
}
