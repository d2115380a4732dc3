package org.n52.security.service.gatekeeper.precondition;

/**
 * Is told when an IDPreconditionHandler has got its SAML ticket.
 */
public interface IDResultListener {

    void ticketAvailable(IDPreconditionHandler pHandler);
}
