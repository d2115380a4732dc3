/*
 * Logs a request in from its SAML ticket. The public login picks the first SAMLResponseCredential
 * from a CredentialsCallbackHandler. The private login parses it, checks the first assertion's
 * Conditions window against the clock, and builds a Subject from the NameIdentifier and every
 * AttributeValue text. toMillis converts the xsd:dateTime bounds to milliseconds. The result is an
 * anonymous AuthenticationContext, built only after all checks pass; rejected tickets surface as
 * LoginException.
 */
package org.n52.security.authentication;

import java.io.StringReader;
import java.util.Date;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.xml.datatype.DatatypeFactory;

import org.apache.log4j.Logger;
import org.n52.security.authentication.callbacks.CredentialsCallbackHandler;
import org.n52.security.authentication.principals.RolePrincipal;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Accepts the SAML 1.1 response ticket of the authentication service while its assertion is inside
 * its validity window (Conditions NotBefore / NotOnOrAfter). The Subject gets a UsernameIDPrincipal
 * of the NameIdentifier and a RolePrincipal per role attribute value.
 */
public class SAMLResponseAuthenticationService implements AuthenticationService {
    /**
     * Elements are looked up only in this namespace, so an assertion in another namespace counts
     * as missing.
     */
    private static final String SAML_NS = "urn:oasis:names:tc:SAML:1.0:assertion";
    private static Logger sLogger = Logger.getLogger(SAMLResponseAuthenticationService.class);

    public AuthenticationContext login(CallbackHandler pCallbackHandler) throws LoginException {
        if (pCallbackHandler instanceof CredentialsCallbackHandler) {
            // The handler's callbacks are never invoked; its credential list is read directly. Any
            // other handler type, or a list with no SAML credential, ends in the exception below.
            for (Iterator iter = ((CredentialsCallbackHandler) pCallbackHandler).getCredentials().iterator(); iter
                    .hasNext();) {
                Object tCredential = iter.next();
                // Only the first SAML credential is used; later ones are ignored.
                if (tCredential instanceof SAMLResponseCredential) {
                    return login(((SAMLResponseCredential) tCredential).getTicket());
                }
            }
        }
        throw new LoginException("No SAML ticket given");
    }

    private AuthenticationContext login(String pTicket) throws LoginException {
        Element lAssertion;
        try {
            // DOMParser reports unreadable or malformed XML as IllegalArgumentException, which the
            // catch below turns into a LoginException.
            Document lTicket = DOMParser.createNew(DOMParserOptions.getDefault()).parse(
                    new InputSource(new StringReader(pTicket)));
            lAssertion = (Element) lTicket.getElementsByTagNameNS(SAML_NS, "Assertion").item(0);
        } catch (IllegalArgumentException e) {
            throw new LoginException("Malformed SAML ticket: " + e.getMessage());
        }
        if (lAssertion == null) {
            throw new LoginException("SAML ticket holds no assertion");
        }
        // Both lookups search all descendants of the assertion and take the first match.
        Element lConditions = (Element) lAssertion.getElementsByTagNameNS(SAML_NS, "Conditions").item(0);
        Element lName = (Element) lAssertion.getElementsByTagNameNS(SAML_NS, "NameIdentifier").item(0);
        if (lConditions == null || lName == null) {
            throw new LoginException("SAML ticket lacks Conditions or NameIdentifier");
        }
        // One timestamp serves both the window check and the authentication time, so the two
        // always agree.
        long lNow = System.currentTimeMillis();
        // NotBefore is inclusive and NotOnOrAfter exclusive. Both must be present: an absent
        // attribute yields an empty string, which toMillis rejects.
        if (lNow < toMillis(lConditions.getAttribute("NotBefore"))
                || lNow >= toMillis(lConditions.getAttribute("NotOnOrAfter"))) {
            throw new LoginException("SAML ticket is outside its validity window");
        }
        final Subject lSubject = new Subject();
        lSubject.getPrincipals().add(new UsernameIDPrincipal(lName.getTextContent().trim()));
        // Each AttributeValue becomes a role, whatever attribute it belongs to. Because the
        // principal set compares RolePrincipals by name, duplicate role values collapse into one.
        NodeList lRoles = lAssertion.getElementsByTagNameNS(SAML_NS, "AttributeValue");
        for (int i = 0; i < lRoles.getLength(); i++) {
            lSubject.getPrincipals().add(new RolePrincipal(lRoles.item(i).getTextContent().trim()));
        }
        sLogger.debug("authenticated " + lSubject.getPrincipals());
        final Date lAuthenticationTime = new Date(lNow);
        // isAuthenticated is constant true because this context is created only for a ticket that
        // passed every check.
        return new AuthenticationContext() {
            private static final long serialVersionUID = 1L;

            public boolean isAuthenticated() {
                return true;
            }

            public Subject getSubject() {
                return lSubject;
            }

            public Date getAuthenticationTime() {
                return lAuthenticationTime;
            }
        };
    }

    /**
     * A fresh DatatypeFactory parses the lexical xsd:dateTime. Any parse failure becomes a
     * LoginException that names the offending value.
     */
    private static long toMillis(String pDateTime) throws LoginException {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(pDateTime).toGregorianCalendar()
                    .getTimeInMillis();
        } catch (Exception e) {
            throw new LoginException("Invalid date in SAML ticket: " + pDateTime);
        }
    }
}
