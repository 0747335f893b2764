/*
 * Lays out text inside a rectangle and writes it to a PDF page one line at a time. drawWrappedText
 * first splits the text into lines with wrapLines, which measures each candidate with the PDF
 * font's width. It then hands each line to drawAlignedLine at a y that grows by font size times
 * spacing. When strike-through is requested, drawAlignedLine converts the PDF font to an AWT font
 * through toAwtFont so that AWT line metrics can place and size the line. Converted fonts live in
 * a static cache keyed by FontKey and shared by all instances.
 */
package com.wellaza.redaction.text;

import com.gnostice.pdfone.PdfPage;
import com.gnostice.pdfone.PdfRect;
import com.gnostice.pdfone.fonts.PdfFont;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws text on a PDF page, wrapped to a rectangle's width, with an optional strike-through line.
 */
public class TextRenderer {
    /**
     * Shared by every TextRenderer, and entries are never removed, so one AWT font is built per
     * distinct name, size and style seen.
     */
    private static Map<FontKey, Font> fontCache = new ConcurrentHashMap<>();

    /**
     * Only the width of bounds is used for wrapping and its height is not consulted, so extra
     * lines continue past it.
     */
    public void drawWrappedText(PdfPage page, String text, PdfFont font, int alignment, PdfRect bounds, float lineSpacing, boolean strikethrough) {
        List<String> lines = wrapLines(text, font, bounds.width());
        double fontSize = font.getSize();
        double y = bounds.getY();

        for(String line : lines) {
            drawAlignedLine(page, line, font, alignment, bounds.getX(), y, bounds.width(), strikethrough);
            // Blank lines still advance y. For example, size 12 with spacing 1.5 moves each line
            // by 18 units.
            y += fontSize * lineSpacing;
        }
    }

    private void drawAlignedLine(PdfPage page, String text, PdfFont font, int alignment, double x, double y, double width, boolean strikethrough) {
        // Empty or whitespace-only lines are skipped with no text and no strike, but the caller
        // has already reserved their space.
        if (text == null || text.isEmpty() || text.trim().isEmpty()) return;

        // Alignment and character spacing are set on the page's shared formatter before each
        // write, replacing whatever an earlier caller left there.
        page.getTextFormatter().setAlignment(alignment);
        page.getTextFormatter().setCharSpacing(0.0);
        // Each line gets a box as wide as bounds and as tall as the font height, and the
        // formatter's alignment positions the text inside it.
        page.writeText(text, font, new PdfRect(x, y, width, font.getHeight()), 0.0, 0.0);

        if (strikethrough) {
            double startX, endX;
            // This uses the same width call as wrapLines. For example, 40 units of text centred in
            // a 100-wide box at x 10 gives a line from 40 to 80.
            double textWidth = font.getWidth(text, 1);

            // Alignment 1 starts the line at x, 2 ends it at the right edge, and 4 centres it. Any
            // other value throws only when striking through, after the text has already been
            // written.
            switch (alignment) {
                case 1:
                    startX = x;
                    endX = x + textWidth;
                    break;
                case 2:
                    endX = x + width;
                    startX = endX - textWidth;
                    break;
                case 4:
                    double center = x + (width / 2);
                    startX = center - (textWidth / 2);
                    endX = center + (textWidth / 2);
                    break;
                default:
                    throw new RuntimeException("Invalid text align value provided: " + alignment);
            }

            // The line is placed at the font's strike-through position
            Font awtFont = toAwtFont(font);
            // The 1x1 image exists only to obtain a Graphics whose font render context yields
            // metrics, and nothing is drawn on it.
            BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
            FontMetrics metrics = img.getGraphics().getFontMetrics(awtFont);
            LineMetrics lineMetrics = metrics.getLineMetrics(text, img.getGraphics());
            double strikethroughOffset = lineMetrics.getStrikethroughOffset();
            double strikethroughThickness = lineMetrics.getStrikethroughThickness();
            // y plus ascent is the baseline, and AWT measures the strikethrough offset from the
            // baseline, negative when above it.
            double lineY = y + lineMetrics.getAscent() + strikethroughOffset;
            // Pen width, pen colour and brush colour stay set on the page after this call.
            page.setPenWidth(strikethroughThickness);
            page.setPenColor(font.getColor());
            page.setBrushColor(font.getColor());
            page.drawLine(startX, lineY, endX, lineY);
        }
    }

