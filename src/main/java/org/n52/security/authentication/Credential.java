package org.n52.security.authentication;

/**
 * Something that proves an identity, e.g. a SAML ticket.
 */
public interface Credential {
}
