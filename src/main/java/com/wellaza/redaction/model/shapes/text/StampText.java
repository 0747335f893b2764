/*
 * Draws a rounded border box in the line colour with the text centred inside it, using the
 * stampSize attribute as the font size.
 */
package com.wellaza.redaction.model.shapes.text;

import com.wellaza.redaction.model.ElementContext;

import java.awt.Color;

public class StampText extends TextBase
{
    private static final String STAMP_SIZE_KEY = "stampSize";
    private static final int DEFAULT_STAMP_SIZE = 20;
    private static final int BORDER_WIDTH = 4;
    private static final double CORNER_RADIUS_X = 5.0;
    private static final double CORNER_RADIUS_Y = 5.0;

    private int stampSize = DEFAULT_STAMP_SIZE;
    private Color color;

    public StampText(final ElementContext element)
    {
        super(element);

        // The stamp size replaces any size given in the markup, and it defaults to 20.
        stampSize = element.getInt(STAMP_SIZE_KEY, DEFAULT_STAMP_SIZE);

        fontSize = stampSize;
        lineWidth = BORDER_WIDTH;
        // The colour is fixed at construction from the inherited line colour and alpha, so later
        // changes to those fields do not affect it.
        color = toColor(lineColor, alpha);
    }

    @Override
    protected Color getTextColor()
    {
        return color;
    }

    @Override
    protected void centerVertically()
    {
        // Only vertical centring happens here; alignCenter in draw handles the horizontal
        // direction.
        textY += (textHeight - font.getHeight()) / 2.0;
    }

    @Override
    public void draw()
    {
        // With no page or no text, neither the box nor the text is drawn.
        if ((page != null) && (text.length() != 0))
        {

            page.setMeasurementUnit(1);
            applyStyle(page);

            // BORDER_WIDTH / 2 is integer 2, so bounds at (10,10) sized 100x40 give a box at
            // (12,12) sized 97x37.
            page.drawRoundRect(bounds.getX() + (BORDER_WIDTH / 2), bounds.getY() + (BORDER_WIDTH / 2),
                               bounds.getWidth() - ((BORDER_WIDTH / 2) + 1),
                               bounds.getHeight() - ((BORDER_WIDTH / 2) + 1), CORNER_RADIUS_X, CORNER_RADIUS_Y, false,
                               drawBorder);
            // Alignment is set before super.draw, which passes it to the formatter and the
            // renderer.
            alignCenter();

            super.draw();
        }
    }
}
