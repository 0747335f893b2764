/*
 * Text on one line, centred both ways inside its bounds, with its width narrowed to the measured
 * text.
 */
package com.wellaza.redaction.model.shapes.text;

import com.wellaza.redaction.model.ElementContext;

/**
 * Text centered horizontally and vertically within its bounds, without
 * word-wrapping.
 */
public class CenteredText extends TextBase
{

    public CenteredText(final ElementContext element)
    {
        super(element);
    }

    @Override
    protected boolean isWordWrap()
    {
        return false;
    }

    @Override
    protected void centerVertically()
    {
        // TextBase.draw calls this after copying the bounds; for a width of 100 and measured text
        // 50, the area becomes 55 wide and shifts right by 22.5.
        textY += (textHeight - font.getHeight()) / 2.0;

        final double textWidth = font.getWidth(text, 1);
        textX += (this.textWidth - (textWidth * 1.1)) / 2.0;
        this.textWidth = textWidth * 1.1;
    }
}
