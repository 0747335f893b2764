// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

import java.awt.image.BufferedImage;

/**
 * Holds the picture only; PdfPage.drawImage turns it into an image of the page's document.
 */
public class PdfImage {

    final BufferedImage image;

    private PdfImage(BufferedImage image) {
        this.image = image;
    }

    public static PdfImage create(BufferedImage image) {
        return new PdfImage(image);
    }
}
