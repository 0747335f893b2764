package com.wellaza.redaction.model.shapes.text;

import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.shapes.Shape;

import java.awt.Color;

/**
 * Text drawn over a box shape built from the same element.
 */
public class BoxedText extends TextBase
{

    private static final int DEFAULT_ALPHA = 63;
    private static final int BACKGROUND_RGB = Color.WHITE.getRGB();

    private Shape shape;

    public BoxedText(final ElementContext element)
    {
        super(element);

        if (lineWidth > 0)
        {
            // With lineWidth 2, x 10 and width 100 become x 12 and width 97; the top moves down by
            // 1.
            bounds.setRect(bounds.getX() + lineWidth, bounds.getY() + 1, bounds.getWidth() - (lineWidth * 1.5),
                           bounds.height);
        }

        // nudge the font size slightly below its nominal value unless it is 12
        if (fontSize != 12.0)
        {
            // ensureFont casts the size to int, so 14 becomes 13 while 12 stays 12.
            fontSize *= .99999;
        }

        shape = new Shape(element);
    }

    @Override
    protected int defaultFillColor()
    {
        return BACKGROUND_RGB;
    }

    @Override
    protected int defaultAlpha()
    {
        return DEFAULT_ALPHA;
    }

    @Override
    public void draw()
    {
        // The box is drawn first so the text lands on top.
        shape.draw();
        super.draw();
    }
}
