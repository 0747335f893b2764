/*
 * Reads the eSign attributes into protected fields so subclasses can build their text and layout
 * from them. Absent string attributes become empty and absent integers become 0, which subclasses
 * treat as "use the default". The bounds are nudged up and right, and width is sized to the text.
 */
package com.wellaza.redaction.model.shapes.text;

import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.redaction.model.ElementContext;

/**
 * Draws an eSign overlay
 */
public class ESignText extends TextBase
{

    private static final String UUID_KEY = "uuid";
    private static final String DATE_KEY = "eSignDate";
    private static final String ID_LABEL_KEY = "eSignIdLabel";
    private static final String WIDTH_KEY = "eSignWidth";
    private static final String HEIGHT_KEY = "eSignHeight";
    private static final String FONT_FACE_KEY = "eSignFontFace";
    private static final String FONT_SIZE_KEY = "eSignFontSize";
    protected String signUuid = "";
    protected String signDate = "";
    protected String signIdLabel = "";
    protected int signWidth;
    protected int signHeight;
    protected String signFontFace = "";
    protected int signFontSize;

    public ESignText(final ElementContext element)
    {
        super(element);

        // Values are kept as strings that subclasses test by length rather than for null.
        signUuid = PdfFileUtils.orEmpty(element.getAttribute(UUID_KEY));

        signDate = PdfFileUtils.orEmpty(element.getAttribute(DATE_KEY));
        signIdLabel = PdfFileUtils.orEmpty(element.getAttribute(ID_LABEL_KEY));
        signWidth = element.getInt(WIDTH_KEY, 0);
        signHeight = element.getInt(HEIGHT_KEY, 0);
        signFontFace = PdfFileUtils.orEmpty(element.getAttribute(FONT_FACE_KEY));
        signFontSize = element.getInt(FONT_SIZE_KEY, 0);
        // shift the text up, more for larger fonts
        if (fontSize <= 20.0)
        {
            // fontSize here is the size parsed from markup, 20 by default; a height of 40 moves y
            // up by 0.4 at sizes up to 20, and by 4 at larger sizes.
            bounds.y -= bounds.height * 0.01;
        }
        else
        {
            bounds.y -= bounds.height * 0.1;
        }
        // Matches the 2-point shift that TextBase.draw adds for auto-width text.
        bounds.x += 2;
    }

    @Override
    protected boolean isAutoWidth()
    {
        // Makes draw measure the text and use 110% of its width instead of the bounds width.
        return true;
    }
}
