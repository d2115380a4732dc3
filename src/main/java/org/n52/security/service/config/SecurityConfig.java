package org.n52.security.service.config;

/**
 * The security configuration: the configured services by id.
 */
public interface SecurityConfig {

    /**
     * @return the service with the given id, or <code>null</code> if none is configured.
     */
    ServiceConfig getServiceConfig(String pServiceId);
}
