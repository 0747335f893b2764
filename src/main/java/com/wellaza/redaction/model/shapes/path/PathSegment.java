/*
 * Base type for path pieces. It keeps the coordinate array, records the last coordinate as the end
 * point, and can scale and offset every point in place. Subclasses draw from a start point that
 * the caller supplies, normally the previous segment's end.
 */
package com.wellaza.redaction.model.shapes.path;

import com.gnostice.pdfone.PdfPage;

import java.awt.geom.Point2D;

public abstract class PathSegment
{
    private final Point2D.Float endPoint;
    private final Point2D.Float[] points;

    protected PathSegment(final Point2D.Float[] points)
    {
        this.points = points;
        // A null or empty array leaves the end point null; PathGroup passes null.
        if (points != null && points.length > 0)
        {
            endPoint = points[points.length - 1];
        }
        else
        {
            endPoint = null;
        }
    }

    public void transform(final float scaleX, final float scaleY, final float offsetX, final float offsetY)
    {
        if (this.points == null)
        {
            return;
        }

        for (final Point2D.Float point : points)
        {
            // Scale comes before offset, so (10,20) with scale 0.5 and offset (25,0) becomes
            // (30,10).
            point.x = (point.x * scaleX) + offsetX;
            point.y = (point.y * scaleY) + offsetY;
        }
    }

    public abstract void draw(final PdfPage page, final Point2D.Float startPoint);

    public Point2D.Float getEndPoint()
    {
        return endPoint;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + formatPoint(endPoint);
    }

    /**
     * A trailing ".0" is removed from each value, so (3.0, 2.5) is written as "3,2.5".
     */
    protected static String formatPoint(final Point2D.Float point)
    {
        String x = String.valueOf(point.x);
        String y = String.valueOf(point.y);
        if (x.endsWith(".0"))
        {
            x = x.substring(0, x.length() - 2);
        }
        if (y.endsWith(".0"))
        {
            y = y.substring(0, y.length() - 2);
        }
        return x + "," + y; // NOPMD
    }
}
