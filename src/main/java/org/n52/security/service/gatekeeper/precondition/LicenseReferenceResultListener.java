package org.n52.security.service.gatekeeper.precondition;

/**
 * Is told when a LicenseReferencePreconditionHandler has got its license reference.
 */
public interface LicenseReferenceResultListener {

    void licenseReferenceAvailable(LicenseReferencePreconditionHandler pHandler);
}
