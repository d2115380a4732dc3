package org.n52.security.service.licman;

import com.sun.xacml.Target;
import com.sun.xacml.TargetMatch;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The LicenseTarget puts a complete target definition into a local
 * bag structure. This enables later access to the targets using convenience methods.
 * 
 *
 */
public class TargetWrapperImpl implements TargetWrapper
{
	/** Logger for this class */
	private static Logger sLogger = Logger.getLogger(TargetWrapperImpl.class);
	/** Is debug enabled? */
    private static boolean sDebug = sLogger.isDebugEnabled();
    /** List of subjects identifiers */
    private TargetCollection mSubjects = new SubjectCollection();
    /** List of resource identifiers */
    private TargetCollection mResources = new TargetCollection();
    /** List of actions */
    private TargetCollection mActions = new TargetCollection();
    
    /**
     * The policy target must not be null; the policy set target may be null, in which case no
     * global targets restrict or supply the local ones.
     */
    public TargetWrapperImpl(Target pPolicyTarget, Target pPolicySetTarget){
    	if (sDebug){
    		sLogger.debug("LicenseTargetImpl()");
    	}
    	List lSubjects = pPolicyTarget.getSubjects();
    	List lActions = pPolicyTarget.getActions();
    	List lResources = pPolicyTarget.getResources();
    	
    	List lSetSubjects = null;
    	List lSetActions = null;
    	List lSetResources = null;
        // Copy targets addressed by List of TargetMatches, if available
        if (null != pPolicySetTarget){
        	lSetSubjects = pPolicySetTarget.getSubjects();
        	lSetActions = pPolicySetTarget.getActions();
    	    lSetResources = pPolicySetTarget.getResources();
        }
        // Each section is filled independently, so a policy may define its own subjects while
        // inheriting actions and resources from the policy set.
        putTargets(lSubjects, mSubjects,lSetSubjects);
    	putTargets(lActions  ,mActions ,lSetActions);
    	putTargets(lResources,mResources,lSetResources);        
    }
    
    /**
     * Returns the target subjects
     * @return Returns the subjects.
     */
    public TargetCollection getSubjects() {
        return mSubjects;
    }
    /**
     * @return Returns the resources.
     */
    public TargetCollection getResources() {
        return mResources;
    }
    /**
     * @return Returns the Actions.
     */
    public TargetCollection getActions() {
        return mActions;
    }
    
    /**
     * Puts all Lists of MatchTargets from the list of targets in order to the subject,
     * resource and action sets.
     * @param pTargets the list of TargetMatch collection for a subject, resource or action.
     * @param pEvaluatedSet the subject, resource or action set.
     * @param pGlobalTargets the targets of the root PolicySet.
     */
    private void putTargets(List pTargets, TargetCollection pEvaluatedSet, List pGlobalTargets){
    	// Inherit target definitions from global target if no local targets are defined
    	// (local target definitions overwrite global targets)
    	if (pTargets == null){
    		// With neither local nor global targets the section stays empty.
    		if (pGlobalTargets != null){
	    		for (int i = 0; i < pGlobalTargets.size(); i++){
	    			// Each entry of the target lists is itself a list of TargetMatch objects, so
	    			// two nested loops are needed.
	    			List lSublist = (List)pGlobalTargets.get(i); 
	    			for (int j = 0; j < lSublist.size(); j++){
			    		TargetMatch lTargetMatch = (TargetMatch)lSublist.get(j); 
				    	pEvaluatedSet.add(lTargetMatch);
	    			}
	    		}
    		}
    	} else {
    		// Iterate over all Target Elements for a subject, resource or action
    		for (int j = 0; j < pTargets.size(); j++){
    			// Get all match elements
    			List lTargetList = (List)pTargets.get(j);
    			// Iterate over all match elements and extract TargetMatchImpl (attribute value)
	    		for (int i = 0; i < lTargetList.size(); i++){
			    	TargetMatch lTargetMatch = (TargetMatch)lTargetList.get(i); 
			    	// Check if parent target defines target match
			    	if (pGlobalTargets == null || globalTargetContainsTargetMatch(pGlobalTargets, lTargetMatch)) {
			    		pEvaluatedSet.add(lTargetMatch);
			    	}
	    		}
    		}
    	}
    }
    
    /**
     * Checks if the given list of target collections contain a target matches whose values equals
     * the given target match
     */
    private boolean globalTargetContainsTargetMatch(List pGlobalTargets, TargetMatch pTarget){
    	if (null != pGlobalTargets){
    		for (int i = 0; i < pGlobalTargets.size(); i++){
    			List lList = (List)pGlobalTargets.get(i);
    			for (int j = 0; j < lList.size(); j++){
    				TargetMatch lTargetMatch = (TargetMatch)lList.get(j);
    				// Comparison uses only the encoded values, ignoring the attribute id and match
    				// function, and is not trimmed, so values differing by whitespace do not
    				// match.
    				if (lTargetMatch.getMatchValue().encode().equals(pTarget.getMatchValue().encode())){
    					return true;
    				} 
    			}
    		}
    	}
    	// Also reached when the global list is null, although putTargets never calls this with
    	// null.
    	return false;
    }
}
