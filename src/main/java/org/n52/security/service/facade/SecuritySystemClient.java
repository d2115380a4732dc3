package org.n52.security.service.facade;

import java.net.URL;
import java.util.List;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.n52.security.precondition.PreconditionHandlingException;
import org.n52.security.service.base.ServiceException;

/**
 * Informal interface: This method describes a Facade for a <strong>client </strong> to
 * interact with a security system. <p/>
 * Currently, we know about two scenarios:
 * <ul>
 * <li>A client wants to access a service which is protected by security
 * machinery. For example, a client wants to perform a Web Map Service request
 * to a secured WMS.</li>
 * <li>A client wants to store its a policy for protecting its data with the
 * security system.</li>
 * </ul>
 * In the first scenario, the client needs to check for preconditions that must
 * be satisfied before the request is performed. Preconditions may be
 * obligations that need to be accepted or authentication details that must be
 * added to the request.
 * <p/>
 * In the second scenario, the client needs to check whether there are
 * already policies available that it wants to use, and it needs to be able to
 * import new policies to use them next time again for protecting the data of
 * the client. In this scenario, the client will use the provided access
 * mechanism
 * to the security system to manage policies.
 * <p/>
 * <p/> The main functionality of this interface is to check for
 * preconditions and process them as well
 * as to perform requests on and retrieve the current URL of the
 * security system. Additionally, this interface offers a mechanism to pass
 * messages directly to the security system.
 *
 */
public interface SecuritySystemClient {
    /**
     * Retrieve the preconditions which need to be satisfied before the
     * request is performed or the administration request is executed.
     * The returned list may be empty but not null. The items of the list
     * must be {@link org.n52.security.precondition.Precondition} objects.
     *
     * @throws ServiceException
     */
    public List getPreconditions() throws ServiceException;

    /**
     * Retrieve a
     * {@link org.n52.security.precondition.PreconditionHandler PreconditionHandler}
     * for a
     * {@link org.n52.security.precondition.Precondition Precondition}.
     * The purpose of this method is to provide the client with a means to
     * provide the appropriate responses and properly satisfy the
     * preconditions. For example, a client might need to authenticate with
     * the security system and requires a username and password to
     * authenticate with the security system.
     *
     * @param precondition the precondition for which the matching handler
     *                     must be looked up
     * @return the handler for the provided precondition
     */
    public PreconditionHandler getPreconditionHandler(Precondition precondition);

    /**
     * Process the retrieved preconditions that must be satisfied before
     * the request can be processed or the administrative request can
     * be executed.
     */
    public void processPreconditions() throws PreconditionHandlingException;

    /**
     * Returns true if preconditions have been processed successfully.
     *
     * @return true if preconditions have been already processed.
     */
    public boolean preconditionsProcessed();

    /**
     * Execute a request on the client.
     * <p/>
     * <b>Implementation</b> <p/>
     * <ol>
     * <li>Transform the <code>request</code> into a
     * {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     * SecuredServiceRequest}
     * with the <code>endpoint</code> as target service and the supplied
     * <code>binding</code> as service binding.</li>
     * <li>Establish a connection to the security system.</li>
     * <li>Send the newly created
     * {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     * SecuredServiceRequest}.
     * </li>
     * </ol>
     *
     * @param request  the request to transform as payload into a
     *                 {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     *                 SecuredServiceRequest}
     * @param binding  the binding (e.g. SOAP) of the service as part of the
     *                 transformation into the {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     *                 SecuredServiceRequest}
     * @param endpoint the endpoint (service URL) as part of the
     *                 {@link org.n52.security.enforcement.chain.SecuredServiceRequest
     *                 SecuredServiceRequest}
     * @return transferable containing the response
     * @throws ServiceException
     */
    public Transferable doRequest(Transferable request, String binding, URL endpoint) throws ServiceException;

    /**
     * Retrieve the URL of the security service used.
     *
     * @return the URL of the security service used.
     */
    public URL getURL();
}
