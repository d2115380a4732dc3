package org.n52.security.service.pdp.xacml.policyfinder;

import org.n52.security.authentication.LicenseReference;
import org.n52.security.service.licman.license.LicenseType;

/**
 * Gets the license a license reference names.
 */
public interface LicenseResolver {

    /**
     * @throws org.n52.security.decision.DecisionProcessingException if the license cannot be got
     */
    LicenseType resolveLicense(LicenseReference pLicenseReference);
}
