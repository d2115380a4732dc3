/*
 * Resolves a license reference by asking the License Manager at the reference's URL for the
 * license with the reference's id. A client failure is rethrown as DecisionProcessingException, so
 * the caller during policy finding sees that single error type.
 */
package org.n52.security.service.pdp.xacml.policyfinder;

import org.apache.log4j.Logger;
import org.n52.security.authentication.LicenseReference;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.service.licman.client.LicenseManagerClient;
import org.n52.security.service.licman.client.LicenseManagerClientException;
import org.n52.security.service.licman.license.LicenseType;

/**
 * Gets the license from the License Manager that the license reference names.
 */
public class LicenseManagerLicenseResolver implements LicenseResolver {

    private static final Logger sLogger = Logger.getLogger(LicenseManagerLicenseResolver.class);

    public LicenseType resolveLicense(LicenseReference pLicenseReference) {
        if (sLogger.isDebugEnabled()) {
            sLogger.debug("getting license <" + pLicenseReference.getLicenseId() + "> from "
                    + pLicenseReference.getLicenseManagerURL());
        }
        try {
            // A new client is built for each call because each reference carries its own manager
            // URL, and this class caches nothing, so each resolve is one remote request.
            return new LicenseManagerClient(pLicenseReference.getLicenseManagerURL())
                    .getLicense(pLicenseReference.getLicenseId());
        } catch (LicenseManagerClientException e) {
            // The message names the license id and the client's message, and the client exception
            // is kept as the cause.
            throw new DecisionProcessingException("Cannot get license <" + pLicenseReference.getLicenseId()
                    + ">: " + e.getMessage(), e);
        }
    }
}
