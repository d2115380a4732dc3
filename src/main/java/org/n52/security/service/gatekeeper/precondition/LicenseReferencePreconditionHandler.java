package org.n52.security.service.gatekeeper.precondition;

import org.apache.axis.message.SOAPEnvelope;
import org.n52.security.precondition.Precondition;
import org.n52.security.precondition.PreconditionHandler;
import org.w3c.dom.Node;

/**
 * Satisfies a <code>LicensePrecondition</code>: keeps the license model that the license broker at the
 * precondition's <code>url</code> offers for the service, and the license reference the client holds.
 */
public class LicenseReferencePreconditionHandler implements PreconditionHandler {

    private Precondition m_precondition;

    private LicenseReferenceResultListener m_listener;

    private SOAPEnvelope m_licenseModel;

    private Node m_licRef;

    public LicenseReferencePreconditionHandler(Precondition pPrecondition, LicenseReferenceResultListener pListener) {
        m_precondition = pPrecondition;
        m_listener = pListener;
    }

    /**
     * Keeps the license broker's answer (the license model).
     */
    public void setLicenseModel(SOAPEnvelope pLicenseModel) {
        m_licenseModel = pLicenseModel;
    }

    /**
     * @return the license broker's answer that <code>setLicenseModel(SOAPEnvelope)</code> kept.
     */
    public SOAPEnvelope getLicenseModel() {
        return m_licenseModel;
    }

    /**
     * Takes the license reference (a SAML assertion element) that the client holds and tells the listener.
     */
    public void setLicRef(Node pLicRef) {
        m_licRef = pLicRef;
        m_listener.licenseReferenceAvailable(this);
    }

    /**
     * @return the license reference, or <code>null</code> before <code>setLicRef</code>.
     */
    public Node getLicRef() {
        return m_licRef;
    }
}
