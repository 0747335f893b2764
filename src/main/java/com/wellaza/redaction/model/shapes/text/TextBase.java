/*
 * Turns an element's text into drawable text. The text may be plain or XML markup: a root element
 * with an optional P child carrying ALIGN, and a FONT child with FACE, SIZE and COLOR. Nested B,
 * I, U and S tags set style flags. draw loads a PdfFont on demand from a cache shared by all
 * instances, copies the bounds into working fields, and lets subclass hooks adjust them. It then
 * renders through TextRenderer and falls back to page.writeText if that throws PdfException.
 */
package com.wellaza.redaction.model.shapes.text;

import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.redaction.FontNotFoundException;
import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.shapes.Shape;
import com.wellaza.redaction.text.FontRegistry;
import com.wellaza.redaction.text.TextRenderer;
import com.gnostice.pdfone.PdfException;
import com.gnostice.pdfone.PdfPage;
import com.gnostice.pdfone.PdfRect;
import com.gnostice.pdfone.fonts.PdfFont;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Text shape drawing a string, optionally given as FONT markup, within the
 * bounds of the shape.
 */
public class TextBase extends Shape
{

    private static final String PARAGRAPH_TAG = "P";
    private static final String FONT_TAG = "FONT";
    private static final String ALIGN_ATTR = "ALIGN";
    private static final String FACE_ATTR = "FACE";
    private static final String SIZE_ATTR = "SIZE";
    private static final String COLOR_ATTR = "COLOR";
    private static final String ALIGN_RIGHT_VALUE = "RIGHT";
    private static final String ALIGN_MIDDLE_VALUE = "MIDDLE";
    private static final String ALIGN_CENTER_VALUE = "CENTER";
    private static final String DEFAULT_FONT_FACE = "Arial";
    private static final int DEFAULT_FONT_SIZE = 20;
    private static final String DEFAULT_COLOR_HEX = "#000000";
    /**
     * Loaded on demand by ensureFont and possibly shared with other instances through the static
     * cache.
     */
    protected PdfFont font;
    /**
     * Working rectangle, reset from the bounds on every draw; centerVertically and the auto-width
     * step change these values, not the bounds.
     */
    protected double textX, textY;
    protected double textWidth, textHeight;
    protected String text = null;
    protected String fontFace = DEFAULT_FONT_FACE;

    /**
     * Uses the formatter codes seen here: 1 left, 2 right, 4 centre, and 0 until markup or
     * alignCenter sets it.
     */
    private int alignment;
    protected double fontSize = DEFAULT_FONT_SIZE;
    private String colorHex = DEFAULT_COLOR_HEX;
    /**
     * Bit flags collected from markup: 2 for B, 4 for I, 8 for U.
     */
    private int fontStyle = 0;
    private boolean strikethrough = false;
    /**
     * Passed as the flags to loadFont when the font is loaded from a registered file.
     */
    private int fontType = 1;

    public static enum Alignment
    {
        LEFT, RIGHT, CENTER;

        /**
         * Returns a copy of the constants in declaration order.
         */
        public static Alignment[] copyValues()
        {
            return Alignment.values().clone();
        }

        /**
         * Needs an exact constant name such as "LEFT"; Enum.valueOf throws
         * IllegalArgumentException for unknown names and NullPointerException for null.
         */
        public static Alignment fromName(final String name)
        {
            return Enum.valueOf(Alignment.class, name);
        }
    }

    /**
     * Skips markup parsing; setPage and setBounds supply the page and bounds that draw reads.
     */
    public TextBase(final String text, final String fontFace, final String colorHex, final double fontSize,
                    final int alignment)
    {
        this.text = text;
        this.fontFace = fontFace;
        this.colorHex = colorHex;
        this.fontSize = fontSize;
        this.alignment = alignment;
    }

