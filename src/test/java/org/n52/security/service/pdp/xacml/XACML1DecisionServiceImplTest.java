/*
 * Tests XACML1DecisionServiceImpl built from a LicensePolicyFinderModule and a list of policy
 * files. The license module resolves licenses through LicensePolicyFinderModuleTest.RESOLVER, so
 * no License Manager is called. A temporary policy file permits any action on layerF. evaluate
 * reads each DOM response both with the XMLBeans schema types and with Sun XACML, then returns the
 * first result.
 */
package org.n52.security.service.pdp.xacml;

import static org.junit.Assert.assertEquals;
import static org.n52.security.service.pdp.xacml.policyfinder.LicensePolicyFinderModuleTest.request;

import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.ctx.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.n52.security.service.pdp.xacml.policyfinder.LicensePolicyFinderModule;
import org.n52.security.service.pdp.xacml.policyfinder.LicensePolicyFinderModuleTest;
import org.w3c.dom.Element;
import org.xacml.context.ResponseDocument;

public class XACML1DecisionServiceImplTest {

    private static Result evaluate(XACML1DecisionService pService, Element pRequest) throws Exception {
        Element lResponse = pService.evaluate(pRequest);
        // Parsing with the XMLBeans ResponseDocument fails if the response does not fit the schema
        // the requestor uses; the parsed value itself is discarded.
        ResponseDocument.Factory.parse(lResponse); // as XACML1PDPRequestor reads it
        return (Result) ResponseCtx.getInstance(lResponse).getResults().iterator().next();
    }

    @Test
    public void evaluateDecidesWithTheReferencedLicenseThenTheOwnPolicies() throws Exception {
        File lPolicy = File.createTempFile("policy", ".xml");
        lPolicy.deleteOnExit();
        // Policy "own" targets any subject, resource and action; its only rule permits when the
        // resource-id equals layerF.
        Files.writeString(lPolicy.toPath(), "<Policy xmlns=\"urn:oasis:names:tc:xacml:1.0:policy\" PolicyId=\"own\" "
                + "RuleCombiningAlgId=\"urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:first-applicable\">"
                + "<Target><Subjects><AnySubject/></Subjects><Resources><AnyResource/></Resources><Actions><AnyAction/>"
                + "</Actions></Target><Rule RuleId=\"layerF\" Effect=\"Permit\"><Target><Subjects><AnySubject/></Subjects>"
                + "<Resources><Resource><ResourceMatch MatchId=\"urn:oasis:names:tc:xacml:1.0:function:string-equal\">"
                + "<AttributeValue DataType=\"http://www.w3.org/2001/XMLSchema#string\">layerF</AttributeValue>"
                + "<ResourceAttributeDesignator AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-id\" "
                + "DataType=\"http://www.w3.org/2001/XMLSchema#string\"/></ResourceMatch></Resource></Resources>"
                + "<Actions><AnyAction/></Actions></Target></Rule></Policy>");
        LicensePolicyFinderModule lLicenses = new LicensePolicyFinderModule();
        lLicenses.setLicenseResolver(LicensePolicyFinderModuleTest.RESOLVER);
        XACML1DecisionService lService = new XACML1DecisionServiceImpl(lLicenses,
                Collections.singletonList(lPolicy.getPath()));

        // The license lic-pdp permits GetMap on layerA and attaches exactly one obligation.
        Result lPermit = evaluate(lService, request("layerA", "GetMap", "lic-pdp"));
        assertEquals(Result.DECISION_PERMIT, lPermit.getDecision());
        assertEquals(1, lPermit.getObligations().size());
        // The same license denies GetFeatureInfo on layerA.
        assertEquals(Result.DECISION_DENY, evaluate(lService, request("layerA", "GetFeatureInfo", "lic-pdp")).getDecision());
        Result lExpired = evaluate(lService, request("layerA", "GetMap", "lic-expired"));
        // An expired license gives Indeterminate with a processing-error status, not Deny.
        assertEquals(Result.DECISION_INDETERMINATE, lExpired.getDecision());
        assertEquals(Status.STATUS_PROCESSING_ERROR, lExpired.getStatus().getCode().get(0));
        // without a license reference the license module is not applicable, the own policy is asked next
        assertEquals(Result.DECISION_NOT_APPLICABLE, evaluate(lService, request("layerA", "GetMap", null)).getDecision());
        // layerF without a license is decided by the own policy.
        assertEquals(Result.DECISION_PERMIT, evaluate(lService, request("layerF", "GetMap", null)).getDecision());
    }
}
