/*
 * Checks that a query-string payload looks up keys regardless of case, URL-decodes values, splits
 * LAYERS into three values even where the comma was encoded, gives an empty string for a bare key
 * and null for an absent one.
 */
package org.n52.security.enforcement.artifact;

import static org.junit.Assert.*;

import org.junit.Test;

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
        // After the replacement the original key spelling Layers is kept, the empty pair from &&
        // is gone, and the bare flag is written back with an equals sign.
        assertEquals("Layers=d&FORMAT=image%2Fpng&title=x+y&flag=", lPayload.toString());
    }
}