    public TextBase(final ElementContext element)
    {
        super(element);

        // Starting from "" means every early return below leaves text empty, and draw then renders
        // nothing.
        text = "";

        // Font Markup
        final String fontTxt = element.getText();
        if (fontTxt.length() == 0) // nothing to parse
        {
            return;
        }

        Element fontEl = null;
        Element parent = null;

        try
        {
            // external entities in the markup are not resolved
            final SAXBuilder builder = new SAXBuilder();
            // Turns off resolution of external general and parameter entities while parsing the
            // markup.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parent = builder.build(new StringReader(fontTxt)).getRootElement();
        }
        catch (final Exception e)
        {
            // Any parse failure is only logged; parent stays null and the plain-text fallback
            // below decides.
            PdfFileUtils.logException(e);
        }

        if (parent == null)
        {
            // Input such as "Hello" fails to parse and is used as it is, but input containing '<'
            // that fails to parse leaves the text empty.
            if (fontTxt.indexOf('<') == -1)
            { // Probably plain text, and not baddly formatted XML
                text = fontTxt;
            }

            return;
        }

        final Element paragraph = parent.getChild(PARAGRAPH_TAG);

        if (paragraph != null)
        {
            fontEl = paragraph.getChild(FONT_TAG);
            final String paragraphAlign = PdfFileUtils.orEmpty(paragraph.getAttributeValue(ALIGN_ATTR))
                                                    .toUpperCase();

            // The ALIGN value is upper-cased first, so "center", "Middle" and "CENTER" all pick 4;
            // any other value, including a missing one, gives 1.
            if (paragraphAlign.equals(ALIGN_RIGHT_VALUE))
            {
                alignment = 2; // right
            }
            else if (paragraphAlign.equals(ALIGN_MIDDLE_VALUE) || paragraphAlign.equals(ALIGN_CENTER_VALUE))
            {
                alignment = 4; // center
            }
            else
            {
                alignment = 1; // left
            }
        }
        else
        {
            fontEl = parent.getChild(FONT_TAG);
        }

        if (fontEl == null)
        {
            // Without a FONT element the root's own trimmed text is used; JDOM's getTextTrim does
            // not include text nested inside child elements such as P.
            text = PdfFileUtils.orEmpty(parent.getTextTrim());
            return;
        }

        fontFace = PdfFileUtils.orEmpty(fontEl.getAttributeValue(FACE_ATTR)).trim();

        if (fontFace.length() == 0)
        {
            fontFace = DEFAULT_FONT_FACE;
        }

        // Any result of zero or below, for example from a missing SIZE, falls back to 20.
        fontSize = PdfFileUtils.parseDouble(fontEl.getAttributeValue(SIZE_ATTR));

        if (fontSize <= 0f)
        {
            fontSize = DEFAULT_FONT_SIZE;
        }

        // The raw value may keep its leading '#'; getTextColor removes it when reading.
        colorHex = fontEl.getAttributeValue(COLOR_ATTR);

        if (colorHex == null)
        {
            colorHex = DEFAULT_COLOR_HEX;
        }

        // Look for sub-markup

        if (fontEl.getChildren() != null)
        {
            // Nested tag text is appended first and FONT's own direct text after it, so
            // "<FONT>Dear <B>Sir</B></FONT>" gives "Sir Dear".
            parseChildren(fontEl.getChildren());
            text += " " + PdfFileUtils.orEmpty(fontEl.getTextTrim());
        }
        else
        {
            text = PdfFileUtils.orEmpty(fontEl.getTextTrim());
        }

        // Removes the leading space added when text was still empty before the first append.
        text = text.trim();
    }

    public double getFontHeight()
    {
        // Loads the font if needed, so this method can throw FontNotFoundException.
        ensureFont();
        return font.getHeight();
    }

    public void setPage(final PdfPage page)
    {
        this.page = page;
    }

    public void setBounds(final Rectangle2D.Double bounds)
    {
        this.bounds = bounds;
    }

    public String getText()
    {
        return text;
    }

    public void setText(final String text)
    {
        this.text = text;
    }

    @Override
    public void draw()
    {
        // Returns before loading a font, so empty text never needs the font to exist.
        if (text == null || text.length() == 0)
        {
            return;
        }

        ensureFont();
        page.setPenColor(new Color(0, 0, 0));
        page.setBrushColor(new Color(0, 0, 0));

        // getTextColor is called by this method, so a subclass override controls both the fill and
        // the stroke colour of the glyphs.
        font.setColor(getTextColor());
        font.setStrokeColor(getTextColor());

        page.setMeasurementUnit(1);
        page.getTextFormatter().setWrap(isWordWrap());

        // The bounds are copied into the working fields every time, so each draw starts fresh no
        // matter how earlier hooks changed them.
        textX = bounds.x;
        textY = bounds.y;
        textWidth = bounds.width;
        textHeight = bounds.height;
        page.getTextFormatter().setAlignment(alignment);

        if (isAutoWidth())
        {
            // Auto width uses 110% of the measured text width, so text measuring 50 gets an area
            // 55 wide, starting 2 to the right.
            textWidth = font.getWidth(text, 1) * 1.1;
            textX += 2;
        }
        // Runs after the auto-width step, so the hook sees the final x and width.
        centerVertically();
        try
        {
            // The area is as tall as the whole page, so wrapped lines are not cut off at the
            // bottom of the bounds.
            final PdfRect writeArea = new PdfRect(textX, textY, textWidth, page.getHeight());
            final TextRenderer textRenderer = new TextRenderer();
            textRenderer.drawWrappedText(page, text, font, alignment, writeArea, 1.0f, strikethrough);
        }
        catch (final PdfException pdfErr)
        {
            // if Text rendering fails then try to default back to no wrap
            final PdfRect writeArea = new PdfRect(textX, textY, page.getWidth(), page.getHeight());
            // The fallback uses the full page width and skips the strikethrough and alignment that
            // the renderer would apply.
            page.writeText(text, font, writeArea);
        }
    }

    protected boolean isAutoWidth()
    {
        return false;
    }

