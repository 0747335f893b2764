/*
 * Blacks out the shape's bounds through the document's region redaction, then draws the shape
 * itself filled and bordered, followed by a text overlay built from the same element when meta is
 * non-empty. Alpha is fixed at 255, and the overlay reads opacity as 255 through a wrapper that
 * changes only getInt for that key.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ContextWrapper;
import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.shapes.text.ColoredText;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfRect;
import com.gnostice.pdfone.graphics.PdfBrush;
import com.gnostice.pdfone.graphics.PdfPen;

import java.awt.Color;

public class RedactionShape extends Shape {
    private ColoredText overlay;
    private PdfDocument document;

    public RedactionShape(ElementContext context) {
        super(context);
        this.document = context.getDocument();
        ElementContext ec = new ContextWrapper(context) {
            @Override
            public int getInt(String name, int defaultValue) {
                return OPACITY_KEY.equals(name) ? 255 : super.getInt(name, defaultValue);
            }
        };
        if (this.meta != null && this.meta.length() > 0) {
            this.overlay = new ColoredText(ec);
        }
    }

    @Override
    protected int computeAlpha(ElementContext context) {
        return 255;
    }

    @Override
    public void draw() {
        PdfRect rect = toPdfRect();
        // A pageIndex of 0 or below passes "-" as the page range, while 3 passes "3".
        String pageRange = this.pageIndex <= 0 ? "-" : String.valueOf(this.pageIndex);
        if (isRedaction()) {
            final PdfPen pen = new PdfPen();
            pen.strokeColor = Color.black;
            final PdfBrush brush = new PdfBrush();
            brush.fillColor = Color.black;
            // Redaction runs before super.draw, so the fill and border are drawn over the redacted
            // area.
            this.document.redactRegion(pageRange, rect, false, pen, brush, false, false);
            // These stay true after the first draw.
            super.drawFill = true;
            super.drawBorder = true;
        }
        super.draw();
        if (this.overlay != null) {
            this.overlay.draw();
        }
    }

    /**
     * Always true, so the branch in draw always runs and ShapeList.getRedactionRectangles includes
     * every RedactionShape.
     */
    @Override
    public boolean isRedaction() {
        return true;
    }
}
