package org.n52.security.enforcement.artifact;

import java.awt.Point;
import java.awt.geom.Point2D;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.n52.security.enforcement.interceptors.obligation.wms.BoundingBox;

public class QueryStringPayloadTest {

    @Test
    public void parsesKeysCaseInsensitivelyAndDecodesValues() {
        QueryStringPayload lPayload = new QueryStringPayload("Layers=a%2Cb,c&FORMAT=image%2Fpng&&title=x+y&flag");
        assertArrayEquals(new String[] { "a", "b", "c" }, lPayload.getParameterValues("LAYERS"));
        assertEquals("image/png", lPayload.getParameterValue("format"));
        assertEquals("x y", lPayload.getParameterValue("TITLE"));
        assertEquals("", lPayload.getParameterValue("flag"));
        assertNull(lPayload.getParameterValue("STYLES"));
        lPayload.replaceParameter("layers", "d");
        assertEquals("Layers=d&FORMAT=image%2Fpng&title=x+y&flag=", lPayload.toString());
    }

    @Test
    public void mapsScreenPixelsToWorldWithYGrowingDownward() {
        BoundingBox lBox = new BoundingBox("10,20,30,60", "EPSG:4326");
        assertEquals(new Point2D.Double(10, 60), lBox.screen2Realworld(100, 200, new Point(0, 0)));
        assertEquals(new Point2D.Double(25, 30), lBox.screen2Realworld(100, 200, new Point(75, 150)));
    }
}
