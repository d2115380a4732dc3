package org.n52.security.service.licman;

/**
 * A subject of a policy target: the attribute value together with the id of the attribute it is matched
 * against. Two subjects are equal when both value and attribute id are.
 */
public class Subject implements Targetable {

	private String mValue;

	private String mAttributeId;

	public Subject(String pValue, String pAttributeId) {
		mValue = pValue;
		mAttributeId = pAttributeId;
	}

	public String getValue() {
		return mValue;
	}

	public String getAttributeId() {
		return mAttributeId;
	}

	public boolean equals(Object pObject) {
		if (!(pObject instanceof Subject)) {
			return false;
		}
		Subject lOther = (Subject) pObject;
		return equal(mValue, lOther.mValue) && equal(mAttributeId, lOther.mAttributeId);
	}

	public int hashCode() {
		return (mValue == null ? 0 : mValue.hashCode()) * 31 + (mAttributeId == null ? 0 : mAttributeId.hashCode());
	}

	private static boolean equal(String pOne, String pTwo) {
		return pOne == null ? pTwo == null : pOne.equals(pTwo);
	}
}
