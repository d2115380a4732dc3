package org.n52.security.authentication;

/**
 * A SAML 1.1 response ticket of the authentication service, as XML text.
 */
public class SAMLResponseCredential implements Credential {
    private String mTicket;

    public SAMLResponseCredential(String pTicket) {
        mTicket = pTicket;
    }

    public String getTicket() {
        return mTicket;
    }
}
