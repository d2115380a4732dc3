/*
 * Drives single WMS interceptors through the EnforcementFacade against an in-process HTTP server
 * that records the query it receives, so each test can check what the interceptor forwarded,
 * blocked or rewrote. setUp starts the server and fills a shared property map with a file-based
 * decision service. Each test builds a facade, usually through the gatekeeper helper, and then
 * asserts on the recorded query or on the returned Transferable. The rights allow GetMap on roads
 * and GetFeatureInfo on roads and parcels; the rivers layer has no permission at all. The last
 * test instead checks that a licence reference sent with the request ends up as a principal on the
 * shared Subject.
 */
package org.n52.security.service.gatekeeper.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.common.attributes.Attribute;
import org.n52.security.common.attributes.StringAttributeValue;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.decision.Obligation;
import org.n52.security.decision.PDPProxy;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.PDPResponseCollection;
import org.n52.security.enforcement.artifact.Transferable;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.interceptors.LicenseReferenceToPrincipalInterceptor;
import org.n52.security.enforcement.interceptors.obligation.wms.BoundingBoxExtentObligation;
import org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetFeatureInfoInterceptor;
import org.n52.security.enforcement.interceptors.wms.simplepermission.DefaultWMSGetMapInterceptor;
import org.n52.security.enforcement.interceptors.wms.simplepermission.FilterLayerFromCapabilitiesInterceptor;
import org.n52.security.service.gatekeeper.adapter.EnforcementFacade;
import org.n52.security.service.gatekeeper.loginmodule.signaturelogin.LicensePrincipal;
import org.n52.security.service.pdp.DefaultPDPProxy;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpServer;

import stubs.WMSStub;

