// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

/**
 * How PdfPage.writeText lays out text: word wrap at the rectangle's width, alignment (1 left, 2
 * right, 4 centre; any other value is left) and extra space after each character, in points.
 */
public class PdfTextFormatter {

    boolean wrap;
    int alignment = 1;
    double charSpacing;

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setCharSpacing(double charSpacing) {
        this.charSpacing = charSpacing;
    }
}
