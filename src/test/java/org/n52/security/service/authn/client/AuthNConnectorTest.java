/*
 * Runs an authentication service stub on a free port for the whole class and drives the static
 * AuthNConnector calls against it: getting a SAML ticket, failing logins, and registering, listing
 * and removing users. All tests share the stub and its accounts, so the test that adds alice also
 * removes her.
 */
package org.n52.security.service.authn.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

import stubs.AuthNServiceStub;

public class AuthNConnectorTest {

    private static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";

    private static AuthNServiceStub sService;

    private static String sUrl;

    @BeforeClass
    public static void startService() throws Exception {
        // The stub starts with one admin account; start(0) returns the chosen port.
        sService = new AuthNServiceStub("admin", "secret");
        sUrl = "http://localhost:" + sService.start(0) + "/authn";
    }

    @AfterClass
    public static void stopService() {
        sService.stop();
    }

    @Test
    public void ticketForUserAndServiceCodeForWrongPassword() {
        Element ticket = (Element)AuthNConnector.getSamlTicket("admin", "secret", sUrl);
        assertEquals("urn:oasis:names:tc:SAML:1.0:protocol", ticket.getNamespaceURI());
        assertEquals("Response", ticket.getLocalName());
        assertEquals("admin", ticket.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
        assertEquals(2, ticket.getElementsByTagNameNS(SAML, "AttributeValue").getLength());
        // A wrong password surfaces as AuthNClientException whose message starts with the code
        // AuthenticationFailed.
        assertLoginFails("admin", "wrong");
    }

    @Test
    public void registerListAndRemoveUser() {
        AuthNConnector.registerNewUser("admin", "secret", "alice", "pw", sUrl);
        Element ticket = (Element)AuthNConnector.getSamlTicket("alice", "pw", sUrl);
        assertEquals("alice", ticket.getElementsByTagNameNS(SAML, "NameIdentifier").item(0).getTextContent());
        String users = new AuthNConnector().getAllUsers("admin", "secret", sUrl).getBody().toString();
        // The user list holds USER elements, admin before the newly registered alice.
        assertTrue(users, users.contains("<USER>admin</USER><USER>alice</USER>"));
        AuthNConnector.removeUser("admin", "secret", "alice", sUrl);
        assertLoginFails("alice", "pw");
    }

    @Test
    public void callsWithinAnAxis2ServiceLeaveNoClientBehind() throws Exception {
        // A file-system configuration context built without repository or configuration file
        // paths.
        ConfigurationContext context = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
        MessageContext current = new MessageContext();
        current.setConfigurationContext(context);
        // With a current message context set, the connector runs as if inside an Axis2 service;
        // after two calls no service may remain registered in that configuration.
        MessageContext.setCurrentMessageContext(current);
        try {
            AuthNConnector.getSamlTicket("admin", "secret", sUrl);
            AuthNConnector.getSamlTicket("admin", "secret", sUrl);
            assertEquals(0, context.getAxisConfiguration().getServices().size());
        } finally {
            // The current message context is bound to the thread, so it is cleared in finally to
            // keep it out of later tests.
            MessageContext.setCurrentMessageContext(null);
            context.terminate();
        }
    }

    private static void assertLoginFails(String pUser, String pPassword) {
        try {
            AuthNConnector.getSamlTicket(pUser, pPassword, sUrl);
            fail();
        } catch (AuthNClientException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("AuthenticationFailed:"));
        }
    }
}
