package org.n52.security.service.licman.client;

import org.n52.security.service.licman.Subject;
import org.w3c.dom.Document;

/**
 * Builds the request documents of the License Manager protocol.
 */
public interface RequestBuilder {

	/** A GetLicense request for the license with the given id. */
	Document createGetLicenseRequest(String pLicenseId);

	/** A GetLicenseReferences request for the licenses whose Subject/NameID is the SAML subject. */
	Document createGetLicenseReferenceRequest(String pSAMLSubject);

	/** A GetLicenseReferences request for the licenses whose policy targets hold subject and resource. */
	Document createGetLicenseReferenceRequest(Subject pSubject, String pResource);
}
