package org.n52.security.service.licman.exception;

import org.apache.log4j.Logger;

/**
 * Exception that indicates an error concerning query evaluation.
 */
public class QueryEvaluationException extends LicenseManagerException {

	private static Logger sLogger = Logger.getLogger(QueryEvaluationException.class);
	/**
	 * Captured once at class load; later log level changes are not seen by this flag.
	 */
	private static boolean sDebug = sLogger.isDebugEnabled();

	/**
	 * Constructs a QueryEvaluationException without a message.
	 */
	public QueryEvaluationException() {
		// The no-argument form leaves both message and cause unset.
		super();
	}

	/**
	 * Constructs a QueryEvaluationException with a message.
	 * @param pMessage A message describing the error in more detail.
	 */
	public QueryEvaluationException(String pMessage) {
		super(pMessage);
	}

	/**
	 * Constructs a QueryEvaluationException with the supplied message and wrapping the supplied
	 * Throwable cause.
	 * @param pMessage A message describing the error in more detail.
	 * @param pCause A throwable to wrap in the QueryEvaluationException
	 */
	public QueryEvaluationException(String pMessage, Throwable pCause) {
		super(pMessage, pCause);
	}

	/**
	 * Constructs a QueryEvaluationException wrapping the supplied Throwable cause.
	 * @param pCause A throwable to wrap in the QueryEvaluationException
	 */
	public QueryEvaluationException(Throwable pCause) {
		// Lets a lower-level failure during query evaluation be rethrown without losing its stack
		// trace.
		super(pCause);
	}

}
