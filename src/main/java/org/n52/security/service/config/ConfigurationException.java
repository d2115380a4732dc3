package org.n52.security.service.config;

/**
 * A security configuration that cannot be read or whose objects cannot be built (unchecked).
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String pMessage) {
        super(pMessage);
    }

    public ConfigurationException(String pMessage, Throwable pCause) {
        super(pMessage, pCause);
    }
}
