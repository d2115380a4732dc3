/*
 * Parses the four comma-separated numbers once in the constructor and keeps them as doubles. The
 * pixel conversions scale linearly across the box, and both contains checks test against the same
 * bounds, with the edges included.
 */
package org.n52.security.enforcement.interceptors.obligation.wms;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A WMS bounding box (<code>minx,miny,maxx,maxy</code>) in an SRS; maps screen pixels of a map of
 * this extent to real-world coordinates (screen y grows downward).
 */
public class BoundingBox {
    private String mSRS;
    private double mMinX;
    private double mMinY;
    private double mMaxX;
    private double mMaxY;

    public BoundingBox(String pBBox, String pSRS) {
        // Exactly four values are required. A malformed number raises a NumberFormatException from
        // parseDouble.
        String[] lValues = pBBox.split(",");
        if (lValues.length != 4) {
            throw new IllegalArgumentException("Invalid BBOX " + pBBox);
        }
        mMinX = Double.parseDouble(lValues[0].trim());
        mMinY = Double.parseDouble(lValues[1].trim());
        mMaxX = Double.parseDouble(lValues[2].trim());
        mMaxY = Double.parseDouble(lValues[3].trim());
        mSRS = pSRS;
    }

    public String getSRS() {
        return mSRS;
    }

    public Point2D screen2Realworld(int pWidth, int pHeight, Point pPoint) {
        // Example: with box 0,0,100,50 and a 200x100 image, pixel (50,25) gives x = 0 + 50*100/200
        // = 25 and y = 50 - 25*50/100 = 37.5, because pixel y is counted from the top.
        return new Point2D.Double(mMinX + pPoint.x * (mMaxX - mMinX) / pWidth,
                mMaxY - pPoint.y * (mMaxY - mMinY) / pHeight);
    }

    public Rectangle2D screen2Realworld(int pWidth, int pHeight, Point pLowerLeft, Point pUpperRight) {
        Point2D lLowerLeft = screen2Realworld(pWidth, pHeight, pLowerLeft);
        Point2D lUpperRight = screen2Realworld(pWidth, pHeight, pUpperRight);
        // Starting from a zero-size rectangle at one point and adding the other orders the
        // corners, so the result is right whichever point is lower or further left on screen.
        Rectangle2D lRectangle = new Rectangle2D.Double(lLowerLeft.getX(), lLowerLeft.getY(), 0, 0);
        lRectangle.add(lUpperRight);
        return lRectangle;
    }

    public boolean contains(Rectangle2D pRectangle) {
        // Because both shapes are axis-aligned, the box holds the rectangle when it holds the
        // rectangle's minimum and maximum corners.
        return contains(new Point2D.Double(pRectangle.getMinX(), pRectangle.getMinY()))
                && contains(new Point2D.Double(pRectangle.getMaxX(), pRectangle.getMaxY()));
    }

    public boolean contains(Point2D pPoint) {
        return pPoint.getX() >= mMinX && pPoint.getX() <= mMaxX && pPoint.getY() >= mMinY && pPoint.getY() <= mMaxY;
    }
}