    /**
     * Wrapping prefers word boundaries and breaks inside a word only when a single word is wider
     * than visibleWidth. String.split drops trailing empty strings, so trailing newlines add no
     * lines.
     */
    private static List<String> wrapLines(String text, PdfFont font, double visibleWidth) {
        List<String> formattedLines = new ArrayList<>();
        List<String> lines = new LinkedList<>();
        Collections.addAll(lines, text.split("\n"));

        // Pieces left over after a break are inserted into this list right after the current one,
        // so the loop continues until every leftover fits.
        ListIterator<String> lineIterator = lines.listIterator();
        while(lineIterator.hasNext()) {
            String line = lineIterator.next();
            if(font.getWidth(line, 1) <= visibleWidth) {
                formattedLines.add(line);
            } else {
                int lastSpaceIndex = line.lastIndexOf(' ');
                String remainder = line;

                // The line is cut back one word at a time from the right until the prefix fits. On
                // exit, lastSpaceIndex is the cut point, or -1 if even the first word is too wide.
                while(lastSpaceIndex > -1) {
                    remainder = remainder.substring(0, lastSpaceIndex);
                    if (font.getWidth(remainder, 1) <= visibleWidth) {
                        break;
                    }
                    lastSpaceIndex = remainder.lastIndexOf(' ');
                }

                if(lastSpaceIndex > -1) {
                    formattedLines.add(remainder);
                    // add places the leftover before the cursor and previous steps back over it,
                    // so the next call to next returns it and it is wrapped in turn.
                    lineIterator.add(line.substring(lastSpaceIndex + 1));
                    lineIterator.previous();
                } else {
                    String saved = "";
                    // The lengths are equal only when the line has no space at all. Otherwise the
                    // first word alone overflowed, and the text from its space onward is kept in
                    // saved.
                    if(remainder.length() == line.length()) {
                        remainder = line;
                    } else {
                        int firstSpaceIndex = line.indexOf(' ');
                        saved = line.substring(firstSpaceIndex);
                        remainder = line.substring(0, firstSpaceIndex);
                    }

                    // Finds the longest prefix of the word that fits, scanning down from its full
                    // length. For example, if 5 characters fit and the line is "abcdefgh ij",
                    // saved is " ij", "abcde" is emitted and "fgh ij" is queued, which later
                    // yields "fgh" and "ij".
                    int i = remainder.length();
                    boolean found = false;
                    while(i > 0) {
                        if(font.getWidth(remainder.substring(0, i), 1) <= visibleWidth) {
                            found = true;
                            break;
                        }
                        i--;
                    }

                    if(!found) {
                        // When not even one character fits, one empty line per character is
                        // emitted in place of the word, and the rest of the line is queued again.
                        for (int j = 0; j < remainder.length(); ++j) {
                            formattedLines.add("");
                        }
                        if (!saved.isEmpty()) {
                            lineIterator.add(saved);
                            lineIterator.previous();
                        }
                    } else {
                        formattedLines.add(remainder.substring(0, i));
                        lineIterator.add(remainder.substring(i) + saved);
                        lineIterator.previous();
                    }
                }
            }
        }

        return formattedLines;
    }

    /**
     * Returns the cached AWT font for this PDF font's name, size and style, building it on first
     * use.
     */
    private Font toAwtFont(PdfFont font) {
        FontKey key = new FontKey(font);
        if(!fontCache.containsKey(key)) {
            int awtStyle = 0;
            // Style bit 2 maps to bold and bit 4 to italic, so a style of 6 becomes BOLD | ITALIC;
            // other bits are ignored.
            if (0 != (font.getStyle() & 2)) {
                awtStyle |= Font.BOLD;
            }
            if (0 != (font.getStyle() & 4)) {
                awtStyle |= Font.ITALIC;
            }
            String name = font.getBaseFontName();
            Font awtFont = new Font(name, awtStyle, font.getSize());

            // AWT falls back to the Dialog family for unknown names. In that case the font file
            // from FontRegistry is loaded instead, when it has one, unless Dialog itself was asked
            // for.
            FontRegistry registry = FontRegistry.getInstance();
            File fontFile = registry.getFontFile(name);
            if ("Dialog".equals(awtFont.getFamily()) && !"Dialog".equals(name) && fontFile != null) {
                try {
                    awtFont = Font.createFont(Font.TRUETYPE_FONT, fontFile);
                    // createFont returns a font of size 1, so the size and then the style are
                    // derived onto it.
                    awtFont = awtFont.deriveFont((float) font.getSize());
                    awtFont = awtFont.deriveFont(awtStyle);
                } catch (FontFormatException e) {
                    // An unreadable or malformed font file surfaces as an unchecked exception, and
                    // nothing is cached for that key.
                    throw new RuntimeException(e);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            fontCache.put(key, awtFont);
        }

        return fontCache.get(key);
    }

    /**
     * Cache key that compares the name (null allowed), size and style. hashCode and equals use the
     * same three fields, so equal keys hash alike.
     */
    private static class FontKey {
        public final String fontName;
        public final float fontSize;
        public final int fontStyle;

        public FontKey(PdfFont font) {
            this.fontName = font.getBaseFontName();
            this.fontSize = font.getSize();
            this.fontStyle = font.getStyle();
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((fontName == null) ? 0 : fontName.hashCode());
            result = prime * result + fontStyle;
            result = prime * result + Float.floatToIntBits(fontSize);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (obj == null) {
                return false;
            }

            if (getClass() != obj.getClass()) {
                return false;
            }

            FontKey other = (FontKey) obj;
            if (fontName == null) {
                if (other.fontName != null) {
                    return false;
                }
            } else
            if (!fontName.equals(other.fontName)) {
                return false;
            }

            if (fontStyle != other.fontStyle) {
                return false;
            }

            // Sizes are compared by bit pattern to match hashCode, so NaN equals NaN while 0.0 and
            // -0.0 differ.
            if (Float.floatToIntBits(fontSize) != Float.floatToIntBits(other.fontSize)) {
                return false;
            }

            return true;
        }

    }

}
