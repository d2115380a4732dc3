package org.n52.security.enforcement.chain;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.service.base.ServiceException;

/**
 * Sends a request to the protected service and returns its response.
 */
public interface RequestForward {

    Transferable forward(Transferable pRequest) throws ServiceException;
}
