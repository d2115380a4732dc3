package org.n52.security.enforcement.chain.impl;

import org.apache.log4j.Logger;
import org.n52.security.enforcement.artifact.Payload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableImpl;
import org.n52.security.enforcement.chain.RequestForward;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.service.base.ServiceException;

/**
 * A HTTP web service request secured by the PEP.
 * 
 */
public class SecuredServiceHttpRequest extends TransferableImpl implements SecuredServiceRequest {
    private RequestForward mForward;
    private static Logger sLogger = Logger.getLogger(SecuredServiceHttpRequest.class);

    public SecuredServiceHttpRequest(Payload pPayload, RequestForward pForward) {
        super();
        setPayload(pPayload);
        mForward = pForward;
    }

    /**
     * Returns the inner request forward.
     * 
     * @return request forward
     */
    public RequestForward getForward() {
        return mForward;
    }

    /**
     * Forwards the request to the web server.
     * 
     * @return response from web service
     * @throws ServiceException
     *             in case of erros.
     */
    public Transferable forward() throws ServiceException {
        return mForward.forward(this);
    }
}
