package org.n52.security.service.gatekeeper;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.rpc.receivers.RPCMessageReceiver;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * The RPC message receiver of the Gatekeeper's services. The body of a Gatekeeper request is the original
 * request (the KVP properties, or an OWS XML request in its own namespace), so the element name that Axis2
 * generated for the operation <code>method</code> is not checked against it.
 */
public class GatekeeperMessageReceiver extends RPCMessageReceiver {

    public void invokeBusinessLogic(MessageContext pInMessage, MessageContext pOutMessage) throws AxisFault {
        pInMessage.getAxisOperation().getMessage(WSDLConstants.MESSAGE_LABEL_IN_VALUE).setElementQName(null);
        super.invokeBusinessLogic(pInMessage, pOutMessage);
    }
}
