/*
 * Turns an ElementContext of attributes into one rectangle on a PDFOne page and draws it. The
 * constructor reads position, size, colors, alpha, line width and meta text from the context,
 * calling the overridable hooks computeAlpha and the default color methods along the way. draw
 * then sets pen and brush and paints the rectangle, with fill and border switched by the flags the
 * constructor set. Subclasses change behaviour by overriding those hooks, draw and isRedaction.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;
import com.gnostice.pdfone.PdfPage;
import com.gnostice.pdfone.PdfRect;

import java.awt.Color;
import java.awt.geom.Rectangle2D;

/**
 * Base shape: a rectangle placed by fractions of the PDF page size, with colors as 0xRRGGBB
 * integers and one shared alpha. Subclasses change alpha and default colors through protected
 * hooks that the constructor calls.
 */
public class Shape {

    protected static final String HEIGHT_PERCENT_KEY = "height_percent";
    protected static final String WIDTH_PERCENT_KEY = "width_percent";
    protected static final String Y_PERCENT_KEY = "y_percent";
    protected static final String X_PERCENT_KEY = "x_percent";
    private static final String DRAW_TYPE_KEY = "drawType";
    protected static final String ALPHA_KEY = "alpha";
    protected static final String OPACITY_KEY = "opacity";
    private static final String DRAG_DIRECTION_KEY = "dragDirection";
    private static final String META_KEY = "meta";
    protected static final String LINE_WIDTH_KEY = "lineWidth";
    public static final String LINE_COLOR_KEY = "lineColor";
    protected static final String FILL_COLOR_KEY = "fillColor";
    protected static final String TRANSPARENT_VALUE = "transparent";

    protected int lineColor;
    protected int lineWidth;
    protected int fillColor;
    /**
     * Both flags start true and are cleared only by the constructor, for a transparent color or a
     * zero alpha.
     */
    protected boolean drawBorder = true;
    protected boolean drawFill = true;
    protected final String drawType;
    protected Rectangle2D.Double bounds;
    /**
     * One value for both pen and brush; applyStyle passes it to toColor together with each color.
     */
    protected int alpha = 255;
    protected String dragDirection;
    protected int pageIndex;
    protected PdfPage page;
    protected String meta = "";

    public int getPageIndex() {
        return this.pageIndex;
    }

    public Rectangle2D.Double getBounds() {
        return this.bounds;
    }

    /**
     * alpha wins over opacity, which wins over defaultAlpha. This runs inside the constructor, so
     * an override sees subclass fields that are not yet initialized.
     */
    protected int computeAlpha(ElementContext context) {
        return context.getInt(ALPHA_KEY, context.getInt(OPACITY_KEY, defaultAlpha()));
    }

    /**
     * Leaves bounds, page and the other fields unset and drawType null; toString handles the null
     * bounds.
     */
    protected Shape() {
        this.drawType = null;
    }

    public Shape(ElementContext context) {
        this.pageIndex = context.getPageIndex();
        this.page = context.getPage();
        this.drawType = context.getAttribute(DRAW_TYPE_KEY);
        // Called before the colors and line width are read, so an override cannot rely on them; by
        // default it falls back to the subclass's defaultAlpha.
        this.alpha = computeAlpha(context);
        this.dragDirection = context.getAttribute(DRAG_DIRECTION_KEY);

        PdfPage page = context.getPage();
        // Fraction times PDF page size: x_percent 0.25 on a 612-wide page gives x 153. Missing
        // values give 0, and zero width or height makes draw do nothing.
        this.bounds = new Rectangle2D.Double(
                        context.getDouble(X_PERCENT_KEY, 0d) * page.getWidth(),
                        context.getDouble(Y_PERCENT_KEY, 0d) * page.getHeight(),
                        context.getDouble(WIDTH_PERCENT_KEY, 0d) * page.getWidth(),
                        context.getDouble(HEIGHT_PERCENT_KEY, 0d) * page.getHeight()
        );
        this.meta = context.getAttribute(META_KEY);
        // Read as raw strings only to test for the transparent value; the numbers themselves come
        // from getInt below.
        String lineColor = context.getAttribute(LINE_COLOR_KEY);
        String fillColor = context.getAttribute(FILL_COLOR_KEY);
        // "transparent" turns off border or fill and leaves the color at 0. Any other value goes
        // through getInt, which parses decimal only, so "FF0000" or a missing value falls back to
        // the subclass default.
        if (!TRANSPARENT_VALUE.equals(lineColor)) {
            this.lineColor = context.getInt(LINE_COLOR_KEY, defaultLineColor());
        } else {
            this.drawBorder = false;
        }
        if (!TRANSPARENT_VALUE.equals(fillColor)) {
            this.fillColor = context.getInt(FILL_COLOR_KEY, defaultFillColor());
        } else {
            this.drawFill = false;
        }
        // Zero alpha hides both border and fill, whatever the color settings.
        if (this.alpha == 0) {
            this.drawBorder = false;
            this.drawFill = false;
        }
        this.lineWidth = context.getInt(LINE_WIDTH_KEY, 0);
        // Line width is at least 1. Zero, negative, missing or unparsable values all become 1.
        if (this.lineWidth <= 0) {
            this.lineWidth = 1;
        }

    }

