// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone.graphics;

import java.awt.Color;

/**
 * How outlines are stroked. The colour's alpha is the stroke's opacity. Width, join and cap style
 * and miter limit are public because PdfPage, in another package, reads them; their values are the
 * PDF ones (join 0 miter, cap 0 butt).
 */
public class PdfPen implements Cloneable {

    public Color strokeColor = Color.black;
    public double width = 1;
    public int joinStyle = 0;
    public int capStyle = 0;
    public double miterLimit = 10;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
