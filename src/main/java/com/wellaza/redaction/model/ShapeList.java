/*
 * Keeps shapes in insertion order, draws them in that order, and groups the bounds of the
 * redaction shapes by page index.
 */
package com.wellaza.redaction.model;

import com.wellaza.redaction.model.shapes.Shape;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShapeList {

    private List<Shape> shapes = new ArrayList<Shape>();

    public ShapeList() {
    }

    public void add(Shape shape) {
        shapes.add(shape);
    }

    public void drawAll() {
        for (Shape shape : shapes) {
            shape.draw();
        }
    }

    /**
     * Only shapes whose isRedaction is true are included, each page's list in shape order;
     * redactions on pages 0, 2, 0 give {0: [first, third], 2: [second]}. No redactions give an
     * empty map.
     */
    public Map<Integer, List<Rectangle2D.Double>> getRedactionRectangles() {
        Map<Integer, List<Rectangle2D.Double>> rs = new HashMap<Integer, List<Rectangle2D.Double>>();
        for (Shape s : shapes) {
            if (s.isRedaction()) {
                List<Rectangle2D.Double> r = rs.get(s.getPageIndex());
                if (r == null) {
                    r = new ArrayList<Rectangle2D.Double>();
                    rs.put(s.getPageIndex(), r);
                }
                r.add(s.getBounds());
            }
        }
        return rs;
    }

}
