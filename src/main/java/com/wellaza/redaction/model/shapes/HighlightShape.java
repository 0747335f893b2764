/*
 * A plain shape whose fill and line colors default to yellow and whose alpha is 50 whatever
 * opacity the element gives.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;

public class HighlightShape extends Shape {

    private static final int HIGHLIGHT_ALPHA = 50;

    private static final int HIGHLIGHT_COLOR_RGB = Integer.parseInt("FFFF00", 16);

    public HighlightShape(ElementContext context) {
        super(context);
    }

    @Override
    protected int computeAlpha(ElementContext context) {
        return HIGHLIGHT_ALPHA;
    }

    @Override
    protected int defaultFillColor() {
        return HIGHLIGHT_COLOR_RGB;
    }

    @Override
    protected int defaultLineColor() {
        return HIGHLIGHT_COLOR_RGB;
    }

}
