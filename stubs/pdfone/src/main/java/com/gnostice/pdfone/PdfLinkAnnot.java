// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

/**
 * A link area, in points from the page's top left corner, with the action it runs. It carries one
 * action: a later addAction replaces an earlier one.
 */
public class PdfLinkAnnot {

    PdfRect rect;
    PdfURIAction action;

    public void setRect(double x, double y, double width, double height) {
        this.rect = new PdfRect(x, y, width, height);
    }

    public void addAction(PdfURIAction action) {
        this.action = action;
    }
}
