/*
 * Unchecked exception that the gatekeeper client throws when a gatekeeper call or its response
 * fails. Its logger is created at class initialization for the class that classForName loads by
 * the string name given, cached in gatekeeperClientExceptionClass. sDebug then records once
 * whether debug logging was enabled.
 */
package org.n52.security.service.gatekeeper.client;

import org.apache.log4j.Logger;

public class GatekeeperClientException extends RuntimeException {

	static Class gatekeeperClientExceptionClass;
	private static Logger sLogger = Logger.getLogger(gatekeeperClientExceptionClass == null
			? (gatekeeperClientExceptionClass = classForName("org.n52.security.service.gatekeeper.client.GatekeeperClientException"))
			: gatekeeperClientExceptionClass);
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

	
	/**
	 * 
	 * @param className - name of the class
	 */
	static Class classForName(final String className) {
		try {
			try {
				return Class.forName(className);
			} catch (ClassNotFoundException notFound) {
				// A missing class becomes a NoClassDefFoundError that sneakyThrow rethrows
				// unchecked, so class initialization fails rather than leaving the logger unset.
				throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(notFound);
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
}
