package org.n52.security.service.gatekeeper.pdpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Iterator;

import javax.security.auth.Subject;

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
import org.xml.sax.InputSource;

import stubs.RemotePDPStub;

/**
 * RemotePDPFactory's proxy against the remote PDP stand-in, which decides with the license sent in the header.
 */
public class RemotePDPProxyTest {

    @Test
    public void remotePDPDecidesWithTheSubjectsLicense() throws Exception {
        RemotePDPStub lStub = new RemotePDPStub();
        RemotePDPFactory lFactory = new RemotePDPFactory();
        lFactory.setRemoteLocation("http://localhost:" + lStub.start(0) + "/pdp");
        try {
            Subject lAlice = new Subject();
            lAlice.getPrincipals().add(new UsernameIDPrincipal("alice"));
            lAlice.getPrincipals().add(new LicensePrincipal(DOMParser.createNew(DOMParserOptions.getDefault())
                    .parse(new InputSource(getClass().getResourceAsStream("/pdp-license.xml")))));
            PDPRequestCollection lRequests = new PDPRequestCollection();
            lRequests.add(new PDPRequest(new Target(lAlice, "layerA", "GetMap")));
            lRequests.add(new PDPRequest(new Target(lAlice, "layerA", "GetFeatureInfo")));
            PDPProxy lPDP = lFactory.create();
            Iterator lResponses = lPDP.request(lRequests).iterator();

            PDPResponse lPermit = (PDPResponse) lResponses.next();
            assertEquals(PDPResponse.PERMIT, lPermit.getDecision());
            assertEquals(1, lPermit.getObligations().size());
            Obligation lObligation = (Obligation) lPermit.getObligations().get(0);
            assertEquals("urn:test:bbox", lObligation.getId());
            Attribute lExtent = (Attribute) lObligation.getAttributes().get(0);
            assertEquals("urn:test:extent", lExtent.getId());
            assertEquals("0,0,10,10", lExtent.getValue().getValue());
            PDPResponse lDeny = (PDPResponse) lResponses.next();
            assertEquals(PDPResponse.DENY, lDeny.getDecision());
            assertTrue(lDeny.getObligations().isEmpty());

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
            lStub.stop();
        }
    }
}
