/*
 * Draws an arrow as one filled seven-point polygon: a shaft as wide as the line running from the
 * start point to the base of a head near the end point, with the tip pushed past the end point.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;

public class ArrowShape extends LineShape {

    private static double ARROW_HEAD_LENGTH = 26.5;
    private static double ARROW_HEAD_WIDTH = 9.7;

    private double[] polygonX;
    private double[] polygonY;

    /**
     * The head base sits ARROW_HEAD_LENGTH back from (x2,y2) and the tip 11.5 beyond it, with
     * sideways offsets along (h,-d)/a. From (0,0) to (100,0) with width 2, the tip is (111.5,0),
     * head corners (73.5,±9.7), shaft edges ±1.
     */
    public ArrowShape(ElementContext context) {
        super(context);
        double d = (x2 - x1);
        double h = (y2 - y1);
        double a = Math.sqrt(d * d + h * h);
        double px = x2 - d * ARROW_HEAD_LENGTH / a;
        double py = y2 - h * ARROW_HEAD_LENGTH / a;
        double aw = ARROW_HEAD_WIDTH / a;
        double lw = lineWidth / a / 2;
        polygonX = new double[] {
                        x2 + d * 11.5 / a,
                        px + aw * h, px + lw * h, x1 + lw * h,
                        x1 - lw * h, px - lw * h, px - aw * h
        };
        polygonY = new double[] {
                        y2 + h * 11.5 / a,
                        py - aw * d, py - lw * d, y1 - lw * d,
                        y1 + lw * d, py + lw * d, py + aw * d
        };
    }

    @Override
    public void draw() {
        applyStyle(this.page);
        page.drawPolygon(polygonX, polygonY, 7, drawFill, false);

        page.setPenWidth(0.0001);
        Shape.drawCurve(page, x1, y1, x1, y1);
    }
}
