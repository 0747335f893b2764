/*
 * Cubic Bézier curve drawn from the start point handed in by the caller, through two control
 * points, to its end point. The coordinates are expected in the order control1, control2, end.
 */
package com.wellaza.redaction.model.shapes.path;

import com.gnostice.pdfone.PdfPage;
import com.gnostice.pdfone.PdfPoint;

import java.awt.geom.Point2D;

/** 
 * Bezier path segment given by three coordinates: two control points
 * followed by the end point.
 */
public class BezierSegment extends PathSegment
{
    private final Point2D.Float end;
    private final Point2D.Float control1;
    private final Point2D.Float control2;

    public BezierSegment(final Point2D.Float[] points)
    {
        super(points);

        // Needs at least three points; the fields refer to the same Point2D objects as the base
        // array, so transform moves them too.
        end = points[2];
        control1 = points[0];
        control2 = points[1];
    }

    @Override
    public Point2D.Float getEndPoint()
    {
        return end;
    }

    @Override
    public void draw(final PdfPage page, final Point2D.Float startPoint)
    {
        page.drawBezierCurve(new PdfPoint(startPoint), new PdfPoint(control1), new PdfPoint(control2),
                             new PdfPoint(end), false, true);
    }

    @Override
    public String toString()
    {
        return "C" + formatPoint(end) + "," + formatPoint(control1) + "," + formatPoint(control2);
    }
}
