package com.wellaza.redaction.model.shapes.path;

import com.gnostice.pdfone.PdfPage;

import java.awt.geom.Point2D;

/**
 * Invisible "Move" segment (the "M" tag in SVG format).
 */
public class MoveSegment extends PathSegment
{
    /**
     * With several pairs, only the last one sets the position the next segment starts from.
     */
    public MoveSegment(final Point2D.Float[] points)
    {
        super(points);
    }

    @Override
    public void draw(final PdfPage page, final Point2D.Float startPoint)
    {
        /* 
         * Deliberately draws nothing; only the end point is used as the
         * start of the next segment.
         */
    }
}
