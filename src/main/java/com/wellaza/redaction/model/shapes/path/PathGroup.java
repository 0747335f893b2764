package com.wellaza.redaction.model.shapes.path;

import com.gnostice.pdfone.PdfPage;

import java.awt.geom.Point2D;

/**
 * A segment made of segments. It has no points of its own, so its own end point is always null.
 */
public class PathGroup extends PathSegment
{

    final PathSegment[] segments;

    public PathGroup(final PathSegment[] segments)
    {
        super(null);
        this.segments = segments;
    }

    /**
     * Delegates to each segment, because the group's own point array is null.
     */
    @Override
    public void transform(final float scaleX, final float scaleY, final float offsetX, final float offsetY)
    {
        for (final PathSegment segment : segments)
        {
            segment.transform(scaleX, scaleY, offsetX, offsetY);
        }
    }

    @Override
    public void draw(final PdfPage page, Point2D.Float startPoint)
    {

        // Order matters: each segment starts where the previous one ended, and the first gets the
        // caller's start point.
        for (final PathSegment segment : segments)
        {
            segment.draw(page, startPoint);
            // Move segments draw nothing but still advance this position.
            startPoint = segment.getEndPoint();
        }
    }

    @Override
    public String toString()
    {
        return join(segments);
    }

    /** 
     * Concatenates the string values of all items without a separator.
     * 
     * @param array the array of values to join together, may be null
     * @return a String containing each item, "null" if the array is null, and an empty string if the array is empty
     */
    public static String join(final Object[] array)
    {
        if (array == null)
        {
            return "null";
        }
        final int arraySize = array.length;
        if (arraySize == 0)
        {
            return "";
        }
        final StringBuilder buf = new StringBuilder();

        for (int i = 0; i < arraySize; i++)
        {
            buf.append(String.valueOf(array[i]));
        }
        return buf.toString();
    }
}
