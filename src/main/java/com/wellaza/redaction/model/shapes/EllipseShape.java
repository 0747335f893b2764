/*
 * Draws an ellipse inside the shape's bounds with the shared style, skipping bounds of zero width
 * or height.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;

import java.awt.Color;

public class EllipseShape extends Shape {

    public EllipseShape(ElementContext elementContext) {
        super(elementContext);
    }

    @Override
    public void draw() {
        drawEllipse();
    }

    public void drawEllipse() {
        if (bounds.width == 0 || bounds.height == 0) {
            return;
        }
        applyStyle(page);
        page.drawEllipse(bounds.x, bounds.y, bounds.x + bounds.width, bounds.y + bounds.height, drawFill, drawBorder);
        // Resetting pen and brush to black keeps this shape's colors off later drawing on the
        // page.
        page.setPenColor(Color.black);
        page.setBrushColor(Color.black);
    }

}