/** The permission and license interceptors in the chain of a Gatekeeper request (Get/KVP, Post/XML, SOAP) to a local WMS. */
public class PermissionInterceptorsChainTest {
    /**
     * Capabilities served for any GetCapabilities query: an unnamed root layer titled "all"
     * holding the named layers roads and rivers, so filtering must keep the parent while removing
     * the denied child.
     */
    private static final String CAPABILITIES = "<WMS_Capabilities xmlns=\"http://www.opengis.net/wms\"><Capability>"
            + "<Layer><Title>all</Title><Layer><Name>roads</Name></Layer><Layer><Name>rivers</Name></Layer></Layer>"
            + "</Capability></WMS_Capabilities>";
    private HttpServer mWms;
    /**
     * Query string of the last request that reached the server; a test resets it to null so it can
     * prove that a denied request was never forwarded.
     */
    private String mReceived;
    /**
     * Shared by every facade call in a test; the licence test reads back the principals that the
     * interceptor added to it.
     */
    private Subject mSubject = new Subject();
    /**
     * Configuration handed to each interceptor constructor; a test may replace the decisionService
     * entry before building its interceptor.
     */
    private Map mProps = new HashMap();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; gatekeeper reads the actual port back from
        // getAddress.
        mWms = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        mWms.createContext("/wms", pExchange -> {
            mReceived = pExchange.getRequestURI().getQuery();
            // The match is a plain case-sensitive substring test on the raw query, so only the
            // exact upper-case form gets the XML capabilities; every other request gets the text
            // body "ok".
            boolean lCaps = mReceived.contains("REQUEST=GetCapabilities");
            byte[] lBody = (lCaps ? CAPABILITIES : "ok").getBytes("UTF-8");
            pExchange.getResponseHeaders().add("Content-Type", lCaps ? "application/vnd.ogc.wms_xml" : "text/plain");
            // The body length must be sent before the body is written, because the server uses it
            // to frame the response.
            pExchange.sendResponseHeaders(200, lBody.length);
            pExchange.getResponseBody().write(lBody);
            pExchange.close();
        });
        mWms.start();
        mSubject.getPrincipals().add(new UsernameIDPrincipal("alice"));
        // Only the resource and action pairs listed here are permitted to the user; rivers appears
        // in none of them, so any request for rivers alone is denied.
        String lRights = "<Rights>" + permission("roads", "GetMap") + permission("roads", "GetFeatureInfo")
                + permission("parcels", "GetFeatureInfo") + "</Rights>";
        mProps.put("decisionService", new DefaultPDPProxy(new ByteArrayInputStream(lRights.getBytes("UTF-8"))));
        mProps.put("insufficientRightsMessage", "Insufficient rights");
        mProps.put("catchbox.delta.x", "2");
        mProps.put("catchbox.delta.y", "2");
    }

    @After
    public void tearDown() {
        mWms.stop(0);
    }

    private static String permission(String pLayer, String pAction) {
        return "<Permission><Subject type=\"user\">alice</Subject><Resource>" + pLayer + "</Resource><Action>"
                + pAction + "</Action></Permission>";
    }

    /**
     * Wraps one interceptor in a fresh facade pointed at the local server and sends a Get/KVP
     * Gatekeeper request for the given query, with an optional licence element (null when none is
     * needed).
     */
    private Transferable gatekeeper(Object pInterceptor, String pQuery, Element pLicense) throws Exception {
        String lUrl = "http://localhost:" + mWms.getAddress().getPort() + "/wms";
        EnforcementFacade lFacade = new EnforcementFacade(lUrl, null, Arrays.asList(new Object[] { pInterceptor }));
        return lFacade.authorize(mSubject, lFacade.getSecureServiceRequest(
                GatekeeperRequestCreator.buildGKRequest(null, pLicense, pQuery, "Get/KVP")));
    }

    @Test
    public void getMapReachesTheWmsWithPermittedLayersOnly() throws Exception {
        DefaultWMSGetMapInterceptor lInterceptor = new DefaultWMSGetMapInterceptor(mProps);
        // LAYERS and STYLES are paired by position, so dropping rivers (index 0) must also drop
        // its style "blue", which leaves LAYERS=roads&STYLES=grey; the other parameters pass
        // through unchanged.
        gatekeeper(lInterceptor, "SERVICE=WMS&REQUEST=GetMap&LAYERS=rivers,roads&STYLES=blue,grey&WIDTH=10", null);
        assertEquals("SERVICE=WMS&REQUEST=GetMap&LAYERS=roads&STYLES=grey&WIDTH=10", mReceived);
        mReceived = null;
        try {
            // With rivers as the only layer, nothing permitted remains, so the interceptor throws
            // with the configured insufficientRightsMessage instead of forwarding an empty layer
            // list.
            gatekeeper(lInterceptor, "SERVICE=WMS&REQUEST=GetMap&LAYERS=rivers&STYLES=", null);
            fail();
        } catch (InterceptorException e) {
            assertEquals("Insufficient rights", e.getMessage());
        }
        assertNull(mReceived);
    }

    @Test
    public void getFeatureInfoDropsDeniedLayersAndLayersClickedOutsideTheirBox() throws Exception {
        // Wraps the file-based decision service so that each response also carries a bounding-box
        // obligation: roads gets the left half 0,0,50,100 and every other layer the right half
        // 50,0,100,100.
        final PDPProxy lRights = (PDPProxy) mProps.get("decisionService");
        mProps.put("decisionService", new PDPProxy() {
            public PDPResponseCollection request(PDPRequestCollection pRequests) {
                PDPResponseCollection lResponses = lRights.request(pRequests);
                for (Iterator iter = lResponses.iterator(); iter.hasNext();) {
                    PDPResponse tResponse = (PDPResponse) iter.next();
                    String tBox = tResponse.getRequest().getTarget().getResource().equals("roads") ? "0,0,50,100" : "50,0,100,100";
                    tResponse.getObligations().add(new Obligation(0, BoundingBoxExtentObligation.sType, Arrays.asList(new Object[] {
                            new Attribute(BoundingBoxExtentObligation.sType + ":bbox", new StringAttributeValue(tBox)),
                            new Attribute(BoundingBoxExtentObligation.sType + ":srs", new StringAttributeValue("EPSG:4326")) })));
                }
                return lResponses;
            }
        });
        // The image is 100x100 over the extent 0,0,100,100, so the click at pixel X=10 maps to
        // x=10. That lies inside the roads box (x 0 to 50) but outside the right-half box, so
        // parcels is dropped despite its permit, rivers is dropped as denied, and only roads is
        // queried.
        gatekeeper(new DefaultWMSGetFeatureInfoInterceptor(mProps), "REQUEST=GetFeatureInfo&QUERY_LAYERS=roads,rivers,parcels"
                + "&BBOX=0,0,100,100&SRS=EPSG:4326&WIDTH=100&HEIGHT=100&X=10&Y=10", null);
        // Only the prefix is checked, so the test pins down QUERY_LAYERS and does not depend on
        // how the remaining parameters are written back.
        assertTrue(mReceived, mReceived.startsWith("REQUEST=GetFeatureInfo&QUERY_LAYERS=roads&BBOX"));
    }

    @Test
    public void capabilitiesLoseTheDeniedLayer() throws Exception {
        Transferable lResponse = gatekeeper(new FilterLayerFromCapabilitiesInterceptor(mProps),
                "SERVICE=WMS&REQUEST=GetCapabilities", null);
        // The capabilities come back through the returned Transferable rather than mReceived,
        // because the interceptor rewrites the WMS response.
        String lCapabilities = lResponse.getPayload().toString();
        assertTrue(lCapabilities, lCapabilities.contains("<Name>roads</Name>") && lCapabilities.contains("<Title>all"));
        assertFalse(lCapabilities, lCapabilities.contains("rivers"));
        // The Content-Type set by the local server has to survive the filtering step.
        assertEquals("application/vnd.ogc.wms_xml", lResponse.getAttributeValue("Content-Type"));
    }

    @Test
    public void xmlRequestsAreDecidedLikeTheirKvpForms() throws Exception {
        // Uses the web application's own rights file and a WMSStub that offers roads, rivers and
        // cities; under those rights rivers is denied while roads and cities stay visible.
        mProps.put("decisionService", new DefaultPDPProxy(new FileInputStream("src/main/webapp/WEB-INF/rights.xml")));
        WMSStub lWms = new WMSStub(0, new String[] {"roads", "rivers", "cities"});
        // All three interceptors share one facade, so each XML request must be routed to the
        // interceptor that matches its operation.
        EnforcementFacade lFacade = new EnforcementFacade(lWms.getURL(), null, Arrays.asList(new Object[] {
                new DefaultWMSGetMapInterceptor(mProps), new DefaultWMSGetFeatureInfoInterceptor(mProps),
                new FilterLayerFromCapabilitiesInterceptor(mProps) }));
        String lGetMap = "<GetMap version=\"1.1.1\"><Layers>rivers</Layers><Styles></Styles><SRS>EPSG:4326</SRS>"
                + "<BBOX>7,49,9.5,51</BBOX><Width>33</Width><Height>22</Height><Format>image/png</Format></GetMap>";
        String[] lBindings = {"Post/XML", "SOAP"};
        try {
            try {
                // The XML GetMap for rivers must fail just like its KVP form, with the same
                // message.
                authorize(lFacade, lGetMap, "Post/XML");
                fail();
            } catch (InterceptorException e) {
                assertEquals("Insufficient rights", e.getMessage());
            }
            // Swapping the layer to roads turns the same document into a permitted request, and
            // the stub answers with the requested PNG format.
            Transferable lMap = authorize(lFacade, lGetMap.replace("rivers", "roads"), "Post/XML");
            assertEquals("image/png", lMap.getAttributeValue("Content-Type"));
            // The same GetCapabilities document is sent once per binding, and the filtered result
            // is expected to be identical for both.
            for (int i = 0; i < lBindings.length; i++) {
                String lCaps = authorize(lFacade, "<GetCapabilities service=\"WMS\" version=\"1.1.1\"/>", lBindings[i]).toString();
                assertTrue(lCaps, lCaps.contains("<Name>roads</Name>") && lCaps.contains("<Name>cities</Name>") && !lCaps.contains("rivers"));
            }
        } finally {
            // The stub holds a listening socket, so it is stopped even when an assertion fails.
            lWms.stop();
        }
    }

    /**
     * Like gatekeeper, but for a facade the caller has already built, with any binding and no
     * licence element.
     */
    private Transferable authorize(EnforcementFacade pFacade, String pRequest, String pBinding) throws Exception {
        return pFacade.authorize(mSubject, pFacade.getSecureServiceRequest(
                GatekeeperRequestCreator.buildGKRequest(null, null, pRequest, pBinding)));
    }

    @Test
    public void licenseReferenceBecomesALicensePrincipal() throws Exception {
        // A SAML 2.0 assertion whose only attribute is the licenseID attribute with value lic-42.
        Element lLicense = DOMParser.createNew(DOMParserOptions.getDefault()).parse(new InputSource(new StringReader(
                "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:AttributeStatement>"
                + "<saml:Attribute Name=\"urn:opengeospatial:ows4:geodrm:licenseID\"><saml:AttributeValue>lic-42"
                + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement></saml:Assertion>"))).getDocumentElement();
        // The interceptor gets an empty configuration, so it needs nothing beyond the licence
        // element in the request to add the principal.
        gatekeeper(new LicenseReferenceToPrincipalInterceptor(new HashMap()), "SERVICE=WMS&REQUEST=GetMap&LAYERS=roads", lLicense);
        Set lLicenses = mSubject.getPrincipals(LicensePrincipal.class);
        // Exactly one LicensePrincipal is expected, so the interceptor must add it once per
        // request and not duplicate it.
        assertEquals(1, lLicenses.size());
        LicensePrincipal lPrincipal = (LicensePrincipal) lLicenses.iterator().next();
        // The principal keeps the whole assertion, checked here through its root namespace, as
        // well as the extracted ID.
        assertEquals("urn:oasis:names:tc:SAML:2.0:assertion", lPrincipal.getLicenseAssertion().getDocumentElement().getNamespaceURI());
        assertEquals("lic-42", lPrincipal.getLicenseID());
    }
}
