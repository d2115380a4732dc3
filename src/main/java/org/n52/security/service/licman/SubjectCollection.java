package org.n52.security.service.licman;

import com.sun.xacml.TargetMatch;
import com.sun.xacml.attr.AttributeDesignator;

import org.apache.log4j.Logger;

public class SubjectCollection extends TargetCollection
{
	/** Logger for this class */
	private static Logger sLogger = Logger.getLogger(SubjectCollection.class);
	/** Is debug enabled? */
    private static boolean sDebug = sLogger.isDebugEnabled();
    
    /**
     * Adds the given target match or attribute designator to this target collection. 
     * Converts them into a {@link Subject} object and adds it to this bag.
     * @param pTargetMatch the given target to add.
     */
	public void add(TargetMatch pTargetMatch) {
		if (sDebug){
			sLogger.debug("add()");
		}
		// Only matches whose evaluatable is an AttributeDesignator carry an attribute id; these
		// become Subject objects, while all other matches fall back to the parent and are stored
		// as trimmed strings, so the set can mix both kinds.
		if (pTargetMatch.getMatchEvaluatable() != null && pTargetMatch.getMatchEvaluatable() instanceof AttributeDesignator){
			// The stored Subject pairs the untrimmed encoded match value with the designator id,
			// unlike the trimmed strings added by the parent.
			Subject lSubject = new Subject(pTargetMatch.getMatchValue().encode(), ((AttributeDesignator)pTargetMatch.getMatchEvaluatable()).getId().toString());
			mTargets.add(lSubject);
		} else {
			super.add(pTargetMatch);
		}
	}
}
