package org.n52.security.enforcement.interceptors;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.n52.security.enforcement.artifact.QueryStringPayload;

/**
 * Provides functionality to manipulate the 'STYLES' and 'LAYERS' parameters in the query string.
 *
 * <p/>
 * In a GetMap request, the number of styles to be included in the request is the same as the number of layers.
 * This is, a style is tied to a specific layer. This class provides functionality to modify query string parameters
 * 'LAYERS' and 'STYLES' in a GetMap request.
 * <p/>
 *
 */
public class WMSGetMapManipulator {
    private List mLayers;
    private List mStyles;
    private QueryStringPayload mQueryString;

    private WMSGetMapManipulator()
    {
    }

    /**
     * LAYERS and STYLES are copied into mutable lists kept index-aligned, so each style stays
     * paired with its layer.
     */
    private WMSGetMapManipulator(QueryStringPayload pQueryString)
    {
        if (pQueryString != null && isGetMapRequest(pQueryString)) {
            this.mQueryString = pQueryString;
            this.mLayers = new LinkedList();
            this.mStyles = new LinkedList();
            List lLayers = Arrays.asList(mQueryString.getParameterValues("LAYERS"));
            List lStyles = Arrays.asList(mQueryString.getParameterValues("STYLES"));
            mLayers.addAll(lLayers);
            mStyles.addAll(lStyles);
        }
        else {
            throw new IllegalArgumentException("Creation of " + getClass().getName() +
                                                       " failed. No GetMap request");
        }
    }

    /**
     * Returns null instead of throwing for a null or non-GetMap query string.
     */
    public static WMSGetMapManipulator create(QueryStringPayload pQueryString)
    {
        try {
            return new WMSGetMapManipulator(pQueryString);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isGetMapRequest(QueryStringPayload pQueryString)
    {
        String lParamValue = pQueryString.getParameterValue("REQUEST");
        return lParamValue != null && (lParamValue.equalsIgnoreCase("GetMap"));
    }

    /**
     * Removes the layer and the style at the same position; with STYLES empty or shorter, only the
     * layer is removed.
     */
    public void trimLayerAndStyle(String pLayerName)
    {
        int lCutIndex = mLayers.indexOf(pLayerName);
        mLayers.remove(lCutIndex);
        if (mStyles.size() > 0 && mStyles.size() > lCutIndex) {
            mStyles.remove(lCutIndex);
        }
    }

    public List getLayers()
    {
        return mLayers;
    }

    public QueryStringPayload getModifiedRequest()
    {
        // Both parameters are rewritten from the lists as comma-separated values on the same
        // payload.
        mQueryString.replaceParameter("LAYERS", QueryStringPayload.listToString(mLayers, ","));
        mQueryString.replaceParameter("STYLES", QueryStringPayload.listToString(mStyles, ","));
        return mQueryString;
    }

}
