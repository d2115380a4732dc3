/*
 * Axis WS-Security sender handler that applies WSDoAllSender processing only to selected
 * operations. init reads a space-separated list of element local names from the handler option
 * activateOnLocalElementNames. invoke then compares each element child of the outgoing SOAP body
 * against that list. Messages with no matching element pass through this handler unchanged.
 */
package org.n52.security.service.licman.client;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.log4j.Logger;
import org.apache.ws.axis.security.WSDoAllSender;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LicenseManagerClientSecuritySender extends WSDoAllSender
{
	/** Logger for this class */
	private static Logger sLogger = Logger.getLogger(LicenseManagerClientSecuritySender.class);
	/** Is debug enabled? */
    private static boolean sDebug = sLogger.isDebugEnabled();
    /**
     * Local element names filled by init; invoke delegates to WSDoAllSender only for names in this
     * list.
     */
    private List mOperations = new ArrayList();
	
	private static final String ACTIVATE_ON_LOCAL_ELEMENT_NAMES = "activateOnLocalElementNames";
	
	public LicenseManagerClientSecuritySender(){
		
	}
	
	/**
	 * Must run before invoke, since it fills mOperations. The option value is split on single
	 * spaces, so "GetLicense GetLicenseReferences" gives two names. Without the option the list
	 * stays empty and invoke never delegates.
	 */
	public void init()
    {
		if (sDebug){
			sLogger.debug("init()");
		}
        super.init();
        String lActivateOnOperation = (String)getOption(ACTIVATE_ON_LOCAL_ELEMENT_NAMES);
        if (null == lActivateOnOperation){
        	sLogger.warn("Config Parameter '" + ACTIVATE_ON_LOCAL_ELEMENT_NAMES + "' is necessary!");
        } else {
        	String[] lOperations = lActivateOnOperation.split(" ");
        	for (int i = 0; i < lOperations.length; i++){
        		String lOperation = lOperations[i];
        		sLogger.info("Adding element '" + lOperation + "' to handler filter.");
        		mOperations.add(lOperation);
        	}
        }
    }

	/**
	 * This method uses the local names of the SOAP Body's child elements to 
	 * determine the operation that is invoked. The local names are checked 
	 * against the configuration parameter 
	 * <i>activateOnLocalElementNames</i>.
	 */
	public void invoke(MessageContext pMessageContext) throws AxisFault
	{
		if (sDebug){
			sLogger.debug("invoke()");
		}
        SOAPMessage lMessage = pMessageContext.getRequestMessage();
        String lElementName = null;
       try
		{
			SOAPBody lSOAPBody = lMessage.getSOAPBody();
			NodeList lList = lSOAPBody.getChildNodes();
			// search for all child elements
			for (int i = 0; i < lList.getLength(); i++){
				Node lNode = lList.item(i);
				if (lNode.getNodeType() == Node.ELEMENT_NODE){
					lElementName = lNode.getLocalName();
					sLogger.debug("Getting Element with name: " + lElementName);
					// WSDoAllSender runs once for every body child element whose local name is in
					// the list.
					if (mOperations.contains(lElementName)){
						sLogger.debug("Invoking 'WSDoAllSender'.");
						super.invoke(pMessageContext);
					}
				}
			}
		}
		catch (SOAPException e)
		{
			// The SOAPException is logged but not rethrown, so invoke returns normally.
			sLogger.error(e.getMessage(),e);
		}
	}
}
