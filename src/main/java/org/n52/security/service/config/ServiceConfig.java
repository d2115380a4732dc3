package org.n52.security.service.config;

import java.util.Map;
import java.util.Set;

import org.n52.security.authentication.AuthenticationService;

/**
 * One configured service: its authentication service and its enforcement points by id.
 */
public class ServiceConfig {

    private final AuthenticationService m_authenticationService;
    private final Map m_enforcementPoints;

    /**
     * @param pEnforcementPoints the <code>EnforcementPointConfig</code>s by id.
     */
    public ServiceConfig(AuthenticationService pAuthenticationService, Map pEnforcementPoints) {
        m_authenticationService = pAuthenticationService;
        m_enforcementPoints = pEnforcementPoints;
    }

    /**
     * @return the service's authentication service, or <code>null</code> if none is configured.
     */
    public AuthenticationService getAuthenticationService() {
        return m_authenticationService;
    }

    /**
     * @return the enforcement point with the given id, or <code>null</code> if none is configured.
     */
    public EnforcementPointConfig getEnforcementPointConfig(String pEnforcementPointId) {
        return (EnforcementPointConfig) m_enforcementPoints.get(pEnforcementPointId);
    }

    /**
     * @return the ids of the enforcement points.
     */
    public Set getEnforcementPointIds() {
        return m_enforcementPoints.keySet();
    }
}
