/*
 * Shared XACML fixtures plus a test of LicensePolicyFinderModule.evaluatePolicies. RESOLVER serves
 * licenses from the pdp-license.xml resource instead of calling a License Manager. request builds
 * a XACML 1.0 context request of subject alice, with an optional license reference in the
 * Environment. XACML1DecisionServiceImplTest and XACML1PDPRequestorTest reuse both. The test
 * checks that exactly one top-level PolicySet of the license must apply; none or several are
 * reported as status messages.
 */
package org.n52.security.service.pdp.xacml.policyfinder;

import static org.junit.Assert.assertEquals;

import com.sun.xacml.BasicEvaluationCtx;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.ctx.RequestCtx;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.n52.security.authentication.LicenseReference;
import org.n52.security.common.xml.DOMParser;
import org.n52.security.common.xml.DOMParserOptions;
import org.n52.security.common.xml.XMLPrefixRemover;
import org.n52.security.service.licman.license.LicenseDocument;
import org.n52.security.service.licman.license.LicenseType;
import org.n52.security.service.pdp.xacml.DefaultPDPStaticEnvironmentConfigurer;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class LicensePolicyFinderModuleTest {

    /**
     * Closes an Attribute start tag with the string DataType and opens its AttributeValue; the
     * caller appends the value and the closing tags.
     */
    private static final String STRING = "DataType=\"http://www.w3.org/2001/XMLSchema#string\"><AttributeValue>";

    /**
     * Resolves license lic-pdp (src/test/resources/pdp-license.xml) and lic-expired (the same, expired in 2001).
     */
    public static final LicenseResolver RESOLVER = new LicenseResolver() {
        // Only the license id is read: lic-expired gets the altered copy, and any other id gets
        // the unmodified license.
        public LicenseType resolveLicense(LicenseReference pReference) {
            try (InputStream lIn = getClass().getResourceAsStream("/pdp-license.xml")) {
                String lXml = new String(lIn.readAllBytes(), StandardCharsets.UTF_8);
                if (pReference.getLicenseId().equals("lic-expired")) {
                    // Rewriting this date string makes the license expired, as the comment above
                    // says.
                    lXml = lXml.replace("2100-01-01", "2001-01-01");
                }
                return LicenseDocument.Factory.parse(lXml).getLicense();
            } catch (Exception e) {
                // Failures while reading or parsing the resource surface as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }
    };

    /** A XACML request of alice for pAction on pResource, with a reference to license pLicenseId unless null. */
    public static Element request(String pResource, String pAction, String pLicenseId) {
        // The reference is a SAML Assertion carrying licenseID and licenseManagerURL attributes,
        // nested in an Environment attribute value. The manager URL is a placeholder that
        // XACML1PDPRequestorTest rewrites. A null id omits the Environment.
        String lReference = pLicenseId == null ? "" : "<Environment><Attribute "
                + "AttributeId=\"urn:conterra:names:sdi-suite:policy:attribute:license-ref\" "
                + "DataType=\"http://www.w3.org/2001/XMLSchema#any\"><AttributeValue>"
                + "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><saml:AttributeStatement>"
                + "<saml:Attribute Name=\"urn:opengeospatial:ows4:geodrm:licenseID\"><saml:AttributeValue>" + pLicenseId
                + "</saml:AttributeValue></saml:Attribute><saml:Attribute Name=\"urn:opengeospatial:ows4:geodrm:"
                + "licenseManagerURL\"><saml:AttributeValue>http://localhost/licman</saml:AttributeValue></saml:Attribute>"
                + "</saml:AttributeStatement></saml:Assertion></AttributeValue></Attribute></Environment>";
        // The x: prefix and the default namespace both name the XACML context namespace, so the
        // unprefixed children belong to it as well.
        String lXml = "<x:Request xmlns:x=\"urn:oasis:names:tc:xacml:1.0:context\" xmlns=\"urn:oasis:names:tc:xacml:1.0:context\">"
                + "<Subject><Attribute AttributeId=\"urn:oasis:names:tc:xacml:1.0:subject:subject-id\" " + STRING
                + "alice</AttributeValue></Attribute></Subject><Resource><Attribute "
                + "AttributeId=\"urn:oasis:names:tc:xacml:1.0:resource:resource-id\" " + STRING + pResource
                + "</AttributeValue></Attribute></Resource><Action><Attribute "
                + "AttributeId=\"urn:oasis:names:tc:xacml:1.0:action:action-id\" " + STRING + pAction
                + "</AttributeValue></Attribute></Action>" + lReference + "</x:Request>";
        return DOMParser.createNew(DOMParserOptions.getDefault()).parse(new InputSource(new StringReader(lXml)))
                .getDocumentElement();
    }

    private static EvaluationCtx context(String pResource) throws Exception {
        // The static PDP environment is set up before each evaluation context is built.
        new DefaultPDPStaticEnvironmentConfigurer().initEnvironment();
        // Prefixes are removed before RequestCtx reads the element, whose root carries the x:
        // prefix.
        return new BasicEvaluationCtx(RequestCtx.getInstance(new XMLPrefixRemover().removePrefixes(
                request(pResource, "GetMap", "lic-pdp"))));
    }

    @Test
    public void evaluatePoliciesSelectsTheOnlyMatchingPolicySet() throws Exception {
        LicensePolicyFinderModule lModule = new LicensePolicyFinderModule();
        // A minimal assertion holding just the two attributes; RESOLVER reads only the license id,
        // so the URL "u" is never used.
        LicenseType lLicense = RESOLVER.resolveLicense(LicenseReference.createFrom(new StringReader(
                "<Assertion><Attribute Name=\"urn:opengeospatial:ows4:geodrm:licenseID\">lic-pdp</Attribute>"
                + "<Attribute Name=\"urn:opengeospatial:ows4:geodrm:licenseManagerURL\">u</Attribute></Assertion>")));
        // For layerA exactly one PolicySet, ps-a, applies and is returned.
        assertEquals("ps-a", lModule.evaluatePolicies(lLicense, context("layerA")).getPolicy().getId().toString());
        // For layerB several top-level PolicySets apply, so the result is a status message instead
        // of a policy.
        assertEquals("too many applicable top-level policies",
                lModule.evaluatePolicies(lLicense, context("layerB")).getStatus().getMessage());
        // For layerC no PolicySet of the license applies.
        assertEquals("no matching policy found in license",
                lModule.evaluatePolicies(lLicense, context("layerC")).getStatus().getMessage());
    }
}
