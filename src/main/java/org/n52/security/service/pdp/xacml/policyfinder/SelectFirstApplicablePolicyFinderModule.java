/*
 * Combines an ordered list of child policy finder modules into a single module. Both findPolicy
 * variants walk the children in list order, skip those that do not support that kind of lookup,
 * and return the first result that is not notApplicable. Earlier children therefore take
 * precedence, and an error result ends the search just as a found policy does. init and
 * invalidateCache are forwarded to every child regardless of its support flags. The child list is
 * the only state and is read on every call.
 */
package org.n52.security.service.pdp.xacml.policyfinder;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;

import java.net.URI;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * PolicyFinderModule which invokes several other <code>PolicyFinderModule</code>s in
 * a special way. The first applicable result is returned by this module.
 *
 */
public class SelectFirstApplicablePolicyFinderModule extends PolicyFinderModule {
    /**
     * Starts empty, so until children are set both lookups return notApplicable and init and
     * invalidateCache do nothing. Each element is cast to PolicyFinderModule when it is used.
     */
    private List m_childPolicyFinderModules = Collections.EMPTY_LIST;

    /**
     * Returns the identifier for this class, which is the fully qualified
     * class name.
     */
    public String getIdentifier() {
        return this.getClass().getName();
    }
    
    /**
     * a list of <code>PolicyFinderModule</code>s which will be called in this
     * order.
     *
     * @return Returns the policyFinderModules.
     * @throws IllegalStateException if the policyFinderModules list has not been configured properly.
     */
    public List getChildPolicyFinderModules() {
        // This check only fires after a null was set; the other methods read the field directly
        // rather than through this getter.
        if (m_childPolicyFinderModules == null) {
            throw new IllegalStateException("property <policyFinderModules> not configured properly");
        }
        return m_childPolicyFinderModules;
    }

    /**
     * the policyFinderModules to set. The order of the modules in the list
     * will be used to establish the evaluation order for them.
     *
     * @param policyFinderModules The policyFinderModules to set.
     */
    public void setChildPolicyFinderModules(List policyFinderModules) {
        // The given list reference itself is stored, so later changes to that list change the
        // children and their order.
        m_childPolicyFinderModules = policyFinderModules;
    }
    
    /**
     * Returns <code>true</code> as this implementation supports
     * id references.
     *
     * @see com.sun.xacml.finder.PolicyFinderModule#isIdReferenceSupported()
     */
    public boolean isIdReferenceSupported() {
        // Returns true even when no child supports id references; in that case findPolicy(URI,
        // int) yields notApplicable.
        return true;
    }

    /**
     * Returns <code>true</code> as this simple implementation
     * does support requests. 
     * 
     * @see com.sun.xacml.finder.PolicyFinderModule#isRequestSupported()
     */
    public boolean isRequestSupported() {
        return true;
    }

    /**
     * Tries to find the first applicable policy. The child modules which support
     * requests are called in order and the first result which is not
     * notApplicable is returned; otherwise a notApplicable result is returned.
     *
     * @param evaluationCtx a given evaluation context.
     *
     * @return the result of the evaluation
     *
     */
    public PolicyFinderResult findPolicy(EvaluationCtx evaluationCtx) {
        // Example with children [LicensePolicyFinderModule, M2]: a request without a license
        // reference gets notApplicable from the first child, so M2 is asked; a license with no
        // matching policy set returns a processing error that is passed on, and M2 is never
        // consulted.
        Iterator iterator = m_childPolicyFinderModules.iterator();
        while (iterator.hasNext()) {
            PolicyFinderModule module = (PolicyFinderModule) iterator.next();
            
            if (module.isRequestSupported()) {
                PolicyFinderResult result = module.findPolicy(evaluationCtx);
                if (!result.notApplicable()) {
                    return result;
                }
            }
        }
        // Reached only when no supporting child gave an applicable result, including when the list
        // is empty.
        return new PolicyFinderResult();
    }

    /**
     * Tries to find the first policy which matches a given policy id.
     * The child modules which support id references are called in order and
     * the first result which is not notApplicable is returned; otherwise a
     * notApplicable result is returned.
     *
     * @param idReference the policy id which is used to locate the
     *        policies
     * @param type the type of the policy such as <code>POLICY</code>
     *        or <code>POLICYSET</code>
     *
     * @return the result of the evaluation
     *
     */
    public PolicyFinderResult findPolicy(URI idReference, int type) {
        Iterator iterator = m_childPolicyFinderModules.iterator();
        while (iterator.hasNext()) {
            PolicyFinderModule module = (PolicyFinderModule) iterator.next();

            // Children without id-reference support are skipped wherever they sit in the list, so
            // they never shadow later ones for this lookup.
            if (module.isIdReferenceSupported()) {
                PolicyFinderResult result = module.findPolicy(idReference, type);
                if (!result.notApplicable()) {
                    return result;
                }
            }
        }
        return new PolicyFinderResult();
    }

    /**
     * Calls all registered policy modules and initializes them.
     * 
     * @see com.sun.xacml.finder.PolicyFinderModule#init(com.sun.xacml.finder.PolicyFinder)
     */
    public void init(PolicyFinder policyFinder) {
        // Every child is initialised with the same PolicyFinder, in list order, including children
        // that the lookups skip.
        Iterator iterator = m_childPolicyFinderModules.iterator();
        while (iterator.hasNext()) {
            PolicyFinderModule module = (PolicyFinderModule) iterator.next();
            module.init(policyFinder);
        }
    }

    /**
     * Calls <code>invalidateCache</code> on all registered policy modules
     * 
     * @see com.sun.xacml.finder.PolicyFinderModule#invalidateCache()
     */
    public void invalidateCache() {
        // Every child's cache is cleared, whether or not it supports either kind of lookup.
        Iterator iterator = m_childPolicyFinderModules.iterator();
        while (iterator.hasNext()) {
            PolicyFinderModule module = (PolicyFinderModule) iterator.next();
            module.invalidateCache();
        }
    }
}
