/*
 * Unchecked exception that the gatekeeper client throws when a gatekeeper call or its response
 * fails. sDebug records once, at class initialization, whether debug logging was enabled.
 */
package org.n52.security.service.gatekeeper.client;

import org.apache.log4j.Logger;

public class GatekeeperClientException extends RuntimeException {

	private static Logger sLogger = Logger.getLogger(GatekeeperClientException.class);
	private static boolean sDebug;

	public GatekeeperClientException() {
	}

	public GatekeeperClientException(String message) {
		super(message);
	}

	public GatekeeperClientException(String message, Throwable cause) {
		super(message, cause);
	}

	public GatekeeperClientException(Throwable cause) {
		super(cause);
	}

	static {
		sDebug = sLogger.isDebugEnabled();
	}
}
