/*
 * Checks the request manipulators that obligations act on: GetMap drops a layer together with its
 * matching style, and GetFeatureInfo drops a query layer whose clicked point, widened by a catch
 * box, is not inside the bounding box an obligation allows.
 */
package org.n52.security.enforcement.interceptors;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;

import org.junit.Test;
import org.n52.security.common.attributes.Attribute;
import org.n52.security.common.attributes.StringAttributeValue;
import org.n52.security.decision.Obligation;
import org.n52.security.enforcement.artifact.QueryStringPayload;
import org.n52.security.enforcement.chain.InterceptorException;
import org.n52.security.enforcement.interceptors.obligation.wms.BoundingBoxExtentObligation;

public class WMSManipulatorTest {
    /**
     * A bounding-box obligation allowing 0,0,10,10 in EPSG:4326.
     */
    private static final Obligation BBOX = new Obligation(2, BoundingBoxExtentObligation.sType, Arrays.asList(
            new Attribute[] { new Attribute(BoundingBoxExtentObligation.sType + ":bbox", new StringAttributeValue("0,0,10,10")),
                    new Attribute(BoundingBoxExtentObligation.sType + ":srs", new StringAttributeValue("EPSG:4326")) }));

    @Test
    public void getMapTrimsLayerWithItsStyle() {
        // A request that is not GetMap gives no manipulator.
        assertNull(WMSGetMapManipulator.create(new QueryStringPayload("REQUEST=GetCapabilities")));
        WMSGetMapManipulator lGetMap = WMSGetMapManipulator.create(new QueryStringPayload(
                "request=getmap&LAYERS=roads,rivers,towns&STYLES=a,b,c"));
        // rivers is the second layer, so the second style b is removed with it.
        lGetMap.trimLayerAndStyle("rivers");
        QueryStringPayload lResult = lGetMap.getModifiedRequest();
        assertEquals("roads,towns", lResult.getParameterValue("layers"));
        assertEquals("a,c", lResult.getParameterValue("styles"));
    }

    /** Map 0,0,20,20 shown at 200x200 pixels: 10 pixels per unit, allowed box 0,0,10,10. */
    private List queryLayersAfterBBoxObligation(int pX, int pY, String pCatchDelta) throws Exception {
        Map lProps = new HashMap();
        // A null delta leaves the property without a value.
        lProps.put("catchbox.delta.x", pCatchDelta);
        lProps.put("catchbox.delta.y", pCatchDelta);
        WMSGetFeatureInfoManipulator lManipulator = WMSGetFeatureInfoManipulator.create(new QueryStringPayload(
                "REQUEST=GetFeatureInfo&QUERY_LAYERS=roads,towns&BBOX=0,0,20,20&SRS=EPSG:4326&WIDTH=200&HEIGHT=200"
                        + "&X=" + pX + "&Y=" + pY), lProps);
        lManipulator.handleObligations(Collections.singleton(BBOX), "roads");
        return lManipulator.getQueryLayers();
    }

    @Test
    public void getFeatureInfoTrimsLayerClickedOutsideAllowedBox() throws Exception {
        // Pixel 50,150 with y counted from the top is map point 5,5, inside the allowed box, so
        // roads stays.
        assertEquals(Arrays.asList("roads", "towns"), queryLayersAfterBBoxObligation(50, 150, null));
        // Pixel 50,50 is map point 5,15, above the allowed box, so roads is dropped.
        assertEquals(Arrays.asList("towns"), queryLayersAfterBBoxObligation(50, 50, null));
        // The point 9.5,5 alone is inside, but a 10-pixel delta widens it to 8.5 through 10.5 in
        // x, crossing the box edge, so roads is dropped.
        assertEquals(Arrays.asList("towns"), queryLayersAfterBBoxObligation(95, 150, "10"));
        WMSGetFeatureInfoManipulator lManipulator = WMSGetFeatureInfoManipulator.create(new QueryStringPayload(
                "REQUEST=GetFeatureInfo&QUERY_LAYERS=roads"), new HashMap());
        try {
            // An unknown obligation type throws, and the query layers are left as they were.
            lManipulator.handleObligations(Collections.singleton(new Obligation(2, "urn:other", null)), "roads");
            fail();
        } catch (InterceptorException e) {
            assertEquals(Arrays.asList("roads"), lManipulator.getQueryLayers());
        }
    }
}
