/*
 * Runs WS-Security receiver checks on Axis requests only when the SOAP body holds an element whose
 * local name is listed in the handler option activateOnLocalElementNames. init reads that option
 * and fills mOperations, and invoke then walks the body's direct children. Requests with no listed
 * element pass through unchecked.
 */
package org.n52.security.service.licman.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.log4j.Logger;
import org.apache.ws.axis.security.WSDoAllReceiver;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseManagerSecurityReceiver extends WSDoAllReceiver
{
	private static Logger sLogger = Logger.getLogger(LicenseManagerSecurityReceiver.class);
	private static boolean sDebug = sLogger.isDebugEnabled();
	/**
	 * Filled by init and read by invoke, so init must run before any request is handled.
	 */
	private List mOperations = new ArrayList();

	private static final String ACTIVATE_ON_LOCAL_ELEMENT_NAMES = "activateOnLocalElementNames";

	public void init()
	{
		if (sDebug) sLogger.debug("init()");

		super.init();

		String lActivateOnOperation = (String)getOption(ACTIVATE_ON_LOCAL_ELEMENT_NAMES);

		if (null == lActivateOnOperation)
		{
			// The list stays empty here, so invoke never delegates to WSDoAllReceiver.
			sLogger.warn("Config Parameter 'activateOnLocalElementNames' is necessary!");
		}
		else
		{
			// "GetLicense Renew" gives two names, while two spaces in a row also add an empty
			// entry.
			String[] lOperations = lActivateOnOperation.split(" ");
			for (int i = 0; i < lOperations.length; i++)
			{
				String lOperation = lOperations[i];
				sLogger.info("Adding element '" + lOperation + "' to handler filter.");
				mOperations.add(lOperation);
			}
		} // end if ...else
	} // end of method init()

	/**
	 * A SOAPException while reading the body is logged and refuses the request with an AxisFault,
	 * as it cannot be checked.
	 */
	public void invoke(MessageContext pMessageContext) throws AxisFault
	{
		if(sDebug) sLogger.debug("invoke()");

		String lElementName = null;

		SOAPMessage lMessage = pMessageContext.getRequestMessage();

		try
		{
			SOAPBody lSOAPBody = lMessage.getSOAPBody();
			NodeList lList = lSOAPBody.getChildNodes();

			for (int i = 0; i < lList.getLength(); i++)
			{
				Node lNode = lList.item(i);

				if (Node.ELEMENT_NODE == lNode.getNodeType())
				{
					lElementName = lNode.getLocalName();
					sLogger.debug("Getting Element with name: " + lElementName);

					// Matches on local name only, ignoring namespace; several matching children
					// call super.invoke once each.
					if (mOperations.contains(lElementName))
					{
						sLogger.debug("Invoking 'WSDoAllReceiver'.");
						super.invoke(pMessageContext);
					}

				}
            }

		}
		catch (SOAPException e)
		{
            sLogger.error(e.getMessage(), e);
            throw new AxisFault(e.getMessage(), e);
		}

	}

}
