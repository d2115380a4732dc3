/*
 * End-to-end test: an embedded Jetty server runs the web application, whose DecisionService
 * fetches the referenced licenses from the License Manager of the same server. start empties the
 * store and loads pdp-license.xml twice, once as lic-pdp and once, with its id and a date
 * rewritten, as lic-expired; then it starts the server. request reuses
 * LicensePolicyFinderModuleTest.request and points the license manager URL at this server, and
 * decision pulls the decision word out of the response text. The tests cover single requests, two
 * requests answered in order, and the Reset operation.
 */
package org.n52.security.service.pdp.xacml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.naming.CompositeName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.service.licman.LicenseFactory;
import org.n52.security.service.licman.impl.PolicyAdminServiceImpl;
import org.n52.security.service.licman.license.LicenseDocument;
import org.n52.security.service.licman.util.ConfigProperties;
import org.n52.security.service.pdp.xacml.policyfinder.LicensePolicyFinderModuleTest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xacml.context.RequestDocument;
import org.xacml.context.ResponseDocument;

/**
 * XACML1PDPRequestor against the DecisionService of the web application, which fetches the referenced licenses
 * (lic-pdp, and lic-expired outside its validity) from the License Manager of the same web application.
 */
public class XACML1PDPRequestorTest {
    private static Server sServer;
    /**
     * Base URL of the Axis services; DecisionService and LicenseManager are appended to it.
     */
    private static String sBase;

    @BeforeClass
    public static void start() throws Exception {
        FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("pap.file.savedir")));
        FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("license.index.file")));
        // Read as text so that the second license can be derived by string replacement.
        String lLicense = IOUtils.toString(XACML1PDPRequestorTest.class.getResourceAsStream("/pdp-license.xml"),
                StandardCharsets.UTF_8);
        PolicyAdminServiceImpl lStore = new PolicyAdminServiceImpl();
        // Not signed, with policies read, using the same flags as LicenseFactoryTest.
        lStore.add(new CompositeName("lic-pdp"), LicenseFactory.getInstance().create(LicenseDocument.Factory.parse(lLicense).getLicense(), false, true));
        // Renaming gives the id lic-expired, and the rewritten date string puts this copy outside
        // its validity, as the class comment states.
        lStore.add(new CompositeName("lic-expired"), LicenseFactory.getInstance().create(LicenseDocument.Factory.parse(lLicense
                .replace("lic-pdp", "lic-expired").replace("2100-01-01", "2001-01-01")).getLicense(), false, true));
        sServer = new Server(0);
        WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/security");
        lWebApp.setParentLoaderPriority(true);
        sServer.setHandler(lWebApp);
        sServer.start();
        sBase = sServer.getURI().toString().replaceAll("/$", "") + "/axis/services/";
    }

    @AfterClass
    public static void stop() throws Exception {
        sServer.stop();
    }

    private static RequestDocument request(String pResource, String pAction, String pLicenseId) throws Exception {
        Element lRequest = LicensePolicyFinderModuleTest.request(pResource, pAction, pLicenseId);
        NodeList lValues = lRequest.getElementsByTagNameNS("*", "AttributeValue");
        for (int i = 0; i < lValues.getLength(); i++) {
            // Swaps the placeholder manager URL built by the shared request for this server's
            // License Manager, so the DecisionService fetches licenses from the stores filled in
            // start.
            if (lValues.item(i).getTextContent().equals("http://localhost/licman")) {
                lValues.item(i).setTextContent(sBase + "LicenseManager");
            }
        }
        // The owner document is parsed, not the element, so RequestDocument receives a complete
        // document.
        return RequestDocument.Factory.parse(lRequest.getOwnerDocument());
    }

    private static String decision(ResponseDocument pResponse) {
        // (?s) lets . cross line breaks. The greedy prefix backtracks to the last "Decision>"
        // followed by a word, so "<Decision>Permit</Decision>" yields "Permit"; the closing tag
        // never matches because "<" follows it.
        return pResponse.xmlText().replaceAll("(?s).*Decision>(\\w+)<.*", "$1");
    }

    @Test
    public void decidesWithTheReferencedLicense() throws Exception {
        XACML1PDPRequestor lRequestor = new XACML1PDPRequestor(sBase + "DecisionService");
        assertEquals("Permit", decision(lRequestor.executeRequest(request("layerA", "GetMap", "lic-pdp"))));
        assertEquals("Deny", decision(lRequestor.executeRequest(request("layerA", "GetFeatureInfo", "lic-pdp"))));
        // Without a license reference no policy applies.
        assertEquals("NotApplicable", decision(lRequestor.executeRequest(request("layerA", "GetMap", null))));
        String lExpired = lRequestor.executeRequest(request("layerA", "GetMap", "lic-expired")).xmlText();
        // The expired license shows up as a processing-error status in the response text.
        assertTrue(lExpired, lExpired.contains("urn:oasis:names:tc:xacml:1.0:status:processing-error"));
    }

    @Test
    public void requestSetAnswersInOrderAndResetSucceeds() throws Exception {
        // With the second constructor argument true, two requests are sent together; the answers
        // must keep request order, GetFeatureInfo denied first, GetMap permitted second.
        ResponseDocument[] lResponses = new XACML1PDPRequestor(sBase + "DecisionService", true).executeRequest(
                new RequestDocument[] {request("layerA", "GetFeatureInfo", "lic-pdp"), request("layerA", "GetMap", "lic-pdp")});
        assertEquals(2, lResponses.length);
        assertEquals("Deny", decision(lResponses[0]));
        assertEquals("Permit", decision(lResponses[1]));
        SOAPEnvelope lReset = new SOAPEnvelope();
        // An empty Reset element in the decision service namespace is the whole request body.
        lReset.addBodyElement(new SOAPBodyElement(XACML1SOAPDecisionServiceAdapter.NAMESPACE_DECISIONSERVICE, "Reset"));
        Call lCall = (Call) new Service().createCall();
        lCall.setTargetEndpointAddress(sBase + "DecisionService");
        Element lAnswer = lCall.invoke(lReset).getFirstBody().getAsDOM();
        assertEquals("ResetResponse", lAnswer.getLocalName());
        // The service reports a reset as a ResetResponse with success="true".
        assertEquals("true", lAnswer.getAttribute("success"));
    }
}
