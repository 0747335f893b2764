// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone;

import com.gnostice.pdfone.fonts.PdfFont;
import com.gnostice.pdfone.graphics.PdfBrush;
import com.gnostice.pdfone.graphics.PdfPen;

import java.awt.Color;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

/**
 * Draws on one page. Coordinates are points measured from the top left corner of the page's crop
 * box, with y growing downward; the page's size is the crop box's. Drawings go, in order, into one
 * content stream appended after the page's own content (which is wrapped in q/Q so its state does
 * not leak), ended when the document is saved or closed. A pen or brush colour with alpha below
 * 255 is drawn that transparent.
 */
public class PdfPage {

    /** Control point distance for a quarter ellipse made of one Bezier curve. */
    private static final double KAPPA = 0.5522847498;

    private final PdfDocument owner;
    private final PDPage page;
    private final PDRectangle box;
    private PDPageContentStream stream;
    private PdfPen pen = new PdfPen();
    private final PdfBrush brush = new PdfBrush();
    private final PdfTextFormatter textFormatter = new PdfTextFormatter();

    PdfPage(PdfDocument owner, PDPage page) {
        this.owner = owner;
        this.page = page;
        this.box = page.findCropBox();
    }

    public double getWidth() {
        return box.getWidth();
    }

    public double getHeight() {
        return box.getHeight();
    }

    /**
     * Only points (1) are used by the callers and supported.
     */
    public void setMeasurementUnit(int unit) {
        // Every other unit throws here, whereas PDFOne also measures in units such as inches,
        // millimetres and pixels.
        if (unit != 1) {
            throw new PdfException("Unsupported measurement unit " + unit + ": only points (1) are supported");
        }
    }

    public void setPenColor(Color color) {
        pen.strokeColor = color;
    }

    public void setPenWidth(double width) {
        pen.width = width;
    }

    public void setPenJoinStyle(int joinStyle) {
        pen.joinStyle = joinStyle;
    }

    public void setPenCapStyle(int capStyle) {
        pen.capStyle = capStyle;
    }

    public void setPenMiterLimit(int miterLimit) {
        pen.miterLimit = miterLimit;
    }

    public void setBrushColor(Color color) {
        brush.fillColor = color;
    }

    /**
     * The page's own pen: later pen settings change it.
     */
    public PdfPen getPen() {
        return pen;
    }

    /**
     * Draws with a copy of the given pen from now on. Null keeps the current pen.
     */
    public void setPen(PdfPen pen) {
        if (pen != null) {
            this.pen = (PdfPen) pen.clone();
        }
    }

    public PdfTextFormatter getTextFormatter() {
        return textFormatter;
    }

    public void drawRect(double x, double y, double width, double height, boolean fill, boolean stroke) {
        paint(rectPath(x, y, width, height), fill, stroke, pen, brush);
    }

    void paintRect(PdfRect rect, PdfPen pen, PdfBrush brush) {
        paint(rectPath(rect.x, rect.y, rect.width, rect.height), brush.fillColor != null, pen.strokeColor != null, pen,
                        brush);
    }

    private String rectPath(double x, double y, double width, double height) {
        return new StringBuilder().append(moveTo(x, y)).append(lineTo(x + width, y)).append(lineTo(x + width, y + height))
                        .append(lineTo(x, y + height)).append("h\n").toString();
    }

    /**
     * Corners are quarter ellipses with radii rx and ry, at most half the width and height.
     */
    public void drawRoundRect(double x, double y, double width, double height, double rx, double ry, boolean fill,
                    boolean stroke) {
        rx = Math.min(rx, width / 2);
        ry = Math.min(ry, height / 2);
        double kx = rx * KAPPA, ky = ry * KAPPA, r = x + width, b = y + height;
        String path = moveTo(x + rx, y) + lineTo(r - rx, y) + curveTo(r - rx + kx, y, r, y + ry - ky, r, y + ry)
                        + lineTo(r, b - ry) + curveTo(r, b - ry + ky, r - rx + kx, b, r - rx, b) + lineTo(x + rx, b)
                        + curveTo(x + rx - kx, b, x, b - ry + ky, x, b - ry) + lineTo(x, y + ry)
                        + curveTo(x, y + ry - ky, x + rx - kx, y, x + rx, y) + "h\n";
        paint(path, fill, stroke, pen, brush);
    }

