/*
 * Supplies an XACML policy finder that takes its policy from a license referenced in the request
 * rather than from a fixed store. findPolicy reads the license-reference environment attribute
 * and, when one is present, parses it into a LicenseReference. evaluateLicenseReference then
 * validates the reference, resolves the license through the configured LicenseResolver and checks
 * the license's validity window with the same time offset. evaluatePolicies finally picks the
 * single policy set in the license that matches the request. Any exception on that path becomes a
 * processing-error result instead of propagating; the resolver and the offset are the only shared
 * settings and are read on every request.
 */
package org.n52.security.service.pdp.xacml.policyfinder;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.MatchResult;
import com.sun.xacml.ParsingException;
import com.sun.xacml.PolicySet;
import com.sun.xacml.attr.BagAttribute;
import com.sun.xacml.cond.EvaluationResult;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;

import java.io.StringReader;
import java.net.URI;
import java.util.Calendar;
import java.util.Collections;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.n52.security.authentication.LicenseReference;
import org.n52.security.common.xml.XMLPrefixRemover;
import org.n52.security.decision.DecisionProcessingException;
import org.n52.security.service.licman.license.LicenseType;
import org.n52.security.service.pdp.xacml.attributes.AnyXMLAttributeValue;
import org.saml.assertion.ConditionsType;
import org.saml.assertion.StatementAbstractType;
import org.w3c.dom.Element;
import org.xacml.policy.PolicySetType;
import org.xacml.profile.saml.assertion.XACMLPolicyStatementType;

/**
 * A license may be attached to the xacml request. This module is only evaluated if a
 * license reference element can be found in the xacml request. It resolves the
 * license referenced by the license reference element. After that it extracts
 * the contained xacmlLabelledPolicySetElement which will be used for the policy evaluation.
 * If no license reference can be found in the request, the module returns notApplicable.
 *
 */
public class LicensePolicyFinderModule extends PolicyFinderModule {
    private final static Log LOG = LogFactory.getLog(LicensePolicyFinderModule.class);

    /**
     * Initialised with a default resolver, so the setter is only needed to replace it; setting
     * null makes the first request that reaches resolveLicense fail with IllegalStateException.
     */
    private LicenseResolver m_licenseResolver = new LicenseManagerLicenseResolver();

    /**
     * Tolerance in milliseconds, applied both to the reference validation and to each end of the
     * license's validity window; the default of 5000 widens each end by five seconds.
     */
    private long m_expiredLicenseTimeOffset = 5000;

    /**
     * Returns the identifier for this finder module implementation, which is
     * the fully qualified class name.
     */
    public String getIdentifier() {
        return this.getClass().getName();
    }
    
    /**
     * property name is license resolver
     * @return the licenseResolver
     * @throws IllegalStateException if the property has not been configured properly
     */
    public LicenseResolver getLicenseResolver() {
        // Because the field starts non-null, this check only fires after setLicenseResolver(null).
        if (m_licenseResolver == null) {
            throw new IllegalStateException("property <licenseResolver> not configured properly");
        }
        return m_licenseResolver;
    }
    
    /**
     * sets the license resolver.
     * 
     * @param licenseResolver the licenseResolver to set
     */
    public void setLicenseResolver(LicenseResolver licenseResolver) {
        m_licenseResolver = licenseResolver;
    }
    
    /**
     * getter for the expiredLicenseTimeOffset. This offset Time will be added to the
     * system time. That means, that licenses which are expired for some
     * period of time less than this offset Time will be used. Please note, that the offset time
     * is always in milliseconds.
     *
     * @return Returns the expiredlicenseTimeOffset.
     */
     public long getExpiredLicenseTimeOffset() {
         return m_expiredLicenseTimeOffset;
     }

     /**
      * setter for the expiredLicenseTimeOffset.<br> This offset can be used to tell the service to use
      * also expired licenses which are expired for less than the specified number of ms
     * To accept only valid licenses initialize this value with zero.<br>
     * Value is in millisecons<br>
     *
     * @param expiredLicenseTimeOffset The expiredlicenseTimeOffset in ms to set.
    */
    public void setExpiredLicenseTimeOffset(long expiredLicenseTimeOffset) {
         m_expiredLicenseTimeOffset = expiredLicenseTimeOffset;
    }

    /**
     * returns <code>true</code> cause we need the request context to find a
     * license sot we can have license specific policies.
     *
     * @see com.sun.xacml.finder.PolicyFinderModule#isRequestSupported()
     */
    public boolean isRequestSupported() {
        // Returning true makes the finder consult findPolicy(EvaluationCtx) for each request,
        // which is where the license reference is read.
        return true;
    }

