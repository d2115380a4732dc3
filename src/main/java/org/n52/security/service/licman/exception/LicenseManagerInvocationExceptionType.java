package org.n52.security.service.licman.exception;

import java.io.Serializable;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;
import org.n52.security.service.licman.protocol.LicenseManagerInvocationExceptionDocument;

/**
 * An instance of this class is sent as a soap fault to a client to represent an error occurring in the
 * LicManService (jobs impossible to perform). It contains an error code and a message.
 */
public class LicenseManagerInvocationExceptionType extends AxisFault implements Serializable {

	/**
	 * Holds the protocol-level fault this exception was built from; stays null when the
	 * no-argument constructor is used.
	 */
	org.n52.security.service.licman.protocol.LicenseManagerInvocationExceptionType mType;
	private static Logger sLogger = Logger
	                                      .getLogger((org.n52.security.service.licman.exception.LicenseManagerInvocationExceptionType.class));
	/**
	 * Read once when the class loads, so a later change of the log level does not switch debug
	 * output on or off here.
	 */
	private static final boolean sDebug = sLogger.isDebugEnabled();
	private String mMessage;
	private int mCode;

	public LicenseManagerInvocationExceptionType() {
		super();
	}

	public LicenseManagerInvocationExceptionType(
																									org.n52.security.service.licman.protocol.LicenseManagerInvocationExceptionType pType) {
		super();
		if (sDebug) {
			sLogger
			       .debug("LicenseManagerInvocationExceptionType(" + pType
			                                                              + ")");
		}
		mType = pType;
		// Message and code are copied out at construction, so the getters return these copies
		// rather than reading the protocol object again.
		mMessage = pType.getMessage();
		mCode = pType.getErrorcode();
	}
	
	public LicenseManagerInvocationExceptionType(LicenseManagerInvocationExceptionDocument pDocument){
		this(pDocument.getLicenseManagerInvocationException());
	}
	
	public int getErrorcode() {
		return mCode;
	}

	/**
	 * Returns the copied protocol message instead of the fault string held by the AxisFault
	 * superclass; null when built without a protocol type.
	 */
	public String getMessage() {
		if (sDebug)	{
			sLogger.debug("getMessage([" + mType + "|" + mMessage + "])");
		}
		return mMessage;
	}
}
