package org.n52.security.service.config.support.mgmt.spec;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The authentication schemes (e.g. <code>httpauth</code>, <code>noauth</code>) an enforcement point
 * accepts; written as its <code>authenticationSchemes</code> set property.
 */
public class AuthSchemesSpec {

    private final Set m_authSchemes = new LinkedHashSet();

    /**
     * @return the scheme names (String), in the order they were added.
     */
    public Set getAuthSchemes() {
        return m_authSchemes;
    }

    public void addAuthScheme(String pScheme) {
        m_authSchemes.add(pScheme);
    }
}
