package org.n52.security.service.licman;

import org.apache.log4j.Logger;

/**
 * Holds a single trimmed target value.
 */
public class TargetableImpl implements Targetable
{
	/** Logger for this class */
	private static Logger sLogger = Logger.getLogger(TargetableImpl.class);
	/** Is debug enabled? */
    private static boolean sDebug = sLogger.isDebugEnabled();
    /** Attribute value of match element without an attribute id */
    private String mValue;
    
    public TargetableImpl(String pValue){
    	// Trimming is skipped for null, which is then stored and returned as null.
    	if (pValue != null) pValue = pValue.trim();
    	mValue = pValue;
    }
    /**
     * Returns the attribute value 
     * @return Returns the match element's value
     */
    public String getValue() {
        return mValue;
    }
}
