/*
 * Runs SignatureLoginModule through a real JAAS LoginContext against SOAP envelopes that are
 * parsed, optionally signed with the test keystore, and passed in as a SOAPCredential. A
 * successful login must leave a user principal taken from the SAML 1.0 response inside
 * wsse:Security, plus a LicensePrincipal built from the SAML 2.0 assertion elsewhere in the
 * header. The tests cover the plain envelope, one padded with whitespace and an extra header
 * element, and envelopes that are unsigned or altered after signing, which must both fail.
 */
package org.n52.security.service.gatekeeper.loginmodule.signaturelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.ws.security.components.crypto.CryptoFactory;
import org.apache.ws.security.message.WSSecHeader;
import org.apache.ws.security.message.WSSecSignature;
import org.junit.Test;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * SignatureLoginModule in JAAS: a body signed with the test keystore gives the Subject the user of
 * the AuthN ticket (in wsse:Security) and the license reference that follows it in the header.
 */
public class SignatureLoginModuleTest {

    /**
     * The user name sits in a SAML 1.0 NameIdentifier inside wsse:Security, while the licence ID
     * and licence manager URL come from a separate SAML 2.0 assertion placed after Security in the
     * header; the body is a GetMap whose only attribute is version.
     */
    private static final String ENVELOPE = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Header>"
        + "<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
        + "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:1.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\">"
        + "<saml:Assertion><saml:AttributeStatement><saml:Subject><saml:NameIdentifier>alice</saml:NameIdentifier>"
        + "</saml:Subject></saml:AttributeStatement></saml:Assertion></samlp:Response></wsse:Security>"
        + "<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml2:AttributeStatement>"
        + "<saml2:Attribute Name=\"urn:opengeospatial:ows4:geodrm:licenseID\"><saml2:AttributeValue>lic-7</saml2:AttributeValue></saml2:Attribute>"
        + "<saml2:Attribute Name=\"urn:opengeospatial:ows4:geodrm:licenseManagerURL\"><saml2:AttributeValue>http://localhost/lm</saml2:AttributeValue>"
        + "</saml2:Attribute></saml2:AttributeStatement></saml2:Assertion></s:Header>"
        + "<s:Body><GetMap xmlns=\"http://www.opengis.net/sld\" version=\"1.1.1\"/></s:Body></s:Envelope>";

    private static Document envelope(boolean pSigned) throws Exception {
        return envelope(ENVELOPE, pSigned);
    }

    /**
     * Namespace awareness is required here, because WSS4J and the lookups by namespace URI in the
     * tests work on namespaced nodes.
     */
    private static Document envelope(String pXml, boolean pSigned) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(pXml)));
        // The signature is built with the keystore described by crypto.properties, using the key
        // alias licensemanager and its password; an unsigned document is returned exactly as
        // parsed.
        if (pSigned) {
            Properties props = new Properties();
            props.load(SignatureLoginModuleTest.class.getResourceAsStream("/crypto.properties"));
            WSSecHeader header = new WSSecHeader();
            header.insertSecurityHeader(doc);
            WSSecSignature signature = new WSSecSignature();
            signature.setUserInfo("licensemanager", "licman-key");
            signature.build(doc, CryptoFactory.getInstance(props), header);
        }
        return doc;
    }

    /**
     * Builds an inline JAAS Configuration that ignores the requested name and always returns one
     * REQUIRED SignatureLoginModule entry, configured with the URL of the same crypto.properties
     * used for signing.
     */
    private static Subject login(Document pEnvelope) throws LoginException {
        final Map options = new HashMap();
        options.put("cryptoPropertiesPath", SignatureLoginModuleTest.class.getResource("/crypto.properties").toString());
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String pName) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry(SignatureLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        Subject subject = new Subject();
        // The module reads the envelope from the Subject's public credentials, and on success adds
        // its principals to this same Subject, which is what gets returned.
        subject.getPublicCredentials().add(new SOAPCredential(pEnvelope));
        // login() throws LoginException when the module rejects the envelope, so callers see
        // failure as an exception and never as an empty Subject.
        new LoginContext("SignatureLogin", subject, null, config).login();
        return subject;
    }

    @Test
    public void signedEnvelopeGivesUserAndLicensePrincipals() throws Exception {
        Subject subject = login(envelope(true));
        assertEquals("alice", subject.getPrincipals(UsernameIDPrincipal.class).iterator().next().getName());
        LicensePrincipal license = subject.getPrincipals(LicensePrincipal.class).iterator().next();
        assertEquals("Assertion", license.getLicenseAssertion().getDocumentElement().getLocalName());
        assertEquals("lic-7", license.getLicenseID());
        // The principal's name is the licence ID itself.
        assertEquals("lic-7", license.getName());
        assertEquals("http://localhost/lm", license.getLicenseManagerURL().toString());
    }

    @Test
    public void licenseReferenceIsFoundBetweenSpacesAndOtherHeaderElements() throws Exception {
        // Inserts newline text nodes around the header and an OriginalBinding element between
        // Security and the licence assertion, so the module must skip non-element nodes and
        // unrelated elements when looking for the assertion.
        Subject subject = login(envelope(ENVELOPE.replace("><s:Header>", ">\n<s:Header>\n").replace("</wsse:Security>",
            "</wsse:Security>\n<OriginalBinding>Get/KVP</OriginalBinding>\n"), true));
        LicensePrincipal license = subject.getPrincipals(LicensePrincipal.class).iterator().next();
        assertEquals("lic-7", license.getLicenseID());
    }

    @Test
    public void unsignedOrChangedEnvelopeFailsLogin() throws Exception {
        Document changed = envelope(true);
        // The signature is applied first and then the version attribute in the body is changed
        // from 1.1.1 to 1.3.0, so the digest no longer matches the body.
        changed.getElementsByTagNameNS("http://www.opengis.net/sld", "GetMap").item(0).getAttributes().item(0).setNodeValue("1.3.0");
        Document[] envelopes = new Document[] {envelope(false), changed};
        // Both envelopes must be rejected: the first carries no signature and the second has a
        // broken one.
        for (int i = 0; i < envelopes.length; i++) {
            try {
                login(envelopes[i]);
                fail("login passed for envelope " + i);
            } catch (LoginException e) {
                // expected
            }
        }
    }
}
