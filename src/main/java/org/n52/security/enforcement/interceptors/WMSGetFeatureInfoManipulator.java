/*
 * Removes layers from a WMS GetFeatureInfo query string when the clicked position lies outside the
 * area an obligation allows. Construction copies the QUERY_LAYERS values into a mutable list. For
 * each bounding-box obligation, handleObligations reads the catch-box deltas from the properties
 * map and calls filterLayerByBBox, which maps the X/Y pixel (and optionally a box around it) into
 * map coordinates and trims the named layer when the test fails. getModifiedRequest then writes
 * the trimmed list back into the same payload.
 */
package org.n52.security.enforcement.interceptors;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.n52.security.decision.Obligation;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.exception.EnforcementServiceException;
import org.n52.security.enforcement.interceptors.obligation.wms.BoundingBox;
import org.n52.security.enforcement.interceptors.obligation.wms.BoundingBoxExtentObligation;

/**
 * Manipulates the query parameters of a WMS GetFeatureInfo request.
 *
 * <p/>
 * This class provides support for the manipulation of GetFeatureInfo requests.
 * As with GetMap
 * requests, a GetFeatureInfo request may request multiple layers in the QUERY_LAYERS parameter.
 * Query layers whose requested position lies outside an allowed bounding box are removed
 * from the QUERY_LAYERS parameter.
 * <p/>
 *
 */
public class WMSGetFeatureInfoManipulator {
    private static Logger sLogger = Logger.getLogger(WMSGetFeatureInfoManipulator.class);
    /**
     * Mutable copy of QUERY_LAYERS; it is changed by trimQueryLayer and written back to the
     * payload only by getModifiedRequest.
     */
    private List mQueryLayers;
    private QueryStringPayload mQueryString;
    private Map mProps;

    private WMSGetFeatureInfoManipulator()
    {
    }

    private WMSGetFeatureInfoManipulator(QueryStringPayload pQueryString,
                                         Map pProps)
    {
        if (isGetFeatureInfoRequest(pQueryString)) {
            this.mQueryString = pQueryString;
            this.mQueryLayers = new LinkedList();
            // Arrays.asList gives a fixed-size view, so the values are copied into the LinkedList
            // to allow the removals done later by trimQueryLayer.
            List lQueryLayers = Arrays.asList(mQueryString.getParameterValues("QUERY_LAYERS"));
            mQueryLayers.addAll(lQueryLayers);
            this.mProps = pProps;
        }
        else {
            throw new IllegalArgumentException("Creation of " + getClass().getName() +
                                                       " failed. No GetFeatureInfo request");
        }
    }

