package com.wellaza.redaction.model.shapes.text;

import com.wellaza.redaction.model.ElementContext;

/**
 * Draws one line of eSign text
 */
public class ESignBottomText extends ESignText
{

    public ESignBottomText(final ElementContext element)
    {
        super(element);

        // This adds to ESignText's shift: height 40 moves the text up 10 more.
        bounds.y -= bounds.height * .25;
    }
}
