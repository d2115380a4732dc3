package org.n52.security.service.gatekeeper.precondition;

import org.apache.log4j.Logger;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.n52.security.service.authn.client.AuthNClientException;
import org.n52.security.service.authn.client.AuthNConnector;
import org.n52.security.service.base.ServiceException;
import org.w3c.dom.Node;

/**
 * Satisfies an <code>IdentityPrecondition</code>: gets a SAML ticket for the user's name and password
 * from the AuthN service at the precondition's <code>url</code>.
 */
public class IDPreconditionHandler implements PreconditionHandler {

    private static Logger sLogger = Logger.getLogger(IDPreconditionHandler.class);

    private Precondition m_precondition;

    private IDResultListener m_listener;

    private Node m_samlTicket;

    public IDPreconditionHandler(Precondition pPrecondition, IDResultListener pListener) {
        m_precondition = pPrecondition;
        m_listener = pListener;
    }

    /**
     * Gets the SAML ticket of the user from the AuthN service and tells the listener.
     *
     * @throws ServiceException if the AuthN service refuses the user or can't be reached.
     */
    public void setCredentials(String pUserName, String pPassword) throws ServiceException {
        String lUrl = m_precondition.getParams().get("url").toString();
        try {
            m_samlTicket = AuthNConnector.getSamlTicket(pUserName, pPassword, lUrl);
        } catch (AuthNClientException e) {
            throw new ServiceException("Getting a SAML ticket from " + lUrl + " failed: " + e.getMessage(),
                    "AuthenticationFailed", e);
        }
        sLogger.debug("SAML ticket of " + pUserName + " available.");
        m_listener.ticketAvailable(this);
    }

    /**
     * @return the SAML ticket, or <code>null</code> before <code>setCredentials</code> succeeded.
     */
    public Node getSamlTicket() {
        return m_samlTicket;
    }
}
