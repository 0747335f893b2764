/*
 * Draws a straight line from the start point the caller passes in to this segment's end point, the
 * last coordinate it was given.
 */
package com.wellaza.redaction.model.shapes.path;

import com.wellaza.redaction.model.shapes.Shape;
import com.gnostice.pdfone.PdfPage;

import java.awt.geom.Point2D;

public class LineSegment extends PathSegment
{
    public LineSegment(final Point2D.Float[] points)
    {
        super(points);
    }

    @Override
    public void draw(final PdfPage page, final Point2D.Float startPoint)
    {
        Shape.drawCurve(page, startPoint.x, startPoint.y, getEndPoint().x, getEndPoint().y);
    }
}
