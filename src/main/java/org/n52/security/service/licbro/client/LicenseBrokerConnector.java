package org.n52.security.service.licbro.client;

import java.net.URL;

import javax.xml.soap.SOAPElement;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.PrefixedQName;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.log4j.Logger;
import org.n52.security.service.base.ServiceException;

/**
 * Asks a license broker (Axis 1, SOAP 1.1) for the license model of products: the request
 * <code>geodrm:GetLicenseModel</code> names each product in a <code>geodrm:ProductId</code>.
 */
public final class LicenseBrokerConnector {

    /** Namespace of the license broker's messages. */
    public static final String NAMESPACE = "urn:ogc:ows4:geodrm:licensing";

    private static Logger sLogger = Logger.getLogger(LicenseBrokerConnector.class);

    private LicenseBrokerConnector() {
    }

    /**
     * @return the broker's answer, whose body holds a <code>geodrm:LicenseModel</code> per product.
     * @throws ServiceException if the broker answers a SOAP fault (e.g. an unknown product) or can't be
     *         reached.
     */
    public static SOAPEnvelope getLicenseModel(String[] pProductIds, String pUrl) throws ServiceException {
        try {
            SOAPBodyElement lRequest = new SOAPBodyElement(new PrefixedQName(NAMESPACE, "GetLicenseModel", "geodrm"));
            for (int i = 0; i < pProductIds.length; i++) {
                SOAPElement lProduct = lRequest.addChildElement("ProductId", "geodrm");
                lProduct.addTextNode(pProductIds[i]);
            }
            SOAPEnvelope lEnvelope = new SOAPEnvelope();
            lEnvelope.addBodyElement(lRequest);
            Call lCall = (Call) new Service().createCall();
            lCall.setTargetEndpointAddress(new URL(pUrl));
            lCall.setSOAPActionURI("urn:getLicenseModel");
            sLogger.debug("Requesting the license model from " + pUrl);
            return lCall.invoke(lEnvelope);
        } catch (Exception e) {
            throw new ServiceException("License broker request failed: " + e.getMessage(), "LicenseBrokerError", e);
        }
    }
}
