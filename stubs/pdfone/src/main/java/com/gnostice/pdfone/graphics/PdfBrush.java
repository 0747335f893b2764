// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone.graphics;

import java.awt.Color;

/**
 * How areas are filled. The colour's alpha is the fill's opacity.
 */
public class PdfBrush {

    public Color fillColor = Color.black;
}
