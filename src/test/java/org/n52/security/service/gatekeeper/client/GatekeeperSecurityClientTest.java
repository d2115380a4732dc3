/*
 * Exercises GatekeeperSecurityClient against the Gatekeeper web application in Jetty, wired
 * through rewritten URLs in a copy of the sample configuration to WMSStub, AuthNServiceStub,
 * LicenseBrokerStub and RemotePDPStub. start also clears the License Manager's saved files and
 * stores license lic-1. It adds a Recorder interceptor before each ExceptionHandler element so
 * tests can see the license reference reaching the chain. A client first gets its preconditions
 * (identity, then license) and the matching handler, supplies credentials or a license reference,
 * and only then sends requests through doRequest with the facade URL.
 */
package org.n52.security.service.gatekeeper.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.naming.CompositeName;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.security.enforcement.artifact.StreamPayload;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.artifact.TransferableFactory;
import org.n52.security.enforcement.chain.Interceptor;
import org.n52.security.enforcement.chain.InterceptorRequest;
import org.n52.security.enforcement.chain.InterceptorResponse;
import org.n52.security.enforcement.chain.SecuredServiceRequest;
import org.n52.security.precondition.Precondition;
import org.n52.security.service.base.ServiceException;
import org.n52.security.service.config.XmlSecurityConfig;
import org.n52.security.service.config.support.axis2.Axis2SecurityConfigUtil;
import org.n52.security.service.gatekeeper.adapter.EnforcementFacade;
import org.n52.security.service.gatekeeper.precondition.IDPreconditionHandler;
import org.n52.security.service.gatekeeper.precondition.LicenseReferencePreconditionHandler;
import org.n52.security.service.licman.LicenseFactory;
import org.n52.security.service.licman.LicenseFactoryTest;
import org.n52.security.service.licman.client.LicenseManagerClient;
import org.n52.security.service.licman.impl.PolicyAdminServiceImpl;
import org.n52.security.service.licman.util.ConfigProperties;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import stubs.AuthNServiceStub;
import stubs.LicenseBrokerStub;
import stubs.RemotePDPStub;
import stubs.WMSStub;

/**
 * GatekeeperSecurityClient against the Gatekeeper web application (Jetty) with the WMS, AuthN, license
 * broker and remote PDP stand-ins: preconditions by WS-MetadataExchange, their handlers, and requests through the
 * Gatekeeper; the License Manager's store holds lic-1 (alice may GetMap layerA).
 */
public class GatekeeperSecurityClientTest {
    /**
     * Facade address passed to every doRequest; the capabilities the client returns must name it
     * instead of the Gatekeeper URL.
     */
    private static URL FACADE;
    private static final String GET_MAP = "SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS=roads&STYLES=&SRS=EPSG:4326"
            + "&BBOX=0,0,10,10&WIDTH=40&HEIGHT=20&FORMAT=image/png";
    private static WMSStub sWms;
    private static AuthNServiceStub sAuthN;
    private static LicenseBrokerStub sBroker;
    private static RemotePDPStub sPdp;
    private static Server sServer;
    private static String sGatekeeper, sAuthNUrl, sBrokerUrl;
    /**
     * Written by Recorder on each request that passes the chain and read by the license test;
     * static, because the Gatekeeper creates Recorder itself from the class name in the
     * configuration.
     */
    private static Object sLicenseReference;

    /** Records the license reference that reaches the Gatekeeper's chain. */
    public static class Recorder implements Interceptor {
        public Recorder(Map pProperties) {
        }

        public SecuredServiceRequest doRequest(Subject pSubject, InterceptorRequest pRequest) {
            // Stores whatever the LICENSE_REFERENCE attribute holds, null included, overwriting
            // the value from the previous request.
            sLicenseReference = pRequest.getRequest().getAttributeValue(EnforcementFacade.LICENSE_REFERENCE);
            return pRequest.getRequest();
        }

