/*
 * Only createFromAttributes builds instances, because the constructor is private. It scans an
 * Obligation's attributes for the box and the SRS and wraps them in a BoundingBox, which callers
 * get through getBoundingBox.
 */
package org.n52.security.enforcement.interceptors.obligation.wms;

import java.util.Iterator;

import org.n52.security.common.attributes.Attribute;
import org.n52.security.decision.Obligation;

/**
 * An obligation that restricts a WMS request to a bounding box. Its attributes are the box
 * (<code>sType + ":bbox"</code>, <code>minx,miny,maxx,maxy</code>) and its SRS (<code>sType + ":srs"</code>).
 */
public class BoundingBoxExtentObligation {
    /**
     * The field is not final, so reassigning it changes the ids that createFromAttributes looks
     * for.
     */
    public static String sType = "urn:n52:security:obligation:wms:boundingBoxExtent";

    private BoundingBox mBoundingBox;

    private BoundingBoxExtentObligation(BoundingBox pBoundingBox) {
        mBoundingBox = pBoundingBox;
    }

    public static BoundingBoxExtentObligation createFromAttributes(Obligation pObligation) {
        String lBBox = null;
        String lSRS = null;
        for (Iterator iter = pObligation.getAttributes().iterator(); iter.hasNext();) {
            Attribute tAttribute = (Attribute) iter.next();
            // When an id occurs more than once, the last value wins; attributes with other ids are
            // ignored.
            if (tAttribute.getId().equals(sType + ":bbox")) {
                lBBox = tAttribute.getValue().getValue();
            } else if (tAttribute.getId().equals(sType + ":srs")) {
                lSRS = tAttribute.getValue().getValue();
            }
        }
        // Both attributes are required, and a missing one raises an IllegalArgumentException
        // naming the obligation. A malformed box fails later, inside BoundingBox.
        if (lBBox == null || lSRS == null) {
            throw new IllegalArgumentException("Obligation " + pObligation.getId() + " lacks the bounding box or SRS");
        }
        return new BoundingBoxExtentObligation(new BoundingBox(lBBox, lSRS));
    }

    public BoundingBox getBoundingBox() {
        return mBoundingBox;
    }
}
