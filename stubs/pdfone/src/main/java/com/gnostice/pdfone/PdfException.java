// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

/**
 * Unchecked: callers catch it without any method declaring it.
 */
public class PdfException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * PDFOne's own PdfException is a checked exception that its methods declare, while this one
     * extends RuntimeException, so nothing here declares it.
     */
    public PdfException(String message) {
        super(message);
    }

    public PdfException(String message, Throwable cause) {
        super(message, cause);
    }
}