        public Transferable doResponse(Subject pSubject, InterceptorResponse pResponse) {
            return pResponse.getResponse();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        FACADE = new URL("http://facade.example/wms");
        sWms = new WMSStub(0, new String[] {"roads", "rivers", "layerA"});
        sPdp = new RemotePDPStub();
        // Deleting the policy save directory and the license index empties the store, so lic-1 is
        // the only license added in this run.
        FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("pap.file.savedir")));
        FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("license.index.file")));
        new PolicyAdminServiceImpl().add(new CompositeName("lic-1"), LicenseFactory.getInstance().create(
                LicenseFactoryTest.licenseDocument(), true, true));
        sAuthN = new AuthNServiceStub("alice", "secret");
        sAuthNUrl = "http://localhost:" + sAuthN.start(0) + "/";
        // The connector is opened before start so its port is known early: the Gatekeeper URL has
        // to go into the broker catalogue and the configuration before the server starts.
        sServer = new Server();
        ServerConnector lConnector = new ServerConnector(sServer);
        // Bound to localhost so the port and host match the URL built below and used as the
        // catalogue key.
        lConnector.setHost("localhost");
        sServer.addConnector(lConnector);
        lConnector.open();
        sGatekeeper = "http://localhost:" + lConnector.getLocalPort() + "/security/services/WMS";
        Map lCatalogue = new HashMap();
        // The catalogue is keyed by product id, the Gatekeeper URL; the LicensedWMS point gets a
        // single offer.
        lCatalogue.put(sGatekeeper, new String[] {"GetMap for one month", "GetMap for one year"});
        lCatalogue.put(sGatekeeper.replace("WMS", "LicensedWMS"), new String[] {"GetMap of layerA"});
        sBroker = new LicenseBrokerStub(lCatalogue);
        sBrokerUrl = "http://localhost:" + sBroker.start(0) + "/";
        File lDir = Files.createTempDirectory("gatekeeper").toFile();
        File lConfig = new File(lDir, "security-config.xml");
        // The sample addresses on ports 8092, 8091, 8093 and 8094 become the WMS, AuthN, broker
        // and PDP URLs of this run, and a Recorder element is inserted before every
        // ExceptionHandler element.
        Files.writeString(lConfig.toPath(), Files.readString(new File("src/main/webapp/WEB-INF/security-config.xml")
                .toPath()).replace("http://localhost:8092/wms", sWms.getURL()).replace("http://localhost:8091/", sAuthNUrl)
                .replace("http://localhost:8093/", sBrokerUrl).replace("http://localhost:8094/", "http://localhost:"
                        + sPdp.start(0) + "/").replace("<ExceptionHandler ", "<Interceptor class=\""
                        + Recorder.class.getName() + "\"/><ExceptionHandler "));
        Files.copy(new File("src/main/webapp/WEB-INF/rights.xml").toPath(), new File(lDir, "rights.xml").toPath());
        WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/security");
        lWebApp.setParentLoaderPriority(true);
        lWebApp.setAttribute(Axis2SecurityConfigUtil.CONFIG_ATTRIBUTE, new XmlSecurityConfig(lConfig));
        sServer.setHandler(lWebApp);
        sServer.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        sServer.stop();
        sWms.stop();
        sAuthN.stop();
        sBroker.stop();
        sPdp.stop();
    }

    /**
     * A new client for each call, so handler state set in one test does not carry into another.
     */
    private static GatekeeperSecurityClient client() throws Exception {
        return new GatekeeperSecurityClient(new URL(sGatekeeper), "facade");
    }

    /** The precondition of the type, as getPreconditions gives it (identity first, then license). */
    private static Precondition precondition(GatekeeperSecurityClient pClient, String pType) throws Exception {
        // The index relies on getPreconditions listing identity first and license second; the type
        // assert fails on any other order.
        List lPreconditions = pClient.getPreconditions();
        Precondition lPrecondition = (Precondition) lPreconditions.get(pType.startsWith("Identity") ? 0 : 1);
        assertEquals(pType, lPrecondition.getType());
        return lPrecondition;
    }

    private static Transferable getRequest(String pQuery) {
        // A text/plain transferable whose content is the KVP query; the third argument is null.
        return TransferableFactory.getInstance().createTextualTransferable("text/plain", pQuery, null);
    }

    @Test
    public void preconditionsComeWithUrlAndTokenType() throws Exception {
        GatekeeperSecurityClient lClient = client();
        Map lIdentity = precondition(lClient, "IdentityPrecondition").getParams();
        // The identity precondition carries the AuthN URL written into the configuration, and the
        // license one carries the broker URL.
        assertEquals(sAuthNUrl, lIdentity.get("url"));
        assertEquals("urn:opengeospatial:authNMethod:OWS:1.0:samlresponse", lIdentity.get("tokenType"));
        Map lLicense = precondition(lClient, "LicensePrecondition").getParams();
        assertEquals(sBrokerUrl, lLicense.get("url"));
        assertTrue(lLicense.get("tokenType").toString().endsWith("#SAMLV2.0"));
    }

    @Test
    public void identityPreconditionThenCapabilitiesAndMap() throws Exception {
        GatekeeperSecurityClient lClient = client();
        IDPreconditionHandler lHandler = (IDPreconditionHandler) lClient.getPreconditionHandler(
                precondition(lClient, "IdentityPrecondition"));
        try {
            // A wrong password already fails inside setCredentials, with AuthenticationFailed in
            // the ServiceException message.
            lHandler.setCredentials("alice", "wrong");
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("AuthenticationFailed"));
        }
        lHandler.setCredentials("alice", "secret");
        String lCapabilities = lClient.doRequest(getRequest("SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1"),
                "HTTP_GET", FACADE).getPayload().toString();
        // Capabilities come back with links rewritten to the facade URL followed by "?", and
        // without the Gatekeeper's address.
        assertTrue(lCapabilities, lCapabilities.contains("<AccessConstraints>none</AccessConstraints>"));
        assertTrue(lCapabilities.contains("xlink:href=\"http://facade.example/wms?\""));
        assertFalse(lCapabilities.contains(sGatekeeper));
        Transferable lMap = lClient.doRequest(getRequest(GET_MAP), "HTTP_GET", FACADE);
        assertEquals("image/png", lMap.getAttributeValue("Content-Type"));
        // The map arrives as a StreamPayload whose decoded image has the requested width of 40.
        assertTrue(lMap.getPayload() instanceof StreamPayload);
        assertEquals(40, ImageIO.read(lMap.getPayload().getAsStream()).getWidth());
    }

    @Test
    public void licensePreconditionFetchesTheModelAndSendsTheReference() throws Exception {
        GatekeeperSecurityClient lClient = client();
        Precondition lLicense = precondition(lClient, "LicensePrecondition");
        LicenseReferencePreconditionHandler lHandler = (LicenseReferencePreconditionHandler) lClient
                .getPreconditionHandler(lLicense);
        String lModel = lHandler.getLicenseModel().toString();
        // The broker answers the model for the product id equal to the Gatekeeper URL, with its
        // catalogue offers such as "GetMap for one year".
        assertTrue(lModel, lModel.contains("productId=\"" + sGatekeeper + "\""));
        assertTrue(lModel.contains("GetMap for one year"));
        try {
            // Gatekeeper URL plus "2" has no catalogue entry, so getPreconditionHandler fails with
            // a RuntimeException naming an unknown product.
            new GatekeeperSecurityClient(new URL(sGatekeeper + "2"), "facade").getPreconditionHandler(lLicense);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Unknown product"));
        }
        ((IDPreconditionHandler) lClient.getPreconditionHandler(precondition(lClient, "IdentityPrecondition")))
                .setCredentials("alice", "secret");
        // Namespace-aware parsing keeps the saml namespace on the element handed to setLicRef.
        DocumentBuilderFactory lFactory = DocumentBuilderFactory.newInstance();
        lFactory.setNamespaceAware(true);
        lHandler.setLicRef(lFactory.newDocumentBuilder().parse(new InputSource(new StringReader(
                "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"license-7\"/>")))
                .getDocumentElement());
        lClient.doRequest(getRequest(GET_MAP), "HTTP_GET", FACADE);
        // Recorder saw the reference with ID license-7, so setLicRef sends it along with the
        // request.
        assertTrue(String.valueOf(sLicenseReference), String.valueOf(sLicenseReference).contains("license-7"));
    }

    @Test
    public void licenseReferenceGetsTheLicensedLayerAndNoOther() throws Exception {
        String lLicensedWMS = sGatekeeper.replace("WMS", "LicensedWMS");
        String lLicenseManager = sGatekeeper.replace("services/WMS", "axis/services/LicenseManager");
        // The first license reference that the License Manager deployed in the same web app
        // returns for alice and layerA.
        Element lReference = (Element) new LicenseManagerClient(lLicenseManager).getLicenseReferences("alice", "layerA")[0]
                .getDomNode();
        // the reference names the License Manager of LicenseManagerConfig.properties (port 8080): this test's instead
        lReference.getElementsByTagNameNS("*", "AttributeValue").item(1).getFirstChild().setNodeValue(lLicenseManager);
        GatekeeperSecurityClient lClient = new GatekeeperSecurityClient(new URL(lLicensedWMS), "facade");
        ((IDPreconditionHandler) lClient.getPreconditionHandler(precondition(lClient, "IdentityPrecondition")))
                .setCredentials("alice", "secret");
        ((LicenseReferencePreconditionHandler) lClient.getPreconditionHandler(precondition(lClient,
                "LicensePrecondition"))).setLicRef(lReference);
        // lic-1 allows GetMap on layerA, so that request returns a PNG, while the roads request
        // below fails with Insufficient rights.
        Transferable lMap = lClient.doRequest(getRequest(GET_MAP.replace("roads", "layerA")), "HTTP_GET", FACADE);
        assertEquals("image/png", lMap.getAttributeValue("Content-Type"));
        try {
            lClient.doRequest(getRequest(GET_MAP), "HTTP_GET", FACADE);
            fail();
        } catch (ServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Insufficient rights"));
        }
    }

    @Test(expected = ServiceException.class)
    public void requestWithoutIdentityFails() throws Exception {
        // No identity handler has been given credentials, so the request must fail.
        client().doRequest(getRequest(GET_MAP), "HTTP_GET", FACADE);
    }

    @Test
    public void failedGatekeeperCallIsAServiceException() throws Exception {
        try {
            // There is no service at Gatekeeper URL plus "2"; the failed call surfaces as a
            // ServiceException with code ServiceError.
            new GatekeeperSecurityClient(new URL(sGatekeeper + "2"), "facade").doRequest(getRequest(GET_MAP), "HTTP_GET",
                    FACADE);
            fail();
        } catch (ServiceException e) {
            assertEquals("ServiceError", e.getCode());
        }
    }

    /** An XML answer whose root element starts with an element, not text. */
    @Test
    public void featureInfoIsTheXmlResponse() throws Exception {
        GatekeeperSecurityClient lClient = client();
        ((IDPreconditionHandler) lClient.getPreconditionHandler(precondition(lClient, "IdentityPrecondition")))
                .setCredentials("alice", "secret");
        Transferable lInfo = lClient.doRequest(getRequest(GET_MAP.replace("GetMap", "GetFeatureInfo")
                + "&QUERY_LAYERS=roads&X=3&Y=4"), "HTTP_GET", FACADE);
        // The answer keeps Content-Type text/xml, and its payload holds the WMS's Layer element
        // for roads at 3,4.
        assertEquals("text/xml", lInfo.getAttributeValue("Content-Type"));
        String lXml = lInfo.getPayload().toString();
        assertTrue(lXml, lXml.contains("<Layer name=\"roads\" x=\"3\" y=\"4\""));
    }

    /** Called from within an Axis2 service, the client's calls add no service to that service's configuration. */
    @Test
    public void callsFromWithinAServiceLeaveNoClientServiceBehind() throws Exception {
        // An Axis2 context built with no repository or axis2.xml (both null) is made the thread's
        // current message context, so the client runs as if inside a service.
        ConfigurationContext lContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
        MessageContext.setCurrentMessageContext(lContext.createMessageContext());
        try {
            client().getPreconditions();
            // This request has no credentials and fails; the catch then checks that neither
            // getPreconditions nor doRequest registered a service in that context's configuration.
            client().doRequest(getRequest(GET_MAP), "HTTP_GET", FACADE);
            fail();
        } catch (ServiceException e) {
            assertEquals(0, lContext.getAxisConfiguration().getServices().size());
        } finally {
            // Clearing the current message context and terminating the context keep them from
            // carrying over into later tests on the same thread.
            MessageContext.setCurrentMessageContext(null);
            lContext.terminate();
        }
    }
}
