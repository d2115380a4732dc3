package org.n52.security.enforcement.chain;

import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.service.base.ServiceException;

/**
 * A request to a protected service that knows how it is forwarded.
 */
public interface SecuredServiceRequest extends Transferable {

    RequestForward getForward();

    Transferable forward() throws ServiceException;
}
