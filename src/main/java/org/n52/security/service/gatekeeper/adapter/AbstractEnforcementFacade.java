package org.n52.security.service.gatekeeper.adapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.authentication.AuthenticationContext;
import org.n52.security.authentication.AuthenticationService;
import org.n52.security.authentication.Credential;
import org.n52.security.authentication.callbacks.CredentialsCallbackHandler;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.chain.InterceptorHandover;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.service.base.ServiceException;

/**
 * Facade to the enforcement service.
 * <p/>
 * A single instance of this enforcement facade should be controlled by configuration.
 *
 */
public abstract class AbstractEnforcementFacade {
    // ~ Static variables/initializers
    // =============================================

    private static final Log LOG = LogFactory.getLog(AbstractEnforcementFacade.class);

    // ~ Instance fields
    // ================================================================

    /** The configured interceptor chain. */
    private List m_interceptors;

    /** The configured authnentication service. */
    private AuthenticationService m_authenticationService;

    /** The store to place the current attributes used by the interceptor facade. */
    private Map m_serviceScopeAttributes = new HashMap();

    // ~ Constructors
    // ===========================================================

    /**
     * Create a new enforcement facade type. Constructor called if access to the services is secured
     * with the given interceptor chain.
     *
     * @param authnService the authentication service to use
     * @param interceptors the interceptor chain to use to do request and response handling
     */
    public AbstractEnforcementFacade(AuthenticationService authnService, List interceptors)
                              throws Exception {
        super();
        m_authenticationService = authnService;
        m_interceptors = interceptors;
    }

    // ~ Methods
    // ================================================================

    /**
     * Authenticate a user agent with a set of credentials.
     *
     * TODO return a SecurityContext
     *
     * @param credential the credential to authenticate with
     * @return the subject which is associated with the request.
     * @throws LoginException if the login fails
     */
    public Subject authenticate(Credential credential) throws LoginException {
        AuthenticationContext authnCtx =
            m_authenticationService.login(new CredentialsCallbackHandler().add(credential));
        return authnCtx.getSubject();
    }

    /**
     * Invokation of the interceptor chain.
     *
     * @param subject the authenticated subject
     * @param req the request
     * @return the response
     */
    public Transferable authorize(Subject subject, SecuredServiceRequest req)
                           throws InterceptorException, EnforcementServiceException, ServiceException{
        return doChain(req, subject);
    }

    private Transferable doChain(SecuredServiceRequest req, Subject subject)
                          throws EnforcementServiceException, ServiceException{
        InterceptorHandover handover = new InterceptorHandover(getServiceScopeAttributes());
        handover.setRequest(req);

        if (LOG.isTraceEnabled()) {
            LOG.trace("chain (intercept) request");
        }
        for (Iterator iter = getInterceptors().iterator(); iter.hasNext();) {
            Interceptor interceptor = (Interceptor) iter.next();

            handover.setRequest(interceptor.doRequest(subject, handover));
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("forward request");
        }

        handover.setResponse(handover.getRequest().forward());

        if (LOG.isTraceEnabled()) {
            LOG.trace("chain (intercept) response");
        }
        for (Iterator iter = getInterceptors().iterator(); iter.hasNext();) {
            Interceptor interceptor = (Interceptor) iter.next();

            handover.setResponse(interceptor.doResponse(subject, handover));
        }

        return handover.getResponse();
    }

    /**
     * Get the appropriate {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     * SecuredServiceRequest} for the given <code>environment</code>.
     * <p/>
     * The <code>environment</code> typically depends on the <code>enforcement service</code> that is
     * sued to interact with the enforcement facade and the protocol that is used to interact with
     * the facade.
     * <p/>
     * For example, the enforcement facade may use the Axis2 engine to process the requests to and
     * from peer facades. In this case, the <code>environment</code> is a SOAP envelope.
     *
     * @param envelope the environment that is used to interact with the enforcement facade
     * @return the {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     * SecuredServiceRequest} that is extracted from the corresponding <code>environment</code>
     */
    public abstract SecuredServiceRequest getSecureServiceRequest(Object envelope) throws Exception;

    /**
     * @return the attributes shared by the interceptors
     */
    public Map getServiceScopeAttributes() {
        return m_serviceScopeAttributes;
    }

    /**
     * Get the list of interceptors used by this enforcement facade.
     *
     * @return List of interceptors
     */
    public List getInterceptors() {
        return m_interceptors;
    }

}
