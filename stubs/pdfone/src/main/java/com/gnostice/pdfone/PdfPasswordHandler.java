// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

/**
 * Asked by PdfDocument.load for the password of an encrypted file.
 */
public interface PdfPasswordHandler {

    String onPassword(PdfDocument doc, boolean[] isUsedToOpen);
}
