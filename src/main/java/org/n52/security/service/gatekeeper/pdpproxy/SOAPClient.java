package org.n52.security.service.gatekeeper.pdpproxy;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.rpc.ServiceException;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.axis.client.Call;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A SOAPClient for SOAP Operations.
 */
public class SOAPClient {

	private static Logger sLogger = 
        Logger.getLogger( SOAPClient.class );
	
    private static Transformer sTrans;
    
    
	static {
        try {
            sTrans = TransformerFactory.newInstance().newTransformer();            
            sTrans.setOutputProperty(OutputKeys.INDENT, "yes");
        }//try
        catch (Exception e) {
            e.printStackTrace();
            sLogger.error(null, e);
        }//catch
    }//static
	
	
	
	/**
	 * This Method sends a SOAP Request and retrieves the Response. 
	 * 
	 * @param bodyDoc XML Document which containes the request
	 * @param headerDoc XML Document which is used for the SOAP Header
	 * @param call The prepared call to the Web Service
	 * @return Response
	 * @throws SOAPException
	 * @throws SAXException
	 * @throws IOException
	 * @throws ServiceException If the response cannot be converted to DOM
	 */
    public static Node sendXML(Document bodyDoc, Document headerDoc, Call call) throws SOAPException, SAXException,
            IOException,ServiceException {

        // encode body/content of the request
        SOAPEnvelope reqEnvelope = new SOAPEnvelope();

        // Body and header are taken from the fresh envelope before any content is added.
        SOAPBody body = reqEnvelope.getBody();
        SOAPHeader header = reqEnvelope.getHeader();

        // debugging
        if (sLogger.isDebugEnabled()) {        
            try {
                StringWriter sw = new StringWriter();
                synchronized (sTrans) { sTrans.transform(new DOMSource(bodyDoc), new StreamResult(sw)); }
                sLogger.debug("Request document \n" + sw.toString());
            }//try
            catch (TransformerException e) {
                sLogger.warn("Could not transform request doc to log string.");
            }//catch
        }//if
        
        // add header
        if(header != null)
            header.appendChild(headerDoc.getFirstChild());

        // add body
        body.addDocument(bodyDoc);
  
        // Blocking remote call; transport and fault errors propagate to the caller.
        SOAPEnvelope resEnvelope = call.invoke(reqEnvelope);

        // convert binding
        Node returnNode = null;
        try {
            // Any failure converting the response is rethrown as a ServiceException with the cause
            // kept.
            returnNode = resEnvelope.getAsDOM();
        }
        catch (Exception e) {
            sLogger.error("Error while transforming SOAP Envelope to DOM Element", e);
            throw new ServiceException("Error while transforming SOAP Envelope to DOM Element",e);
        }

        return returnNode;
    }
}//class SOAPClient
