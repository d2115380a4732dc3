package org.n52.security.service.gatekeeper;

import java.io.StringReader;
import java.util.Map;

import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.dataretrieval.AxisDataLocator;
import org.apache.axis2.dataretrieval.Data;
import org.apache.axis2.dataretrieval.DataRetrievalException;
import org.apache.axis2.dataretrieval.DataRetrievalRequest;
import org.apache.axis2.dataretrieval.OutputForm;
import org.n52.security.service.config.EnforcementPointConfig;
import org.n52.security.service.config.SecurityConfig;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;

/**
 * The WS-Policy document of a Gatekeeper service's preconditions, which the <code>metadataExchange</code>
 * module answers for the dialect <code>http://schemas.xmlsoap.org/ws/2004/09/policy</code> (services.xml
 * names this class as its <code>dialectLocator</code>): an <code>IdentityPrecondition</code> with the AuthN
 * service of the enforcement point's property <code>authnServiceURL</code> and a
 * <code>LicensePrecondition</code> with the license broker of its property <code>licenseBrokerURL</code>;
 * a precondition whose property is not set is left out.
 */
public class PreconditionsDataLocator implements AxisDataLocator {

    /** Token type of the AuthN service's SAML ticket. */
    public static final String ID_TOKEN_TYPE = "urn:opengeospatial:authNMethod:OWS:1.0:samlresponse";

    /** Token type of a license reference (a SAML 2.0 assertion). */
    public static final String LICENSE_TOKEN_TYPE = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";

    public Data[] getData(DataRetrievalRequest pRequest, MessageContext pMsgCtx) throws DataRetrievalException {
        // the module asks once per output form; the policy is given inline only
        if (pRequest.getOutputForm() != null && pRequest.getOutputForm() != OutputForm.INLINE_FORM) {
            return new Data[0];
        }
        Map lProperties;
        try {
            SecurityConfig lConfig = Axis2SecurityConfigUtil.getSecurityConfig(pMsgCtx);
            EnforcementPointConfig lEnforcementPoint = lConfig.getServiceConfig("Gatekeeper").getEnforcementPointConfig(
                    pMsgCtx.getAxisService().getName());
            lProperties = lEnforcementPoint.getProperties();
        } catch (Exception e) {
            throw new DataRetrievalException("No enforcement point configured for " + pMsgCtx.getAxisService().getName(), e);
        }
        String lPolicy = "<wsp:Policy xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\""
                + " xmlns:wsu=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\""
                + " xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:geodrm=\"urn:ogc:ows4:geodrm:licensing\""
                + " xmlns:gk=\"http://gatekeeper.service.security.n52.org\"><wsp:ExactlyOne><wsp:All><gk:Preconditions>"
                + precondition("IdentityPrecondition", lProperties.get("authnServiceURL"),
                        "<wsse:SecurityToken><wsse:TokenType>" + ID_TOKEN_TYPE + "</wsse:TokenType></wsse:SecurityToken>")
                + precondition("LicensePrecondition", lProperties.get("licenseBrokerURL"),
                        "<geodrm:LicenseToken><wsse:TokenType>" + LICENSE_TOKEN_TYPE + "</wsse:TokenType></geodrm:LicenseToken>")
                + "</gk:Preconditions></wsp:All></wsp:ExactlyOne></wsp:Policy>";
        return new Data[] {new Data(OMXMLBuilderFactory.createOMBuilder(new StringReader(lPolicy)).getDocumentElement(),
                null)};
    }

    private static String precondition(String pId, Object pUrl, String pToken) {
        if (pUrl == null) {
            return "";
        }
        String lUrl = pUrl.toString().replaceAll("&", "&amp;").replaceAll("<", "&lt;");
        return "<wsp:Policy wsu:Id=\"" + pId + "\"><wsse:RelatedService><wsa:EndpointReference><wsa:Address>" + lUrl
                + "</wsa:Address></wsa:EndpointReference></wsse:RelatedService>" + pToken + "</wsp:Policy>";
    }
}
