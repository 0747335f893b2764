// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

/**
 * A rectangle in points, measured from the page's top left corner with y growing downward.
 */
public class PdfRect {

    final double x, y, width, height;

    public PdfRect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double width() {
        return width;
    }
}