    /**
     * The ellipse inside the rectangle with corners (x1, y1) and (x2, y2).
     */
    public void drawEllipse(double x1, double y1, double x2, double y2, boolean fill, boolean stroke) {
        double cx = (x1 + x2) / 2, cy = (y1 + y2) / 2, rx = Math.abs(x2 - x1) / 2, ry = Math.abs(y2 - y1) / 2;
        double kx = rx * KAPPA, ky = ry * KAPPA;
        String path = moveTo(cx + rx, cy) + curveTo(cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry)
                        + curveTo(cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy)
                        + curveTo(cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry)
                        + curveTo(cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy) + "h\n";
        paint(path, fill, stroke, pen, brush);
    }

    public void drawLine(double x1, double y1, double x2, double y2) {
        paint(moveTo(x1, y1) + lineTo(x2, y2), false, true, pen, brush);
    }

    /**
     * A cubic Bezier curve from (x1, y1) to (x4, y4) with control points (x2, y2) and (x3, y3).
     */
    public void drawBezierCurve(double x1, double y1, double x2, double y2, double x3, double y3, double x4, double y4,
                    boolean fill, boolean stroke) {
        paint(moveTo(x1, y1) + curveTo(x2, y2, x3, y3, x4, y4), fill, stroke, pen, brush);
    }

    public void drawBezierCurve(PdfPoint start, PdfPoint control1, PdfPoint control2, PdfPoint end, boolean fill,
                    boolean stroke) {
        drawBezierCurve(start.x, start.y, control1.x, control1.y, control2.x, control2.y, end.x, end.y, fill, stroke);
    }

    /**
     * The closed shape through the first count points.
     */
    public void drawPolygon(double[] xs, double[] ys, int count, boolean fill, boolean stroke) {
        String path = polyPath(xs, ys, count);
        paint(path.isEmpty() ? path : path + "h\n", fill, stroke, pen, brush);
    }

    /**
     * The open line through the first count points; none for no points.
     */
    public void drawPolyline(double[] xs, double[] ys, int count) {
        paint(polyPath(xs, ys, count), false, true, pen, brush);
    }

