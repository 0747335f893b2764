/*
 * Draws the element's inherited meta value as centred 8-point text. The text colour comes from the
 * fontColor attribute and is white when that attribute is absent.
 */
package com.wellaza.redaction.model.shapes.text;

import com.wellaza.redaction.model.ElementContext;

import java.awt.Color;

/**
 * Draws centered text in a configurable color, white by default.
 */
public class ColoredText extends TextBase
{
    private static final String FONT_COLOR_KEY = "fontColor";

    private static final int FONT_SIZE = 8;
    private static final int WHITE_RGB = 0xFFFFFF;

    private Color fontColor = Color.white;

    public ColoredText(final ElementContext element)
    {
        super(element);
        // Any text parsed from markup by the superclass is replaced here.
        text = this.meta;

        fontSize = FONT_SIZE;
        // The colour is read as a packed RGB integer with 0xFFFFFF as its default, and it is fully
        // opaque.
        fontColor = toColor(element.getInt(FONT_COLOR_KEY, WHITE_RGB), 255);

        alignCenter();
    }

    @Override
    protected Color getTextColor()
    {
        return fontColor;
    }
}
