/*
 * Draws a hyperlink over one or more rectangles, each painted as a translucent fill band plus a
 * denser strip across the remaining 14 percent of its height, and covered by a link annotation
 * carrying the href value. The rectangles are read from the first line-rectangles child and
 * converted to PDF page units at construction; draw works only from that stored list.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;
import com.gnostice.pdfone.PdfLinkAnnot;
import com.gnostice.pdfone.PdfURIAction;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class LinkShape extends Shape {

    private static final int FILL_ALPHA = 40, STROKE_ALPHA = 100;
    private static final String HREF_ATTRIBUTE = "href";
    private static final Color FILL_COLOR = new Color(0x0D, 0x0D, 0xFF, FILL_ALPHA);
    private static final Color STROKE_COLOR = new Color(0x0D, 0x0D, 0xFF, STROKE_ALPHA);
    private static final double SPLIT_RATIO = 0.86d;

    private String hyperlink;
    private List<Rectangle2D.Double> rectangles;
    private final Color linkFillColor;
    private final Color borderColor;

    public LinkShape(ElementContext context) {
        super(context);

        this.hyperlink = context.getAttribute(HREF_ATTRIBUTE);

        // When both colors are 0 (missing or transparent included), the default blue is used.
        // Otherwise the line color gets alpha FILL_ALPHA for the fill and STROKE_ALPHA for the
        // strip.
        if (this.lineColor == 0 && this.fillColor == 0) {
            this.linkFillColor = FILL_COLOR;
            this.borderColor = STROKE_COLOR;
        } else {
            this.linkFillColor = new Color(FILL_ALPHA << 24 | this.lineColor, true);
            this.borderColor = new Color(STROKE_ALPHA << 24 | this.lineColor, true);
        }

        // At least one line-rectangles child is required, otherwise get(0) throws; with no
        // rectangle children the list is empty and draw adds nothing.
        List<ElementContext> list = context.getChildren("line-rectangles").get(0).getChildren("rectangle");
        this.rectangles = new ArrayList<Rectangle2D.Double>(list.size());
        for (ElementContext rectangle : list) {
            // Scales from the context's page size to the PDF page's size; x 300 with context width
            // 600 on a 612-wide page gives 306. Missing values become 0.
            double x = context.getPage().getWidth() * rectangle.getDouble("x", 0d) / context.getPageWidth();
            double y = context.getPage().getHeight() * rectangle.getDouble("y", 0d) / context.getPageHeight();
            double width = context.getPage().getWidth() * rectangle.getDouble("width", 0d) / context.getPageWidth();
            double height = context.getPage().getHeight() * rectangle.getDouble("height", 0d) / context.getPageHeight();

            Rectangle2D.Double rect = new Rectangle2D.Double(x, y, width, height);
            this.rectangles.add(rect);
        }
    }

    @Override
    public void draw() {
        for (Rectangle2D.Double rect : this.rectangles) {
            this.page.setBrushColor(this.linkFillColor);
            // With SPLIT_RATIO 0.86 a rectangle 20 high gets a fill 17.2 high and a strip from
            // y+17.2 that is 2.8 high.
            this.page.drawRect(rect.x, rect.y, rect.width, rect.height * SPLIT_RATIO, true, false);
            this.page.setBrushColor(this.borderColor);
            double borderY = rect.y + rect.height * SPLIT_RATIO;
            double borderHeight = rect.height * (1d - SPLIT_RATIO);
            this.page.drawRect(rect.x, borderY, rect.width, borderHeight, true, false);

            // The annotation covers the whole rectangle, fill and strip together, so the entire
            // area is clickable.
            PdfLinkAnnot linkAnnot = new PdfLinkAnnot();
            linkAnnot.setRect(rect.x, rect.y, rect.width, rect.height);
            linkAnnot.addAction(new PdfURIAction(this.hyperlink));
            page.addAnnotation(linkAnnot);

        }
    }
}