    private String polyPath(double[] xs, double[] ys, int count) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i < count; i++) {
            path.append(i == 0 ? moveTo(xs[i], ys[i]) : lineTo(xs[i], ys[i]));
        }
        return path.toString();
    }

    /**
     * Draws the image into rect; with keepAspectRatio it is scaled to fit inside rect and centred.
     * An image with an alpha channel is stored losslessly with its transparency, any other as JPEG.
     */
    public void drawImage(PdfImage image, PdfRect rect, boolean keepAspectRatio) {
        double x = rect.x, y = rect.y, width = rect.width, height = rect.height;
        if (keepAspectRatio) {
            double scale = Math.min(width / image.image.getWidth(), height / image.image.getHeight());
            x += (width - image.image.getWidth() * scale) / 2;
            y += (height - image.image.getHeight() * scale) / 2;
            width = image.image.getWidth() * scale;
            height = image.image.getHeight() * scale;
        }
        try {
            PDXObjectImage xobject = image.image.getColorModel().hasAlpha() ? new PDPixelMap(owner.pdf, image.image)
                            : new PDJpeg(owner.pdf, image.image);
            stream().drawXObject(xobject, (float) pdfX(x), (float) pdfY(y + height), (float) width, (float) height);
        } catch (IOException e) {
            throw new PdfException("Cannot draw image: " + e.getMessage(), e);
        }
    }

    public void writeText(String text, PdfFont font, PdfRect rect) {
        writeText(text, font, rect, 0, 0);
    }

    /**
     * Writes text in the font's size, colour and style with the top of its first line at the
     * rectangle's top, each line aligned within the rectangle's width by the text formatter, and
     * the whole moved by offsetX and offsetY. Lines break at "\n" and, with wrap on, at the spaces
     * that keep them within the width. Nothing is clipped.
     */
    public void writeText(String text, PdfFont font, PdfRect rect, double offsetX, double offsetY) {
        List<String> lines = new ArrayList<String>();
        for (String paragraph : text.split("\n", -1)) {
            if (textFormatter.wrap) {
                wrap(paragraph, font, rect.width, lines);
            } else {
                lines.add(paragraph);
            }
        }
        double size = font.getSize();
        double baseline = rect.y + offsetY + font.getAscent() * size / 1000;
        double charSpacing = textFormatter.charSpacing;
        try {
            PDFont pdFont = font.getPDFont(owner.pdf);
            PDPageContentStream out = stream();
            StringBuilder underlines = new StringBuilder();
            out.appendRawCommands("q\n" + alphaState(null, font.getColor()) + rgb(font.getColor()) + " rg\n");
            out.beginText();
            out.setFont(pdFont, (float) size);
            out.appendRawCommands(num(charSpacing) + " Tc\n");
            for (String line : lines) {
                double width = lineWidth(line, font);
                double x = rect.x + offsetX;
                if (textFormatter.alignment == 2) {
                    x += rect.width - width;
                } else if (textFormatter.alignment == 4) {
                    x += (rect.width - width) / 2;
                }
                if (!line.isEmpty()) {
                    out.setTextMatrix(1, 0, 0, 1, pdfX(x), pdfY(baseline));
                    out.drawString(line);
                    if ((font.getStyle() & 8) != 0) {
                        underlines.append(moveTo(x, baseline + size * 0.1)).append(lineTo(x + width, baseline + size * 0.1));
                    }
                }
                baseline += font.getHeight();
            }
            out.endText();
            out.appendRawCommands("Q\n");
            if (underlines.length() > 0) {
                PdfPen underlinePen = new PdfPen();
                underlinePen.strokeColor = font.getStrokeColor();
                underlinePen.width = size * 0.05;
                paint(underlines.toString(), false, true, underlinePen, brush);
            }
        } catch (IOException e) {
            throw new PdfException("Cannot write text: " + e.getMessage(), e);
        }
    }

    private double lineWidth(String line, PdfFont font) {
        return font.getWidth(line, 1) + textFormatter.charSpacing * line.length();
    }

    /** Adds the lines of paragraph broken at spaces to fit width; a longer word keeps a line of its own. */
    private void wrap(String paragraph, PdfFont font, double width, List<String> lines) {
        String line = null;
        for (String word : paragraph.split(" ")) {
            String longer = line == null ? word : line + " " + word;
            if (line != null && lineWidth(longer, font) > width) {
                lines.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        lines.add(line);
    }

    /**
     * Adds a link area that runs the annotation's URI action; the link has no border of its own.
     */
    public void addAnnotation(PdfLinkAnnot annot) {
        PDAnnotationLink link = new PDAnnotationLink();
        PDRectangle area = new PDRectangle();
        area.setLowerLeftX((float) pdfX(annot.rect.x));
        area.setLowerLeftY((float) pdfY(annot.rect.y + annot.rect.height));
        area.setUpperRightX((float) pdfX(annot.rect.x + annot.rect.width));
        area.setUpperRightY((float) pdfY(annot.rect.y));
        link.setRectangle(area);
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        border.setWidth(0);
        link.setBorderStyle(border);
        if (annot.action != null) {
            PDActionURI uri = new PDActionURI();
            uri.setURI(annot.action.uri);
            link.setAction(uri);
        }
        try {
            List<PDAnnotation> annotations = page.getAnnotations();
            annotations.add(link);
            page.setAnnotations(annotations);
        } catch (IOException e) {
            throw new PdfException("Cannot add annotation: " + e.getMessage(), e);
        }
    }

    /**
     * Fills and/or strokes path (built in PDF coordinates) in its own graphics state.
     */
    private void paint(String path, boolean fill, boolean stroke, PdfPen pen, PdfBrush brush) {
        if (path.isEmpty() || !(fill || stroke)) {
            return;
        }
        StringBuilder ops = new StringBuilder("q\n");
        ops.append(alphaState(stroke ? pen.strokeColor : null, fill ? brush.fillColor : null));
        if (fill) {
            ops.append(rgb(brush.fillColor)).append(" rg\n");
        }
        if (stroke) {
            ops.append(rgb(pen.strokeColor)).append(" RG ").append(num(pen.width)).append(" w ").append(pen.joinStyle)
                            .append(" j ").append(pen.capStyle).append(" J ").append(num(pen.miterLimit)).append(" M\n");
        }
        ops.append(path).append(fill && stroke ? "B" : fill ? "f" : "S").append("\nQ\n");
        try {
            stream().appendRawCommands(ops.toString());
        } catch (IOException e) {
            throw new PdfException("Cannot draw: " + e.getMessage(), e);
        }
    }

    /**
     * A "gs" operator setting the stroke (CA) and fill (ca) opacity of the colours' alpha, through an
     * ExtGState added to the page's resources; empty when both are opaque. Null counts as opaque.
     */
    private String alphaState(Color strokeColor, Color fillColor) {
        int strokeAlpha = strokeColor == null ? 255 : strokeColor.getAlpha();
        int fillAlpha = fillColor == null ? 255 : fillColor.getAlpha();
        if (strokeAlpha == 255 && fillAlpha == 255) {
            return "";
        }
        stream();
        COSDictionary resources = page.findResources().getCOSDictionary();
        COSDictionary states = (COSDictionary) resources.getDictionaryObject(COSName.EXT_G_STATE);
        if (states == null) {
            states = new COSDictionary();
            resources.setItem(COSName.EXT_G_STATE, states);
        }
        String name = "GSa" + strokeAlpha + "_" + fillAlpha;
        if (states.getDictionaryObject(name) == null) {
            PDExtendedGraphicsState state = new PDExtendedGraphicsState();
            state.setStrokingAlphaConstant(strokeAlpha / 255f);
            state.setNonStrokingAlphaConstant(fillAlpha / 255f);
            states.setItem(name, state);
        }
        return "/" + name + " gs\n";
    }

    private PDPageContentStream stream() {
        if (stream == null) {
            try {
                stream = new PDPageContentStream(owner.pdf, page, true, true, true);
            } catch (IOException e) {
                throw new PdfException("Cannot draw on the page: " + e.getMessage(), e);
            }
        }
        return stream;
    }

    void closeStream() throws IOException {
        if (stream != null) {
            PDPageContentStream open = stream;
            stream = null;
            open.close();
        }
    }

    private double pdfX(double x) {
        return box.getLowerLeftX() + x;
    }

    private double pdfY(double y) {
        return box.getUpperRightY() - y;
    }

    private String moveTo(double x, double y) {
        return num(pdfX(x)) + " " + num(pdfY(y)) + " m\n";
    }

    private String lineTo(double x, double y) {
        return num(pdfX(x)) + " " + num(pdfY(y)) + " l\n";
    }

    private String curveTo(double x1, double y1, double x2, double y2, double x3, double y3) {
        return num(pdfX(x1)) + " " + num(pdfY(y1)) + " " + num(pdfX(x2)) + " " + num(pdfY(y2)) + " " + num(pdfX(x3)) + " "
                        + num(pdfY(y3)) + " c\n";
    }

    private static String rgb(Color color) {
        return num(color.getRed() / 255.0) + " " + num(color.getGreen() / 255.0) + " " + num(color.getBlue() / 255.0);
    }

    private static String num(double value) {
        return BigDecimal.valueOf(value).setScale(4, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
