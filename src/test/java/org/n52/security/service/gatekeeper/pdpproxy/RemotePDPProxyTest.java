/*
 * Checks the proxy that RemotePDPFactory creates against a local PDP stub, which decides using a
 * licence fetched from the License Manager running in the web application under Jetty. The test
 * first clears the saved policy directory and licence index and registers licence lic-pdp, so the
 * server starts from a known store. It then gives one user a LicensePrincipal that points at the
 * server's LicenseManager endpoint and sends two requests whose responses come back in request
 * order. A second user without a licence must cause a DecisionProcessingException.
 */
package org.n52.security.service.gatekeeper.pdpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringReader;
import java.util.Iterator;

import javax.naming.CompositeName;
import javax.security.auth.Subject;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.n52.security.authentication.principals.UsernameIDPrincipal;
import org.n52.security.common.attributes.Attribute;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.decision.Obligation;
import org.n52.security.decision.PDPProxy;
import org.n52.security.decision.PDPRequest;
import org.n52.security.decision.PDPRequestCollection;
import org.n52.security.decision.PDPResponse;
import org.n52.security.decision.Target;
import org.n52.security.service.gatekeeper.loginmodule.signaturelogin.LicensePrincipal;
import org.n52.security.service.licman.LicenseFactory;
import org.n52.security.service.licman.impl.PolicyAdminServiceImpl;
import org.n52.security.service.licman.license.LicenseDocument;
import org.n52.security.service.licman.util.ConfigProperties;
import org.xml.sax.InputSource;

import stubs.RemotePDPStub;

/**
 * RemotePDPFactory's proxy against the remote PDP stand-in, which decides with the license that the License Manager
 * of the web application (Jetty) returns for the license reference sent in the header.
 */
public class RemotePDPProxyTest {

    @Test
    public void remotePDPDecidesWithTheSubjectsLicense() throws Exception {
        // Deleting the saved policies and the licence index first keeps licences from earlier runs
        // out of the store before lic-pdp is added.
        FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("pap.file.savedir")));
        FileUtils.deleteQuietly(new File(ConfigProperties.getConfig("license.index.file")));
        new PolicyAdminServiceImpl().add(new CompositeName("lic-pdp"), LicenseFactory.getInstance().create(
                LicenseDocument.Factory.parse(getClass().getResourceAsStream("/pdp-license.xml")).getLicense(), false, true));
        // Port 0 picks a free port; the real address is read back later from getURI.
        Server lServer = new Server(0);
        WebAppContext lWebApp = new WebAppContext("src/main/webapp", "/security");
        // Parent loader priority makes the web application load classes from the test classpath,
        // so it sees the same configuration and licence store that this test just wrote.
        lWebApp.setParentLoaderPriority(true);
        lServer.setHandler(lWebApp);
        lServer.start();
        RemotePDPStub lStub = new RemotePDPStub();
        RemotePDPFactory lFactory = new RemotePDPFactory();
        // start(0) binds the stub to a free port and returns the port actually used, which becomes
        // part of the remote location.
        lFactory.setRemoteLocation("http://localhost:" + lStub.start(0) + "/pdp");
        try {
            Subject lAlice = new Subject();
            lAlice.getPrincipals().add(new UsernameIDPrincipal("alice"));
            String lAttribute = "<saml:Attribute Name=\"urn:opengeospatial:ows4:geodrm:";
            // The licence manager URL is the server URI with any trailing slash removed, followed
            // by /axis/services/LicenseManager, so the stub can fetch lic-pdp from the running web
            // application.
            lAlice.getPrincipals().add(new LicensePrincipal(DOMParser.createNew(DOMParserOptions.getDefault()).parse(
                    new InputSource(new StringReader("<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
                    + "<saml:AttributeStatement>" + lAttribute + "licenseID\"><saml:AttributeValue>lic-pdp</saml:AttributeValue>"
                    + "</saml:Attribute>" + lAttribute + "licenseManagerURL\"><saml:AttributeValue>"
                    + lServer.getURI().toString().replaceAll("/$", "") + "/axis/services/LicenseManager</saml:AttributeValue>"
                    + "</saml:Attribute></saml:AttributeStatement></saml:Assertion>")))));
            PDPRequestCollection lRequests = new PDPRequestCollection();
            lRequests.add(new PDPRequest(new Target(lAlice, "layerA", "GetMap")));
            lRequests.add(new PDPRequest(new Target(lAlice, "layerA", "GetFeatureInfo")));
            PDPProxy lPDP = lFactory.create();
            // Responses are read in the same order the requests were added: GetMap first, then
            // GetFeatureInfo.
            Iterator lResponses = lPDP.request(lRequests).iterator();

            PDPResponse lPermit = (PDPResponse) lResponses.next();
            // Under lic-pdp, GetMap on layerA is permitted with exactly one bbox obligation whose
            // first attribute is the extent 0,0,10,10.
            assertEquals(PDPResponse.PERMIT, lPermit.getDecision());
            assertEquals(1, lPermit.getObligations().size());
            Obligation lObligation = (Obligation) lPermit.getObligations().get(0);
            assertEquals("urn:test:bbox", lObligation.getId());
            Attribute lExtent = (Attribute) lObligation.getAttributes().get(0);
            assertEquals("urn:test:extent", lExtent.getId());
            assertEquals("0,0,10,10", lExtent.getValue().getValue());
            PDPResponse lDeny = (PDPResponse) lResponses.next();
            // GetFeatureInfo on layerA is denied, and the deny carries no obligations.
            assertEquals(PDPResponse.DENY, lDeny.getDecision());
            assertTrue(lDeny.getObligations().isEmpty());

            // This user has no LicensePrincipal, so no licence can be fetched and the request must
            // fail with an exception rather than return a decision.
            Subject lBob = new Subject();
            lBob.getPrincipals().add(new UsernameIDPrincipal("bob"));
            lRequests = new PDPRequestCollection();
            lRequests.add(new PDPRequest(new Target(lBob, "layerA", "GetMap")));
            try {
                lPDP.request(lRequests);
                fail();
            } catch (DecisionProcessingException e) {
                // expected: bob has no license
            }
        } finally {
            // Both servers are stopped in finally, so their ports are released even when an
            // assertion fails.
            lStub.stop();
            lServer.stop();
        }
    }
}
