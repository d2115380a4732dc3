package org.n52.security.service.authn.client;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.util.XMLUtils;
import org.n52.security.common.xml.DOMSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Helper class for the XML requests
 *
 */
public final class AuthNRequestCreator {

    /**
     * Private constructor for this static helper class
     */
    private AuthNRequestCreator() {
    }

    /**
     * Packs getSAMLTicket request into a SOAP envelope.
     *
     * @param username base64 encoded
     * @param password base64 encoded
     */
    public static SOAPEnvelope buildGetSamlRequest(String username,
                                                   String password) {

        //Create AXIS body element
        Document soapBodyDocument = null;

        soapBodyDocument = createGetSamlSOAPBody(username, password);

        OMElement bodyElement = null;

        try {
            bodyElement = (OMElement)XMLUtils.toOM(new StringReader(DOMSerializer.createNew().serializeToString(soapBodyDocument)));
        } catch (Exception e) {
            throw new AuthNClientException(
                    "Exception while converting from W3C to AXIOM (Fault string: " + e.getMessage());
        }

        //Now create the SOAP envelope

        SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();
        reqEnvelope.getBody().addChild(bodyElement);
        return reqEnvelope;
    }

    /**
     * Constructs the SOAPEnvelope for the request.
     *
     * @param adminUsername base64 encoded
     * @param adminPassword base64 encoded
     * @param newUserName base64 encoded
     * @param newUserPassword base64 encoded
     *
     * @return A SOAPenvelope containing the request.
     */
    public static SOAPEnvelope buildRegisterUserRequest(String adminUsername,
                                                        String adminPassword,
                                                        String newUserName,
                                                        String newUserPassword) {

        //Create AXIS body element
        Document soapBodyDocument = null;

        soapBodyDocument = createRegisterUserSOAPBody(adminUsername, adminPassword, newUserName, newUserPassword);

        OMElement bodyElement = null;

        try {
            bodyElement = (OMElement)XMLUtils.toOM(new StringReader(DOMSerializer.createNew().serializeToString(soapBodyDocument)));
        } catch (Exception e) {
            throw new AuthNClientException(
                    "Exception while converting from W3C to AXIOM (Fault string: " + e.getMessage());
        }

        //Now create the SOAP envelope

        SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();
        reqEnvelope.getBody().addChild(bodyElement);
        return reqEnvelope;
    }

    /**
     * Constructs the SOAPEnvelope for the get all users request.
     *
     * @param adminName base64 encoded
     * @param adminPassword base64 encoded
     *
     * @return A SOAPenvelope containing the request.
     */
    public static SOAPEnvelope buildGetAllUsersRequest(String adminName,
                                                       String adminPassword) {

        //Create AXIS body element
        Document soapBodyDocument = null;

        soapBodyDocument = createGetAllUsersSOAPBody(adminName, adminPassword);

        OMElement bodyElement = null;

        try {
            bodyElement = (OMElement)XMLUtils.toOM(new StringReader(DOMSerializer.createNew().serializeToString(soapBodyDocument)));
        } catch (Exception e) {
            throw new AuthNClientException(
                    "Exception thrown while converting from W3C to AXIOM (Fault string: " + e.getMessage());
        }

        //Now create the SOAP envelope

        SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();
        reqEnvelope.getBody().addChild(bodyElement);
        return reqEnvelope;
    }

    /**
     * Helper method to create the DOM for the get all users request.
     *
     * @param adminName base64 encoded
     * @param adminPassword base64 encoded
     *
     * @return Document soapBody
     */
    private static Document createGetAllUsersSOAPBody(String adminName,
                                                     String adminPassword) {

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();

        documentFactory.setNamespaceAware(true);

        DocumentBuilder documentBuilder;

        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();

        Element authnRequestElement = bodyDocument.createElement("getAllUsers");
        bodyDocument.appendChild(authnRequestElement);

        // Add Credentials
        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        credentialsElement.setTextContent(adminName + "," + adminPassword);
        return bodyDocument;
    }

