// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

/**
 * The library's licence check. No licence key exists for this stand-in, so, like a licence server
 * that knows no key, it refuses every one. Nothing else in the stand-in asks whether it was
 * activated.
 */
public final class PDFOne {

    private PDFOne() {
    }

    /**
     * Always throws PdfException: there is no valid key.
     */
    public static void activate(String key, String name) {
        throw new PdfException("PDFOne activation refused: the licence key for \"" + name + "\" is not valid");
    }
}
