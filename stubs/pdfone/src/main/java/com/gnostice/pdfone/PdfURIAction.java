// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

/**
 * Opens a URI when its link is clicked.
 */
public class PdfURIAction {

    final String uri;

    public PdfURIAction(String uri) {
        this.uri = uri;
    }
}
