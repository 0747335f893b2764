/*
 * Turns the shape's bounds into a line between two opposite corners chosen by the drag direction
 * and draws it with the shared style.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;

public class LineShape extends Shape {

    protected double x1;
    protected double y1;
    protected double x2;
    protected double y2;

    public LineShape(ElementContext context) {
        super(context);

        // A direction starting with "t" runs upward and one ending with "r" runs rightward; bounds
        // (10,20,30,40) with "tr" give a line from (10,60) to (40,20).
        if (dragDirection.startsWith("t")) {
            y1 = this.bounds.getY() + this.bounds.getHeight();
            y2 = this.bounds.getY();
        } else {
            y2 = this.bounds.getY() + this.bounds.getHeight();
            y1 = this.bounds.getY();
        }
        if (dragDirection.endsWith("r")) {
            x2 = this.bounds.getX() + this.bounds.getWidth();
            x1 = this.bounds.getX();
        } else {
            x1 = this.bounds.getX() + this.bounds.getWidth();
            x2 = this.bounds.getX();
        }
    }

    @Override
    public void draw() {
        applyStyle(this.page);
        Shape.drawCurve(page, this.x1, this.y1, this.x2, this.y2);
    }

}
