// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

import java.awt.geom.Point2D;

/**
 * A point in points, measured from the page's top left corner with y growing downward.
 */
public class PdfPoint {

    final double x, y;

    public PdfPoint(Point2D.Float point) {
        this.x = point.x;
        this.y = point.y;
    }
}