    /**
     * Returns null instead of throwing when REQUEST is not GetFeatureInfo, so callers can test the
     * result to decide whether this manipulator applies.
     */
    public static WMSGetFeatureInfoManipulator create(QueryStringPayload pQueryString,
                                                      Map pProps)
    {
        try {
            return new WMSGetFeatureInfoManipulator(pQueryString, pProps);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isGetFeatureInfoRequest(QueryStringPayload pQueryString)
    {
        String lParamValue = pQueryString.getParameterValue("REQUEST");
        // The comparison ignores case, so "getfeatureinfo" also qualifies; a missing REQUEST
        // parameter yields false.
        return lParamValue != null && (lParamValue.equalsIgnoreCase("GetFeatureInfo"));
    }

    public List getQueryLayers()
    {
        return mQueryLayers;
    }

    public void trimQueryLayer(String pQueryLayerName)
    {
        // Removes only the first matching entry; a name that is not present leaves the list
        // unchanged.
        mQueryLayers.remove(pQueryLayerName);
    }

    public QueryStringPayload getModifiedRequest()
    {
        // Joins the remaining layers with commas into the same payload object, which is also the
        // one returned.
        mQueryString.replaceParameter("QUERY_LAYERS", QueryStringPayload.listToString(this.mQueryLayers, ","));
        return mQueryString;
    }

    /**
     * Processes each obligation in turn; any obligation other than a bounding-box extent aborts
     * with an InterceptorException, so one unsupported obligation fails the call even after
     * earlier ones have trimmed the layer.
     */
    public void handleObligations(Collection obligations,
                                         String requestedLayerName)
            throws InterceptorException, EnforcementServiceException {
        // manipulate request parameters trimming areas not allowed
        Iterator iter = obligations.iterator();
        while (iter.hasNext()) {
            Obligation tObligation = (Obligation) iter.next();
            if (tObligation.getId().equals(org.n52.security.enforcement.interceptors.obligation.wms.BoundingBoxExtentObligation.sType)) {
                BoundingBoxExtentObligation lBBoxObl = BoundingBoxExtentObligation.createFromAttributes(tObligation);
                BoundingBox lObligationBBox = lBBoxObl.getBoundingBox();
                try {
                    String lCatchDeltaXString = (String) mProps.get("catchbox.delta.x");
                    // An absent delta counts as 0, which turns off the catch-box test and leaves
                    // only the clicked point to be checked.
                    int lCatchDeltaX = (lCatchDeltaXString == null)?0:Integer.parseInt (lCatchDeltaXString);
                    String lCatchDeltaYString = (String) mProps.get("catchbox.delta.y");
                    int lCatchDeltaY = (lCatchDeltaYString == null)?0:Integer.parseInt (lCatchDeltaYString);
                    this.filterLayerByBBox(lObligationBBox, requestedLayerName, lCatchDeltaX, lCatchDeltaY);
                }
                catch (NumberFormatException e) {
                    throw new InterceptorException ("Interceptor properties catchbox.delta.x or " +
                        "catchbox.delta.y specifies invalid integer value.", e);
                }
            }
            else {
                sLogger.warn("No handler mapping for obligation type " +
                                     tObligation.getId() + " present.");
                throw new InterceptorException("Obligation type " + tObligation.getId() +
                        " not supported.");
            }
        }
    }

    /**
     * Needs BBOX, SRS, X, Y, WIDTH and HEIGHT in the query string. The pixel position is mapped
     * into the requested bounding box to get a map coordinate, and the layer is trimmed if that
     * coordinate, or the catch box around it, fails the allowed-box test.
     */
    public void filterLayerByBBox(BoundingBox pFilterBBox, String pLayername, int pCatchDeltaX, int pCatchDeltaY)
            throws EnforcementServiceException {
        // get the request bounding box
        String lRequestBBoxString = mQueryString.getParameterValue("BBOX");
        if (lRequestBBoxString == null || lRequestBBoxString.equals("")) {
            throw new EnforcementServiceException("Empty or missing BBOX parameter.");
        }
        String lRequestSRS = mQueryString.getParameterValue("SRS");
        if (lRequestSRS != null && !lRequestSRS.equals("")){
            BoundingBox lRequestBBox = new BoundingBox(lRequestBBoxString, lRequestSRS);
            // SRS strings must match exactly; no coordinate transformation is done, so an allowed
            // box in another reference system rejects the request.
            if (!lRequestSRS.equals(pFilterBBox.getSRS())) {
                throw new EnforcementServiceException(
                        "No support for GetFeatureInfo requests with spatial refernce system " +
                        lRequestSRS);
            }

            // get the requested screen position and map size
            int lRequestScreenX = Integer.parseInt(mQueryString.getParameterValue("X"));
            int lRequestScreenY = Integer.parseInt(mQueryString.getParameterValue("Y"));
            Point lRequestScreenPoint = new Point(lRequestScreenX, lRequestScreenY);
            int lRequestScreenWidth = Integer.parseInt(mQueryString.getParameterValue("WIDTH"));
            int lRequestScreenHeight = Integer.parseInt(mQueryString.getParameterValue("HEIGHT"));

            // Converts the pixel to map coordinates within the requested bounding box, using the
            // image width and height.
            Point2D lRequestRealworldCoord = lRequestBBox.screen2Realworld(lRequestScreenWidth, lRequestScreenHeight,
                    lRequestScreenPoint);

            boolean lCatchBoxContained = true;
            // The catch box is tested only when both deltas are positive; otherwise the flag stays
            // true and the point alone decides.
            if (pCatchDeltaX > 0 && pCatchDeltaY > 0) {
                Point lScreenCatchLowerLeft = new Point (lRequestScreenPoint);
                // Screen y grows downward, so the lower-left corner lies left of and below the
                // point: for X=100, Y=50 and deltas 3 and 2 it is (97,52), and the upper-right
                // corner is (103,48).
                lScreenCatchLowerLeft.translate(-pCatchDeltaX, pCatchDeltaY);
                Point lScreenCatchUpperRight = new Point (lRequestScreenPoint);
                lScreenCatchUpperRight.translate(pCatchDeltaX, -pCatchDeltaY);
                Rectangle2D lRealworldCatchBox = lRequestBBox.screen2Realworld(lRequestScreenWidth, lRequestScreenHeight,
                        lScreenCatchLowerLeft, lScreenCatchUpperRight);
                lCatchBoxContained = pFilterBBox.contains(lRealworldCatchBox);
            }
            boolean lRequestPointContained = pFilterBBox.contains(lRequestRealworldCoord);

            sLogger.debug("Requested point " + mQueryString + " in allowed area: " + lRequestPointContained);
            sLogger.debug("Requested catch box delta(x)=" +
                    pCatchDeltaX + ", delta(y)=" + pCatchDeltaY +
                    " in allowed area: " + lCatchBoxContained);
            // The layer is trimmed if either test fails, so with a catch box set, a click just
            // inside the edge of the allowed area can still remove it.
            if (!lRequestPointContained || !lCatchBoxContained) {
                this.trimQueryLayer(pLayername);
            }
        } else {
            throw new EnforcementServiceException("Empty or missing SRS parameter.");
        }

    }
}
