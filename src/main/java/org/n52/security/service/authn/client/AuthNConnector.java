package org.n52.security.service.authn.client;

import javax.xml.soap.SOAPException;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.XMLUtils;
import org.n52.security.common.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to marshal XML requests and send them via Axis to the server.
 */
public class AuthNConnector {

    /**
     * Returns a SAML ticket from the server for the username
     *
     * @param username
     *        user name
     * @param password
     *        user password
     * @param authNURL
     *        URL to the service
     *
     * @return Node SAML ticket
     *
     * @throws AuthNClientException
     *         if an error occurs
     */
    public static Node getSamlTicket(String username,
                                     String password,
                                     String authNURL)
        throws AuthNClientException {

        String user64 = StringUtils.encodeBase64(username);
        String password64 = StringUtils.encodeBase64(password);

        //Create the soap request (envelope)
        SOAPEnvelope requestEnv = AuthNRequestCreator.buildGetSamlRequest(user64, password64);
        SOAPEnvelope authNResponseEnvelope = null;

        Node samlTicket = null;

        try {
            authNResponseEnvelope = callSoapServiceForEnvelope(authNURL, requestEnv);
            samlTicket = XMLUtils.toDOM(authNResponseEnvelope.getBody().getFirstElement());
        }

        catch (AxisFault af) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " +
                af.getFaultAction() + "). Check network and/or endpoint.");
        }

        catch (SOAPException se) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " +
                se.getMessage() + "). Check network and/or endpoint.");
        }

        catch (Exception e) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " +
                e.getMessage() + "). Check network and/or endpoint.");
        }

        //Validate the SOAP response
        Document d = null;

        try {
            d = XMLUtils.toDOM(authNResponseEnvelope.getBody()).getOwnerDocument();
        }

        catch (Exception e) {
            throw new AuthNClientException(e.getCause() +
                "  thrown while parsing authentication response into a DOM document.");
        }

        if (d != null) {
            NodeList exceptionList = d.getElementsByTagName("ServiceException");

            if (exceptionList.getLength() >= 1) {
                Element exceptionElement = (Element)exceptionList.item(0);
                throw new AuthNClientException(exceptionElement.getAttribute(
                        "code") + ": " + " " + exceptionElement.getTextContent());
            }
        }

        else {
            throw new AuthNClientException(
                "For any reason exception DOM document is empty.");
        }

        return samlTicket;
    }

    /**
     * Returns a SOAPEnvelope after registering the user
     *
     * @param adminName
     *        admin name
     * @param adminPassword
     *        admin password
     * @param newUserName
     *        new user name
     * @param newUserPassword
     *        new user password
     * @param authNURL
     *        URL to the service
     *
     * @return SOAPEnvelope registered user
     *
     * @throws AuthNClientException
     *         if an error occurs
     */
    public static SOAPEnvelope registerNewUser(String adminName,
                                               String adminPassword,
                                               String newUserName,
                                               String newUserPassword,
                                               String authNURL)
        throws AuthNClientException {

        String adminName64 = StringUtils.encodeBase64(adminName);
        String adminPassword64 = StringUtils.encodeBase64(adminPassword);
        String newUserName64 = StringUtils.encodeBase64(newUserName);
        String newUserPassword64 = StringUtils.encodeBase64(newUserPassword);

        //Create the soap request (envelope)
        SOAPEnvelope requestEnv = AuthNRequestCreator.buildRegisterUserRequest(adminName64, adminPassword64,
                newUserName64, newUserPassword64);
        SOAPEnvelope responseEnv;

        try {
            responseEnv = callSoapServiceForEnvelope(authNURL, requestEnv);
        }

        catch (AxisFault af) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " +
                af.getFaultAction() + "). Check network and/or endpoint.");
        }

        return responseEnv;
    }

    /**
     * Returns a SOAPEnvelope after removing a user
     *
     * @param adminName
     *        admin name
     * @param adminPassword
     *        admin password
     * @param removeUser
     *        user to be removed
     * @param authNURL
     *        URL to the service
     *
     * @return SOAPEnvelope removed user
     *
     * @throws AuthNClientException
     *         if an error occurs
     */
    public static SOAPEnvelope removeUser(String adminName,
                                          String adminPassword,
                                          String removeUser,
                                          String authNURL)
        throws AuthNClientException {

        String adminName64 = StringUtils.encodeBase64(adminName);
        String adminPassword64 = StringUtils.encodeBase64(adminPassword);
        String removeUser64 = StringUtils.encodeBase64(removeUser);

        //Create the soap request (envelope)
        SOAPEnvelope requestEnv = AuthNRequestCreator.buildRemoveUserRequest(adminName64, adminPassword64,
                removeUser64);
        SOAPEnvelope responseEnv;

        try {
            responseEnv = callSoapServiceForEnvelope(authNURL, requestEnv);
        }

        catch (AxisFault af) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " +
                af.getFaultAction() + "). Check network and/or endpoint.");
        }

        return responseEnv;
    }

    /**
     * Returns a SOAPEnvelope after getting all users
     *
     * @param adminName
     *        admin name
     * @param adminPassword
     *        admin password
     * @param authNurl
     *        URL to the service
     *
     * @return SOAPEnvelope all users
     *
     * @throws AuthNClientException
     *         if an error occurs
     */
    public SOAPEnvelope getAllUsers(String adminName,
                                    String adminPassword,
                                    String authNurl)
        throws AuthNClientException {

        String adminName64 = StringUtils.encodeBase64(adminName);
        String adminPassword64 = StringUtils.encodeBase64(adminPassword);

        //Create the soap request (envelope)
        SOAPEnvelope requestEnv = AuthNRequestCreator.buildGetAllUsersRequest(adminName64, adminPassword64);
        SOAPEnvelope responseEnv;

        try {
            responseEnv = callSoapServiceForEnvelope(authNurl, requestEnv);
        }

        catch (AxisFault af) {
            throw new AuthNClientException("Axis Fault was thrown (Fault string: " +
                af.getFaultAction() + "). Check network and/or endpoint.");
        }

        return responseEnv;
    }

    /**
     * Sends a SOAP call to the given service endpoint
     */
    public static SOAPEnvelope callSoapServiceForEnvelope(String serviceEndpoint,
                                                          SOAPEnvelope requestEnvelope)
        throws AxisFault {

        ServiceClient serviceClient = null;

        serviceClient = new ServiceClient();

        OperationClient operationClient = serviceClient.createClient(ServiceClient.ANON_OUT_IN_OP);

        MessageContext outMsgCtx = new MessageContext();
        Options options = outMsgCtx.getOptions();
        options.setTo(new EndpointReference(serviceEndpoint));
        options.setAction("urn:authenticate");

        outMsgCtx.setEnvelope(requestEnvelope);
        operationClient.addMessageContext(outMsgCtx);
        try {
            operationClient.execute(true);

            MessageContext inMsgCtx = operationClient.getMessageContext("In");
            SOAPEnvelope responseEnvelope = inMsgCtx.getEnvelope();
            // read in the whole response before the transport is released
            responseEnvelope.build();

            return responseEnvelope;
        } finally {
            serviceClient.cleanupTransport();
            serviceClient.cleanup();
        }
    }
}