    /**
     * The same alpha tints both pen and brush, so a half-transparent shape also has a
     * half-transparent border. The measurement unit is set here as well as in draw, so a subclass
     * that calls applyStyle alone still gets it.
     */
    protected void applyStyle(PdfPage page) {
        page.setMeasurementUnit(1);
        page.setPenColor(toColor(this.lineColor, this.alpha));
        page.setPenWidth(this.lineWidth);
        page.setBrushColor(toColor(this.fillColor, this.alpha));
    }

    protected int defaultLineColor() {
        return 0;
    }

    protected int defaultFillColor() {
        return 0;
    }

    protected int defaultAlpha() {
        return 255;
    }

    public void draw() {
        if (this.bounds.width == 0 || this.bounds.height == 0) {
            return;
        }
        page.setMeasurementUnit(1);
        applyStyle(this.page);
        // drawFill and drawBorder are passed straight through, so a transparent fill still draws
        // the outline.
        page.drawRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height, drawFill, drawBorder);
    }

    /**
     * Both control points sit at the midpoint, so the Bezier curve is a straight segment.
     */
    public static void drawCurve(PdfPage page, double x1, double y1, double x2, double y2) {
        // For example, from (0, 0) to (10, 20) both control points are (5, 10).
        double mx = (x1 + x2) / 2;
        double my = (y1 + y2) / 2;
        page.drawBezierCurve(x1, y1, mx, my, mx, my, x2, y2, false, true);
    }

    /**
     * Copies the bounds into PDFOne's rectangle type with the same x, y, width and height.
     */
    protected PdfRect toPdfRect() {
        return new PdfRect(this.bounds.getX(), this.bounds.getY(), this.bounds.getWidth(), this.bounds.getHeight());
    }

    /**
     * Uses only the low 24 bits as RGB and ignores any higher bits. 0x3366CC gives red 51, green
     * 102, blue 204. Alpha outside 0..255 makes Color throw IllegalArgumentException.
     */
    protected Color toColor(int color, int alpha) {
        return new Color(color >> 16 & 0xFF, color >> 8 & 0xFF, color & 0xFF, alpha);
    }

    /**
     * ShapeList.getRedactionRectangles collects only shapes that return true here.
     */
    public boolean isRedaction() {
        return false;
    }

    @Override
    public String toString() {
        // Compact debug form with short keys: lw is line width, lc and fc are the colors as
        // decimal ints, dd is the drag direction and dt the draw type.
        return new StringBuffer().append("[").append("lw:").append(this.lineWidth).append(",lc:").append(this.lineColor).append(",fc:").append(this.fillColor)
                        .append(",dd:").append(this.dragDirection).append(",x:").append(this.bounds == null ? "-" : this.bounds.x).append(",y:")
                        .append(this.bounds == null ? "-" : this.bounds.y).append(",w:").append(this.bounds == null ? "-" : this.bounds.width).append(",h:")
                        .append(this.bounds == null ? "-" : this.bounds.height).append(",dt:").append(this.drawType).append(",meta:").append(this.meta).append("]")
                        .toString();
    }
}
