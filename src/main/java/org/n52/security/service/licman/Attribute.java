/*
 * Holds one name and value pair of a license; both are set once in the constructor and either may
 * be null.
 */
package org.n52.security.service.licman;

import java.io.Serializable;

/**
 * A named attribute value of a license.
 */
public class Attribute implements Serializable {

	private String mName;

	private String mValue;

	public Attribute(String pName, String pValue) {
		mName = pName;
		mValue = pValue;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}
}