    /**
     * Constructs the SOAPEnvelope for the remove user request.
     *
     * @param adminUsername base64 encoded
     * @param adminPassword base64 encoded
     * @param removeUser the user to be removed base64 encoded
     *
     * @return A SOAPenvelope containing the request.
     */
    public static SOAPEnvelope buildRemoveUserRequest(String adminUsername,
                                                      String adminPassword,
                                                      String removeUser) {

        //Create AXIS body element
        Document soapBodyDocument = null;

        soapBodyDocument = createRemoveUserSOAPBody(adminUsername, adminPassword, removeUser);

        OMElement bodyElement = null;

        try {
            bodyElement = (OMElement)XMLUtils.toOM(new StringReader(DOMSerializer.createNew().serializeToString(soapBodyDocument)));
        } catch (Exception e) {
            throw new AuthNClientException(
                    "Exception thrown while converting from W3C to AXIOM (Fault string: " +
                    e.getMessage());
        }

        //Now create the SOAP envelope

        SOAPFactory soapFac = OMAbstractFactory.getSOAP12Factory();
        SOAPEnvelope reqEnvelope = soapFac.getDefaultEnvelope();
        reqEnvelope.getBody().addChild(bodyElement);
        return reqEnvelope;
    }

    /**
     * Helper method to create the DOM for the SAML request.
     *
     * @param username base64 encoded
     * @param password base64 encoded
     *
     * @return Document soapBody
     */
    private static Document createGetSamlSOAPBody(String username,
                                                  String password) {

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;

        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();
        Element authnRequestElement = bodyDocument.createElement("authenticate");
        bodyDocument.appendChild(authnRequestElement);

        // Add Credentials
        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        credentialsElement.setTextContent(username + "," + password);

        // Add Method
        Element methodElement = bodyDocument.createElement("METHOD");
        authnRequestElement.appendChild(methodElement);
        methodElement.setTextContent("urn:opengeospatial:authNMethod:OWS:1.0:password");

        // Add Request
        Element requestElement = bodyDocument.createElement("REQUEST");
        authnRequestElement.appendChild(requestElement);
        requestElement.setTextContent("GetSAMLResponse");

        return bodyDocument;
    }

    /**
     * Helper method to create the DOM for the remove user request.
     *
     * @param adminUsername base64 encoded
     * @param adminPassword base64 encoded
     * @param removeUser to be removed base64
     *
     * @return Document soapBody
     */
    private static Document createRemoveUserSOAPBody(String adminUsername,
                                                     String adminPassword,
                                                     String removeUser) {

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;

        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();
        Element authnRequestElement = bodyDocument.createElement("removeUser");
        bodyDocument.appendChild(authnRequestElement);

        // Add Credentials
        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        credentialsElement.setTextContent(adminUsername + "," + adminPassword);

        // Add user to remove
        Element removeUserElement = bodyDocument.createElement("REMOVEUSER");
        authnRequestElement.appendChild(removeUserElement);
        removeUserElement.setTextContent(removeUser);

        return bodyDocument;
    }

    /**
     * Helper method to create the DOM for the register user request.
     *
     * @param adminUsername base64 encoded
     * @param adminPassword base64 encoded
     * @param newUserName base64 encoded
     * @param newUserPassword base64 encoded
     *
     * @return Document soapBody
     */
    private static Document createRegisterUserSOAPBody(String adminUsername,
                                                       String adminPassword,
                                                       String newUserName,
                                                       String newUserPassword) {

        DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
        documentFactory.setNamespaceAware(true);
        DocumentBuilder documentBuilder;

        try {
            documentBuilder = documentFactory.newDocumentBuilder();
        } catch (Exception e) {
            documentBuilder = null;
            e.printStackTrace();
        }

        Document bodyDocument = documentBuilder.newDocument();
        Element authnRequestElement = bodyDocument.createElement("registerNewUser");
        bodyDocument.appendChild(authnRequestElement);

        // Add Credentials
        Element credentialsElement = bodyDocument.createElement("CREDENTIALS");
        authnRequestElement.appendChild(credentialsElement);
        credentialsElement.setTextContent(adminUsername + "," + adminPassword);

        // Add new user
        Element newUserElement = bodyDocument.createElement("NEWUSER");
        authnRequestElement.appendChild(newUserElement);
        newUserElement.setTextContent(newUserName + "," + newUserPassword);

        return bodyDocument;
    }
}