    /**
     * Expects a license reference in the environment attributes, resolves
     * the licence and evaluates the contained policies.
     */
    public PolicyFinderResult findPolicy(EvaluationCtx evaluationCtx) {
        // The lookup uses the fixed license-ref attribute id, the xs:any data type and a null
        // issuer, so only values registered under exactly that id and type are found.
        EvaluationResult evalRes = evaluationCtx.getEnvironmentAttribute(URI.create("http://www.w3.org/2001/XMLSchema#any"),
                URI.create("urn:conterra:names:sdi-suite:policy:attribute:license-ref"), null);
        // An indeterminate lookup is reported as a processing error; such a status result is not
        // notApplicable, so in a SelectFirstApplicablePolicyFinderModule chain it ends the search.
        if (evalRes.indeterminate()) {
            return new PolicyFinderResult(new Status(Collections.singletonList(Status.STATUS_PROCESSING_ERROR),
                    "more than one license reference found, this is currently not supported"));
        }
        BagAttribute bag = (BagAttribute) evalRes.getAttributeValue();
        // With no reference present, the no-argument result means notApplicable, leaving the
        // decision to other finder modules.
        if ((bag == null) || bag.isEmpty()) {
            return new PolicyFinderResult();
        }
        
        // Only the first bag value is used; its XML text is what gets parsed into the
        // LicenseReference below.
        AnyXMLAttributeValue val = (AnyXMLAttributeValue)bag.iterator().next();
        
        if(LOG.isInfoEnabled()) {
            LOG.info("found licensereference: " + val.getXml());
        }
       
        return evaluateLicenseReference(LicenseReference.createFrom(new StringReader(val.getXml())), evaluationCtx);
        
    }

    /**
     * Resolves the license specified in the provided license reference and validates
     * the license. If the license is valid it will be used to evaluate the contained policies.
     *
     * @param licenseReference the <code>LicenseReferenceElement</code> to be used
     * @param evaluationCtx the evaluationCtx from the pdp
     *
     * @return the decision of this policy finder module.
     */
    private PolicyFinderResult evaluateLicenseReference(LicenseReference licenseReference,
            EvaluationCtx evaluationCtx) {

        // The order is deliberate: the reference is validated before the resolver is called, and
        // the license is validated before any of its policies are parsed; both checks use the same
        // offset. Every exception, including the DecisionProcessingException evaluatePolicies
        // throws for an unparsable policy set, ends up in the catch below.
        try {
            // validate and resolve the license reference
            licenseReference.validate(getExpiredLicenseTimeOffset());
            LicenseType license = resolveLicense(licenseReference);
            // validate and evaluate the license
            validate(license, getExpiredLicenseTimeOffset());
            return evaluatePolicies(license, evaluationCtx);
        } catch (Exception e) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("Error during license evaluation: " + e, e);
            }

