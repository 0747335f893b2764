/*
 * Builds a single text row reading " label uuid date" and places it at the bottom of the element
 * bounds. Values from the eSign attributes replace the defaults whenever they are given.
 */
package com.wellaza.redaction.model.shapes.text;

import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.redaction.model.ElementContext;

/**
 * Draws one line of eSign ID text
 */
public class ESignIdBlock extends ESignText
{

    private static final String LABEL_TEXT = "eSign ID:";
    private static final int DEFAULT_WIDTH = 280;
    private static final int DEFAULT_ROW_HEIGHT = 10;
    private static final String DEFAULT_FONT_FACE = "Tahoma";
    private static final int DEFAULT_FONT_SIZE = 8;

    public ESignIdBlock(final ElementContext element)
    {
        super(element);

        // A width or height of zero or below means the attribute was absent, so 280 and 10 are
        // used.
        bounds.width = signWidth <= 0 ? DEFAULT_WIDTH : signWidth;
        final int rowHeight = signHeight <= 0 ? DEFAULT_ROW_HEIGHT : signHeight;

        // With an empty label and empty date this gives " eSign ID: " plus the uuid, then today's
        // date in brackets formatted as "MMMM d, yyyy".
        text = " " + (signIdLabel.length() == 0 ? LABEL_TEXT : signIdLabel);
        text += " " + signUuid + " ";
        text += signDate.length() == 0 ? "(" + PdfFileUtils.formatNow("MMMM d, yyyy") + ")" : signDate;

        fontFace = signFontFace.length() == 0 ? DEFAULT_FONT_FACE : signFontFace;
        // fontSize must be final before the shift that follows; with a height of 100, a row of 10
        // and a size of 8, y moves down by 82.
        fontSize = signFontSize <= 0 ? DEFAULT_FONT_SIZE : signFontSize;
        // place the row at the bottom of the bounds
        bounds.y += bounds.height - (rowHeight + fontSize);

    }
}