    /**
     * Walks nested elements depth-first: it sets style bits from each tag name, recurses, and then
     * appends that tag's own trimmed text. For "<B><I>x</I>y</B>" the result is "x y" with bold
     * and italic bits set. The flags apply to the whole text, not only to the tagged part.
     */
    private void parseChildren(final List fontEls)
    {
        if (fontEls == null)
        {
            return;
        }

        final Iterator iter = fontEls.iterator();

        while (iter != null && iter.hasNext())
        {
            final Element tag = (Element) iter.next();

            if (tag == null)
            {
                // A null entry stops the rest of this list from being read.
                break;
            }

            final List children = tag.getChildren();

            if (children != null)
            {
                if ("B".equalsIgnoreCase(tag.getName()))
                {
                    fontStyle |= 2;
                }

                if ("I".equalsIgnoreCase(tag.getName()))
                {
                    fontStyle |= 4;
                }

                if ("U".equalsIgnoreCase(tag.getName()))
                {
                    fontStyle |= 8;
                }

                if ("S".equalsIgnoreCase(tag.getName()))
                {
                    strikethrough = true;
                }

                parseChildren(children);
            }

            text += " " + PdfFileUtils.orEmpty(tag.getTextTrim());
        }

        // Trimmed at each level, so later appends start from text with no outer spaces.
        text = text.trim();
    }

    protected boolean isWordWrap()
    {
        return true;
    }

    protected void centerVertically()
    {
    }

    /**
     * The PdfFont may be shared through the cache, and subclasses may change fontSize after
     * construction, so size is set again on every call. The font is first looked up by family
     * name. Failing that, it is loaded from the file FontRegistry gives for that name, and if both
     * fail FontNotFoundException is thrown.
     */
    private void ensureFont()
    {
        if (font != null)
        {
            // The size is cut to an int, so 7.99992 becomes 7.
            font.setSize((int) fontSize);
            return;
        }

        font = loadFont(fontFace, 0, fontStyle);

        if (font == null)
        {
            final File fontFile = FontRegistry.getInstance().getFontFile(fontFace);

            if (fontFile != null)
            {
                font = loadFont(fontFile.getAbsolutePath(), fontType, fontStyle);
            }
        }

        if (font == null)
        {
            throw new FontNotFoundException(fontFace);
        }

        font.setSize((int) fontSize);
        font.setStyle(fontStyle);
    }

    @Override
    public String toString()
    {
        return new StringBuffer().append(super.toString()).append(":").append(text).toString();
    }

    protected Color getTextColor()
    {

        int redVal = 0;
        int greenVal = 0;
        int blueVal = 0;

        // Strips a leading '#' from a 7-character value, and the stored field stays stripped
        // afterwards.
        if (colorHex.length() == 7 && colorHex.startsWith("#"))
        {
            colorHex = colorHex.substring(1);
        }

        // At least six hex characters are required; "#FF8000" gives red 255, green 128 and blue 0,
        // and shorter or non-hex values throw.
        final String red = colorHex.substring(0, 2);
        final String green = colorHex.substring(2, 4);
        final String blue = colorHex.substring(4, 6);

        redVal = Integer.parseInt(red, 16);
        greenVal = Integer.parseInt(green, 16);
        blueVal = Integer.parseInt(blue, 16);

        return new Color(redVal, greenVal, blueVal);
    }

    protected void setColorHex(final String colorHex)
    {
        // Strips '#' from 7-character values when they are set; null and other lengths are stored
        // unchanged.
        if (colorHex != null && colorHex.length() == 7 && colorHex.startsWith("#"))
        {
            this.colorHex = colorHex.substring(1);
        }
        else
        {
            this.colorHex = colorHex;
        }
    }

    protected void alignCenter()
    {
        // 4 is the centre code that draw passes to the formatter and the renderer.
        alignment = 4;
    }

    /**
     * Shared by all instances for the life of the class and never emptied, keyed by name plus
     * style.
     */
    private static final HashMap<String, PdfFont> fontCache = new HashMap<String, PdfFont>();

    private static PdfFont loadFont(final String fontFileNameOrFamily, final int flags, final int fontStyle)
    {
        // For example "Arial" with style 2 gives the key "Arial2".
        final String cacheKey = fontFileNameOrFamily + fontStyle;
        PdfFont tempFont = fontCache.get(cacheKey);

        if (tempFont != null)
        {
            return tempFont;
        }

        final int defaultFontSize = 10;

        try
        {
            // Flags 1 or 2 are passed to PdfFont.create as a byte, and the style is applied
            // afterwards; otherwise the style goes directly into create.
            if (flags == 1 || flags == 2)
            {
                tempFont = PdfFont.create(fontFileNameOrFamily, defaultFontSize, 0, (byte) flags);
                tempFont.setStyle(fontStyle);
            }
            else
            {
                tempFont = PdfFont.create(fontFileNameOrFamily, fontStyle, defaultFontSize, 0);
            }
        }
        catch (final Exception e)
        {
            // Failures are logged and return null without being cached, so a later call tries to
            // load again.
            tempFont = null;
            PdfFileUtils.logException(e);
        }

        if (tempFont != null)
        {
            fontCache.put(cacheKey, tempFont);
        }

        return tempFont;
    }
}