            // The failure is returned as a processing-error status carrying the exception text, so
            // the caller receives a result rather than an exception.
            return new PolicyFinderResult(new Status(Collections.singletonList(Status.STATUS_PROCESSING_ERROR),
                    "<![CDATA[Error during License evaluation: " + e + "]]>"));
        }
    }

    /**
     * Resolves the license for the given license reference using the configured
     * <code>LicenseResolver</code>.
     * @param licenseReference the license reference used to resolve the license
     * @return the resolved license.
     */
    protected LicenseType resolveLicense(LicenseReference licenseReference) {
        // Going through the getter means a null resolver surfaces as IllegalStateException, which
        // evaluateLicenseReference turns into a processing-error result.
        return getLicenseResolver().resolveLicense(licenseReference);
    }

    /**
     * Validates a license by checking the termination date.
     *
     * @param  lic a license which should be validated
     * @param  timeDelta a value in milliseconds which is added to
     *         the system date. This means, that licenses which are expired
     *         for some period of time less than this parameter will be used.
     *         To accept only valid licenses initialize this value with zero.
     *
     * @throws DecisionProcessingException if validation fails
     */
    protected void validate(LicenseType lic, long timeDelta) throws DecisionProcessingException {
         // A license without conditions has no validity window and always passes; each bound is
         // checked only when it is set.
         if (lic.isSetConditions()) {
             ConditionsType conditions = lic.getConditions();
             Calendar actualDate = Calendar.getInstance();

             if (conditions.isSetNotBefore()) {
                 Calendar notBefore = conditions.getNotBefore();

                 // Moving the start earlier by timeDelta: with 5000 ms, a license whose notBefore
                 // is T is accepted from T minus 5000 ms onward.
                 notBefore.setTimeInMillis(notBefore.getTimeInMillis()-timeDelta);

                 if (actualDate.before(notBefore)) {
                     throw new DecisionProcessingException(
                         "Rejecting license since it cannot be applied before <" +
                         conditions.getNotBefore().getTime() + ">");
                 }
             }

             if (conditions.isSetNotOnOrAfter()) {
                 Calendar notOnOrAfter = conditions.getNotOnOrAfter();

                 notOnOrAfter.setTimeInMillis(notOnOrAfter.getTimeInMillis()+timeDelta);

                 // The end is moved later by timeDelta, so with 5000 ms and an end of T, a request
                 // at T plus 4999 ms passes while one at T plus 6000 ms is rejected.
                 if (actualDate.equals(notOnOrAfter) || actualDate.after(notOnOrAfter)) {
                    throw new DecisionProcessingException(
                            "Rejecting license since it cannot be applied on or after <" +
                            conditions.getNotOnOrAfter().getTime() + ">");
                 }
             }
         }
    }

    /**
     * Evaluates the license policies. This implementation selects the only applicable
     * top-level policyset; more than one applicable policyset is an error.
     *
     * @param license the license representation
     * @param evaluationCtx the evaluation context of the current request
     *
     * @return the <code>PolicyFinderResult</code> from the evaluation.
     *
     * @throws DecisionProcessingException if a policy cannot be parsed successfully.
     */
    protected PolicyFinderResult evaluatePolicies(LicenseType license, EvaluationCtx evaluationCtx) {
        // Holds the first matching policy set; if it is still null after both loops, nothing in
        // the license matched.
        PolicyFinderResult candidatePolicySetResult = null;
        int statementArraySize = license.sizeOfStatementArray();
        int i = 0;

        while (i < statementArraySize) {
            StatementAbstractType statementAbstractType = license.getStatementArray(i);

            // Statements of any other type are skipped, so a license without XACML policy
            // statements ends in the no-match error below.
            if (statementAbstractType instanceof XACMLPolicyStatementType) {
                XACMLPolicyStatementType policyStatement = (XACMLPolicyStatementType) statementAbstractType;

                int j = 0;
                int policySetArraySize = policyStatement.sizeOfPolicySetArray();

                while (j < policySetArraySize) {
                    PolicySetType policysetType = policyStatement.getPolicySetArray(j);

                    if(LOG.isInfoEnabled()) {
                        LOG.info("check if policyset with id <" + policysetType.getPolicySetId() +
                                "> matches the xacml request");
                    }

                    Element policySetElement = (Element) policysetType.getDomNode();
                    
                    // It is the element returned by XMLPrefixRemover, not the license's own DOM
                    // node, that PolicySet.getInstance parses.
                    policySetElement = new XMLPrefixRemover().removePrefixes(policySetElement);

                    try {
                        PolicySet policySet = PolicySet.getInstance(policySetElement);

                        MatchResult match = policySet.match(evaluationCtx);

                        // NO_MATCH has no case and falls through to j++, so non-matching sets are
                        // simply skipped. For example, with sets A (no match) and B (match), B is
                        // returned.
                        switch (match.getResult()) {
                        case MatchResult.INDETERMINATE:

                            // An indeterminate match ends the search immediately with that match's
                            // status, even if a candidate was already found.
                            return new PolicyFinderResult(match.getStatus());

                        case MatchResult.MATCH:

                            // Matches are not ranked, so two matching sets anywhere in the
                            // license, even in different statements, produce an error rather than
                            // a choice.
                            if (candidatePolicySetResult != null) {
                                // this is the second matching policy found, so return an error
                                Status status = new Status(Collections.singletonList(Status.STATUS_PROCESSING_ERROR),
                                        "too many applicable top-level policies");

                                return new PolicyFinderResult(status);
                            }

                            candidatePolicySetResult = new PolicyFinderResult(policySet);

                            break;
                        }
                    } catch (ParsingException e) {
                        // A parse failure aborts the whole search; evaluateLicenseReference
                        // catches it and reports it as a processing error.
                        throw new DecisionProcessingException(
                            "can't read policyset within license: " + e, e);
                    }
                    
                    j++;
                }
            }

            i++;
        }

        // Unlike a request with no reference, which yields notApplicable, a license without a
        // matching set yields a processing error that stops a first-applicable chain.
        if (candidatePolicySetResult == null) {
            // no matching policy found, so return with an error result
            Status status = new Status(Collections.singletonList(Status.STATUS_PROCESSING_ERROR),
                        "no matching policy found in license");
            return new PolicyFinderResult(status);
        }

        if(LOG.isInfoEnabled()) {
            LOG.info("found matching policyset: <" + candidatePolicySetResult.getPolicy().getId() + ">");
        }

        return candidatePolicySetResult;
    }

    /**
     * Ignores the initialization apart from a trace message.<br>
     *
     * @see com.sun.xacml.finder.PolicyFinderModule#init(com.sun.xacml.finder.PolicyFinder)
     */
    public void init(PolicyFinder policyFinder) {
        // Nothing is prepared here; the resolver and offset are taken from the properties at
        // request time.
        if( LOG.isTraceEnabled() ) {
         LOG.trace("LicensePolicyFinderModule.init(" + policyFinder + ")");
        }
    }
}
