/*
 * Sends a request payload to a remote SOAP endpoint through Axis2 and hands the reply back as
 * text. The constructor fixes the endpoint address and the SOAP action. forward parses the payload
 * stream into an Axiom node and places it as the only child of an empty SOAP 1.2 envelope. It then
 * runs a blocking out-in exchange and wraps the first element of the reply body as a text/xml
 * transferable. The endpoint field is read on each forward call, so setServiceEndpoint redirects
 * every later call.
 */
package org.n52.security.enforcement.chain.impl;

import java.net.URL;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.XMLUtils;
import org.apache.log4j.Logger;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.RequestForward;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.gatekeeper.adapter.SOAPMessagePayloadXML;

public class SOAPRequestForward implements RequestForward {

  /**
   * Target address, taken from the constructor URL or set as plain text, and turned into a new
   * EndpointReference on each forward call.
   */
  private String m_Destination;
  /**
   * Sent as the SOAP action of every forwarded request; no setter changes it.
   */
  private String m_MethodName;


  private static Logger sLogger = Logger.getLogger(SOAPRequestForward.class);


  public SOAPRequestForward(URL destination, String method) {
    m_Destination = destination.toString();
    m_MethodName = method;
  }

  /**
   * @see org.n52.security.enforcement.chain.RequestForward#forward(org.n52.security.enforcement.artifact.Transferable)
   */
  public Transferable forward(Transferable pRequest) throws ServiceException {
    
    ServiceClient serviceClient = null;
    try {
      // A fresh client and operation client are built per call, so forwards share no Axis2 state
      // beyond the two fields.
      serviceClient = new ServiceClient();
    } catch (AxisFault e) {
      throw new ServiceException("Axis2 Error", "SERVICE_ERROR", e);
    }
    
    // The cast requires the request payload to be a SOAPMessagePayloadXML; its stream is what gets
    // parsed below.
    SOAPMessagePayloadXML payload = (SOAPMessagePayloadXML)pRequest.getPayload();
    
    OMNode element = null;
    SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
    SOAPEnvelope requestEnvelope = soapFac.getDefaultEnvelope();
    OperationClient operationClient = null;

    try {
      element = XMLUtils.toOM(payload.getAsStream());
      // ANON_OUT_IN_OP sends one message and expects one reply, which is read back under the In
      // label.
      operationClient = serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);
    } catch (AxisFault e1) {
      throw new ServiceException("Axis2 Error", "SERVICE_ERROR", e1);
    } catch (XMLStreamException e) {
      throw new ServiceException("Axis2 Error", "SERVICE_ERROR", e);
    }
    
    MessageContext outMsgCtx = new MessageContext();
    Options options = outMsgCtx.getOptions();
    options.setTo(new EndpointReference(m_Destination));
    options.setAction(m_MethodName);
    // plain SOAP, whatever MTOM setting the Gatekeeper's configuration context holds for its last answer
    outMsgCtx.setProperty("enableMTOM", "false");
    
    //Can only add elements, no Strings... so we have to parse it from String to OM first.
    requestEnvelope.getBody().addChild(element);
    
    MessageContext inMsgCtx = null;
    try {
      outMsgCtx.setEnvelope(requestEnvelope);
      operationClient.addMessageContext(outMsgCtx);
      // With true the call blocks until the exchange finishes, so the In message context is filled
      // when it returns.
      operationClient.execute(true);
      inMsgCtx = operationClient.getMessageContext("In");
    } catch (AxisFault e) {
      throw new ServiceException("Axis2 Error", "SERVICE_ERROR", e);
    }
    
    SOAPEnvelope responseEnvelope = inMsgCtx.getEnvelope();
    // Only the first element of the reply body is kept; an empty body gives an empty string as
    // content.
    OMElement content = responseEnvelope.getBody().getFirstElement();
    
    return TransferableFactory.getInstance().createTextualTransferable("text/xml", content == null ? "" : content.toString(), null);
  }

  /**
   * Returns the serviceEndpoint.
   * 
   * @return String
   */
  public String getServiceEndpoint() {
    return m_Destination;
  }

  /**
   * Sets the serviceEndpoint.
   * 
   * @param serviceEndpoint
   *            The serviceEndpoint to set
   */
  public void setServiceEndpoint(String serviceEndpoint) {
    this.m_Destination = serviceEndpoint;
  }
}
