package org.n52.security.service.licman;

import com.sun.xacml.TargetMatch;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Collects the attribute values of one target section in a set, so equal values are kept once.
 */
public class TargetCollection
{
	/** Logger for this class */
	private static Logger sLogger = Logger.getLogger(TargetCollection.class);
	/** Is debug enabled? */
    private static boolean sDebug = sLogger.isDebugEnabled();
    /** List of targets or rather attribute values */
    Set mTargets = new HashSet();
	
	/**
	 * Converts a given TargetMatch into String representation and adds it.
	 * @param pTargetMatch
	 */
    
    public void add(TargetMatch pTargetMatch) {
			// Retrieve string representation of TargetMatch and add it to bag
			String lTarget = pTargetMatch.getMatchValue().encode();
			// Null values are stored as null, since a HashSet accepts one null entry; otherwise
			// surrounding whitespace is removed so equal values differ only by padding collapse.
			if (lTarget != null) lTarget = lTarget.trim();
			mTargets.add(lTarget);
	}
	
	/**
	 * @return Returns the targets.
	 */
	public Set getTargets() {
		// The live set is returned, so callers that add or remove entries change this collection.
		return mTargets;
	}
}
