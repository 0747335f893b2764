// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
package com.gnostice.pdfone.fonts;

import com.gnostice.pdfone.PdfException;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * A font with its size, style bits (2 bold, 4 italic, 8 underline) and colours. It is either one of
 * the standard PDF families or a TrueType file. A font outlives documents, so the PDFBox font is
 * made for each document when text is first written there (getPDFont); measurements use a copy
 * loaded once, outside any document.
 */
public class PdfFont {

    /** The standard families: regular, bold, italic, bold italic. */
    private static final String[] FAMILIES = {"Helvetica", "Times", "Times-Roman", "Courier", "Symbol", "ZapfDingbats"};
    private static final PDType1Font[][] STANDARD_FONTS = {
        {PDType1Font.HELVETICA, PDType1Font.HELVETICA_BOLD, PDType1Font.HELVETICA_OBLIQUE, PDType1Font.HELVETICA_BOLD_OBLIQUE},
        {PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC, PDType1Font.TIMES_BOLD_ITALIC},
        {PDType1Font.TIMES_ROMAN, PDType1Font.TIMES_BOLD, PDType1Font.TIMES_ITALIC, PDType1Font.TIMES_BOLD_ITALIC},
        {PDType1Font.COURIER, PDType1Font.COURIER_BOLD, PDType1Font.COURIER_OBLIQUE, PDType1Font.COURIER_BOLD_OBLIQUE},
        {PDType1Font.SYMBOL, PDType1Font.SYMBOL, PDType1Font.SYMBOL, PDType1Font.SYMBOL},
        {PDType1Font.ZAPF_DINGBATS, PDType1Font.ZAPF_DINGBATS, PDType1Font.ZAPF_DINGBATS, PDType1Font.ZAPF_DINGBATS}
    };

    /** Set for a standard family, else null. */
    private final PDType1Font[] standard;
    /** Set for a TrueType file, else null. */
    private final File fontFile;
    /** The TrueType font loaded outside any document, for measuring. */
    private final PDFont metrics;
    private final Map<PDDocument, PDFont> perDocument = new WeakHashMap<PDDocument, PDFont>();

    private int size;
    private int style;
    private Color color = Color.black;
    private Color strokeColor = Color.black;

    private PdfFont(PDType1Font[] standard, File fontFile, PDFont metrics, int size, int style) {
        this.standard = standard;
        this.fontFile = fontFile;
        this.metrics = metrics;
        this.size = size;
        this.style = style;
    }

    /**
     * A standard PDF family (Helvetica, Times, Courier, Symbol, ZapfDingbats, any case). Any other
     * name throws PdfException. Text is encoded as WinAnsi whatever encoding says (the callers pass 0).
     */
    public static PdfFont create(String family, int style, int size, int encoding) {
        for (int i = 0; i < FAMILIES.length; i++) {
            if (FAMILIES[i].equalsIgnoreCase(family)) {
                return new PdfFont(STANDARD_FONTS[i], null, null, size, style);
            }
        }
        throw new PdfException("Not a standard font family: " + family);
    }

    /**
     * A TrueType font file, embedded whole and encoded as WinAnsi; encoding and flags (the callers
     * pass 0 and 1 or 2) change neither. A missing or unreadable file throws PdfException.
     */
    public static PdfFont create(String fontFile, int size, int encoding, byte flags) {
        File file = new File(fontFile);
        try {
            PDDocument scratch = new PDDocument();
            try {
                return new PdfFont(null, file, PDTrueTypeFont.loadTTF(scratch, file), size, 0);
            } finally {
                scratch.close();
            }
        } catch (IOException e) {
            throw new PdfException("Cannot load font file " + fontFile, e);
        } catch (RuntimeException e) {
            throw new PdfException("Cannot load font file " + fontFile, e);
        }
    }

    /**
     * The PDFBox font to write with in doc: the standard font for the current style, or the
     * TrueType file embedded in doc the first time it is asked for. Synchronized because fonts are
     * shared between requests.
     */
    public synchronized PDFont getPDFont(PDDocument doc) {
        if (standard != null) {
            return standardFace();
        }
        PDFont font = perDocument.get(doc);
        if (font == null) {
            try {
                font = PDTrueTypeFont.loadTTF(doc, fontFile);
            } catch (IOException e) {
                throw new PdfException("Cannot load font file " + fontFile, e);
            }
            perDocument.put(doc, font);
        }
        return font;
    }

    /** The standard family's face for the bold (2) and italic (4) bits. */
    private PDType1Font standardFace() {
        return standard[(style & 2) / 2 + (style & 4) / 2];
    }

    private PDFont measuringFont() {
        return standard != null ? standardFace() : metrics;
    }

    /**
     * The text's width in points at the font's size; unit 1 (points) is the only one used.
     */
    public double getWidth(String text, int unit) {
        try {
            return measuringFont().getStringWidth(text) * size / 1000.0;
        } catch (IOException e) {
            throw new PdfException("Cannot measure text", e);
        }
    }

    /**
     * From the top of the highest glyph to the bottom of the lowest, in points at the font's size.
     */
    public double getHeight() {
        return (getAscent() - getDescent()) * size / 1000.0;
    }

    /**
     * The ascent in glyph units (thousandths of the size). PdfPage puts the baseline this far below
     * the top of the text.
     */
    public double getAscent() {
        PDFontDescriptor d = measuringFont().getFontDescriptor();
        if (d != null && d.getAscent() != 0) {
            return d.getAscent();
        }
        try {
            return measuringFont().getFontBoundingBox().getUpperRightY();
        } catch (IOException e) {
            throw new PdfException("Cannot read font metrics", e);
        }
    }

    private double getDescent() {
        PDFontDescriptor d = measuringFont().getFontDescriptor();
        if (d != null && d.getAscent() != 0) {
            return d.getDescent();
        }
        try {
            return measuringFont().getFontBoundingBox().getLowerLeftY();
        } catch (IOException e) {
            throw new PdfException("Cannot read font metrics", e);
        }
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getStyle() {
        return style;
    }

    /**
     * Bold and italic pick the standard family's face; a TrueType file keeps its own face.
     * Underline (8) applies to both.
     */
    public void setStyle(int style) {
        this.style = style;
    }

    public Color getColor() {
        return color;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Color getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * The PDF base font name: for a standard family that of the face in use ("Helvetica-Bold"), for
     * a TrueType file its PostScript name ("DejaVuSans-Bold").
     */
    public String getBaseFontName() {
        return measuringFont().getBaseFont();
    }
}
