package org.n52.security.service.licman.exception;

/**
 * An error of the license manager while building, signing or storing licenses.
 */
public class LicenseManagerException extends Exception {

	public LicenseManagerException() {
		super();
	}

	public LicenseManagerException(String pMessage) {
		super(pMessage);
	}

	public LicenseManagerException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	public LicenseManagerException(Throwable pCause) {
		super(pCause);
	}
}
