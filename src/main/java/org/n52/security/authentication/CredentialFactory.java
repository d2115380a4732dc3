/*
 * Turns an authentication method URN plus its encoded credential into a Credential object; only
 * the SAML response method is recognised.
 */
package org.n52.security.authentication;

import org.n52.security.service.base.ServiceException;

/**
 * Creates the Credential of an authentication method from its encoded form.
 */
public class CredentialFactory {
    public static final String AUTHN_METHOD_SAMLRESPONSE = "urn:opengeospatial:authNMethod:OWS:1.0:samlresponse";

    /**
     * One shared instance, created when the class loads, is returned by getDefaultFactory.
     */
    private static final CredentialFactory sDefaultFactory = new CredentialFactory();

    public static CredentialFactory getDefaultFactory() {
        return sDefaultFactory;
    }

    public Credential create(String pAuthMethod, String pEncodedCredential) throws ServiceException {
        // The comparison is exact and case-sensitive. Any other method, including null, falls
        // through to the ServiceException below.
        if (AUTHN_METHOD_SAMLRESPONSE.equals(pAuthMethod)) {
            return new SAMLResponseCredential(pEncodedCredential);
        }
        throw new ServiceException("Unsupported authentication method " + pAuthMethod, "InvalidFormat");
    }
}
