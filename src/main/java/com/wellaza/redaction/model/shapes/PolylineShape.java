/*
 * Reads points from a JSON array inside a single CDATA child, parsed by Gson into PolylineToken
 * values, and draws them as one open polyline with the shared style plus fixed join, cap and miter
 * settings. The page's pen is captured at construction and restored after drawing, so those pen
 * settings do not stay on the page.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.shapes.polyline.PolylineToken;
import com.gnostice.pdfone.graphics.PdfPen;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.MessageFormat;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.filter.ContentFilter;

public class PolylineShape extends Shape {

    private static final int MITER_LIMIT = 4;
    private static final String EMPTY_COORDINATES_MESSAGE = "Polyline coordinates should be provided in CDATA section, but it is empty.";
    private static final String WRONG_ELEMENT_MESSAGE = "Polyline coordinates should be provided in CDATA section, but other type of sub-element is used: {0}.";
    private static final String COUNT_MESSAGE = "Unexpected state: 1 CDATA element expected, {0} found.";
    private double[] xs;
    private double[] ys;
    private int pointCount;
    private PdfPen savedPen;

    /**
     * Needs exactly one CDATA child holding a JSON array of points. Having none or several throws
     * IllegalArgumentException. A JSON null or an empty array leaves the shape with no points and
     * no saved pen, and draw then draws nothing.
     */
    public PolylineShape(ElementContext context) {
        super(context);

        List<?> content = context.getContent(new ContentFilter(ContentFilter.CDATA));
        if (content.isEmpty()) {
            throw new IllegalArgumentException(EMPTY_COORDINATES_MESSAGE);
        }
        if (content.size() > 1) {
            throw new IllegalArgumentException(MessageFormat.format(COUNT_MESSAGE, content.size()));
        }
        Content cdata = (Content) content.get(0);
        if (!(cdata instanceof CDATA)) {
            throw new IllegalArgumentException(MessageFormat.format(WRONG_ELEMENT_MESSAGE, cdata.getClass().getName()));
        }
        String coordinates = ((CDATA) cdata).getText();
        // Malformed JSON makes Gson throw JsonSyntaxException out of the constructor.
        List<PolylineToken> parsedPoints = parsePolyline(coordinates);

        if (parsedPoints == null || parsedPoints.isEmpty()) {
            return; //empty polyline
        }
        // Points are copied into parallel arrays in JSON order; three points give pointCount 3 and
        // three-element xs and ys.
        this.pointCount = parsedPoints.size();
        this.xs = new double[this.pointCount];
        this.ys = new double[this.pointCount];
        for (int i = 0; i < this.pointCount; i++) {
            this.xs[i] = parsedPoints.get(i).getX();
            this.ys[i] = parsedPoints.get(i).getY();
        }

        // Cloned so that later changes to the page's pen do not alter this copy. Because it is
        // taken here, draw also undoes any pen change made between construction and drawing.
        this.savedPen = (PdfPen) context.getPage().getPen().clone();
    }

    @Override
    public void draw() {
        if (this.pointCount == 0) {
            return;
        }
        applyStyle(this.page);
        
        // These override what applyStyle set, only for this polyline, since the pen is restored
        // afterwards.
        this.page.setPenJoinStyle(0);
        this.page.setPenCapStyle(0);
        this.page.setPenMiterLimit(MITER_LIMIT);
        
        this.page.drawPolyline(this.xs, this.ys, this.pointCount);

        this.page.setPen(this.savedPen);
    }

    /**
     * An empty string also gives null, which the constructor treats as an empty polyline.
     */
    private List<PolylineToken> parsePolyline(String s) {
        return new Gson().fromJson(s, new TypeToken<List<PolylineToken>>() {
        }.getType());
    }

}
