/*
 * Draws eSign text moved up by a quarter of its height, followed by an eSign ID row built from the
 * same element.
 */
package com.wellaza.redaction.model.shapes.text;

import com.wellaza.redaction.model.ElementContext;

/**
 * Draws eSign text followed by an eSign ID line
 */
public class ESignLabeledText extends ESignText
{
    private ESignIdBlock idBlock;

    public ESignLabeledText(final ElementContext element)
    {
        super(element);
        bounds.y -= bounds.height * .25;
        // The ID block reads the same attributes but keeps its own copy of the bounds.
        idBlock = new ESignIdBlock(element);
    }

    @Override
    public void draw()
    {
        // The main text is drawn first and the ID row second.
        super.draw();
        idBlock.draw();
    }
}
