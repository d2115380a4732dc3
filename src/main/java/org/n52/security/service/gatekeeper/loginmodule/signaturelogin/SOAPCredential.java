package org.n52.security.service.gatekeeper.loginmodule.signaturelogin;

import org.n52.security.authentication.Credential;
import org.w3c.dom.Document;

public class SOAPCredential implements Credential {

	private Document envelope;
	/**
	 * 
	 * @param envelope
	 * is a DOM Document holding a full SOAP Message
	 */
	public SOAPCredential(Document envelope) {
		this.envelope = envelope;
	} 
	
	public Document getEnvelope() {
		return envelope;
	}	
}
