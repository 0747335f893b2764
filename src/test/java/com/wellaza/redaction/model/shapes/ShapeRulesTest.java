/*
 * Checks how shape classes read their attributes and text from a PageModel element built in
 * memory: decimal colours, alpha and opacity rules, TextBase font markup, SVG path parsing with
 * scaling and centring, and TextRenderer line wrapping. Before each test a blank letter page is
 * written with PDFBox and loaded into a PdfDocument, whose page 1 backs every element; after each
 * test the document is closed. element() subclasses PageModel so that getText and getContent
 * return the given string without parsing any XML, and private members are reached by reflection.
 */
package com.wellaza.redaction.model.shapes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellaza.redaction.model.PageModel;
import com.wellaza.redaction.model.shapes.text.TextBase;
import com.wellaza.redaction.text.TextRenderer;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPage;
import com.gnostice.pdfone.fonts.PdfFont;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.jdom.CDATA;
import org.jdom.filter.ContentFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The parsing rules of the shapes, on page 1 of a letter document.
 */
public class ShapeRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Opened in openPage and closed in closePage, so each test gets its own document.
     */
    private PdfDocument document;
    private PdfPage page;

    /**
     * Writes a real one-page letter PDF first, because the PdfDocument is loaded from a file path.
     */
    @Before
    public void openPage() throws Exception {
        File file = tmp.newFile();
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage(PDPage.PAGE_SIZE_LETTER));
        doc.save(file);
        doc.close();
        document = new PdfDocument();
        document.load(file.getPath());
        page = document.getPage(1);
    }

    @After
    public void closePage() {
        document.close();
    }

    /** Attributes as name, value pairs; the text is both the element's text and its one CDATA child. */
    private PageModel element(final String text, String... attributes) {
        // The anonymous subclass makes the same text visible both as the element's text and as its
        // only CDATA child, whichever one a shape reads.
        PageModel element = new PageModel(document, page, 1, 612, 792) {
            @Override
            public String getText() {
                return text;
            }

            @Override
            public List<?> getContent(ContentFilter filter) {
                return Collections.singletonList(new CDATA(text));
            }
        };
        // Attributes come in name, value pairs; an odd count would read past the end of the array.
        for (int i = 0; i < attributes.length; i += 2) {
            element.setAttribute(attributes[i], attributes[i + 1]);
        }
        return element;
    }

    @Test
    public void coloursAreDecimalAndAlphaWinsOverOpacity() {
        // 16711680 is 0xFF0000; "transparent" turns fill off while the border stays on, and alpha
        // 100 is kept even though opacity 50 is also given.
        Shape s = new Shape(element("", "lineColor", "16711680", "fillColor", "transparent", "alpha", "100", "opacity", "50"));
        assertEquals(0xFF0000, s.lineColor);
        assertFalse(s.drawFill);
        assertTrue(s.drawBorder);
        assertEquals(100, s.alpha);

        // A hex lineColor is not decimal and falls back to 0, 255 parses as a fill colour, and
        // opacity 0 turns off both fill and border.
        s = new Shape(element("", "lineColor", "FF0000", "fillColor", "255", "opacity", "0"));
        assertEquals("hex falls back to the default", 0, s.lineColor);
        assertEquals(255, s.fillColor);
        assertFalse(s.drawFill || s.drawBorder);

        // A highlight caps alpha 200 down to 50 and, with an unreadable lineColor, uses yellow for
        // both line and fill.
        s = new HighlightShape(element("", "alpha", "200", "lineColor", "x"));
        assertEquals(50, s.alpha);
        assertEquals(0xFFFF00, s.lineColor);
        assertEquals(0xFFFF00, s.fillColor);
        // A redaction is always fully opaque here, whatever alpha it is given.
        assertEquals(255, new RedactionShape(element("", "alpha", "10")).alpha);
        // A negative line width is raised to 1.
        assertEquals(1, new Shape(element("", "lineWidth", "-3")).lineWidth);
    }

    @Test
    public void fontMarkupSetsTextFaceSizeColourAndStyle() {
        // A one-slot array lets the anonymous subclass's initializer hand its result back to the
        // test.
        String[] state = new String[1];
        // The instance initializer runs after TextBase's constructor has parsed the markup, so it
        // can read the parsed fields.
        new TextBase(element("<T><P ALIGN=\"right\"><FONT FACE=\" Courier \" SIZE=\"14\" COLOR=\"#FF8000\">"
                        + "<B>Hello</B></FONT></P></T>")) {
            {
                // The font's base name is only read when getFontHeight is positive.
                state[0] = text + "|" + fontFace + "|" + fontSize + "|" + getTextColor().getRGB() + "|"
                                + (getFontHeight() > 0 ? font.getBaseFontName() : "");
            }
        };
        // The face is trimmed, the size becomes 14.0, the colour keeps full alpha as 0xFFFF8000,
        // and the B tag selects Courier-Bold.
        assertEquals("Hello|Courier|14.0|" + 0xFFFF8000 + "|Courier-Bold", state[0]);
        // Plain text keeps the defaults, broken markup gives no text, markup without FONT keeps
        // the root's own text, a colour without '#' and a missing SIZE or FACE are accepted.
        for (String[] c : new String[][] {{"just text", "just text|Arial|20.0|0"}, {"<T><FONT>x</T>", "|Arial|20.0|0"},
            {"<T>root <B>b</B></T>", "root|Arial|20.0|0"}, {"<T><FONT COLOR=\"00FF00\" FACE=\"\">g</FONT></T>", "g|Arial|20.0|ff00"}}) {
            new TextBase(element(c[0])) {
                {
                    // Masking off alpha and printing in hex gives "0" for black and "ff00" for
                    // green.
                    state[0] = text + "|" + fontFace + "|" + fontSize + "|" + Integer.toHexString(getTextColor().getRGB() & 0xFFFFFF);
                }
            };
            assertEquals(c[0], c[1], state[0]);
        }
    }

    /**
     * Reads the private pathGroup by reflection and compares its toString, which lists each
     * segment type and point.
     */
    private static String path(SvgPathShape shape) throws Exception {
        Field group = SvgPathShape.class.getDeclaredField("pathGroup");
        group.setAccessible(true);
        return group.get(shape).toString();
    }

    @Test
    public void svgPathIsParsedScaledAndCentred() throws Exception {
        // Bounds 200 x 100 at (61.2, 79.2) with a 50 x 50 path: scale 2, moved 50 right to centre.
        String[] bounds = {"x_percent", "0.1", "y_percent", "0.1", "width_percent", String.valueOf(200 / 612.0),
            "height_percent", String.valueOf(100 / 792.0), "pathWidth", "50", "pathHeight", "50"};
        // Tracing the path: M0,0 maps to (61.2 + 50, 79.2) = (111.2, 79.2); the L with two pairs
        // gives one LineSegment to (25, 50), which maps to (111.2 + 50, 79.2 + 100); the curve
        // lists its end point (50, 50) first, then (0, 0) and (50, 0).
        SvgPathShape shape = new SvgPathShape(element("M0,0L10, 5,25,50C0,0,50,0,50,50", bounds));
        assertEquals("MoveSegment111.2,79.2LineSegment161.2,179.2C211.2,179.2,111.2,79.2,211.2,79.2", path(shape));
        // An odd number of coordinates, a lowercase command, leading whitespace, a bare command
        // and Z with arguments must each throw IllegalArgumentException.
        for (String bad : new String[] {"M0,0L1", "l1,1", " M0,0", "M", "Z1,1"}) {
            try {
                new SvgPathShape(element(bad, bounds));
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void textIsWrappedAtSpacesThenBetweenCharacters() throws Exception {
        // wrapLines is private and static, so it is invoked reflectively with a null receiver.
        Method wrap = TextRenderer.class.getDeclaredMethod("wrapLines", String.class, PdfFont.class, double.class);
        wrap.setAccessible(true);
        // Courier at size 10 is 6 points a character.
        PdfFont courier = PdfFont.create("Courier", 0, 10, 0);
        // At 6 points a character, 45 fits 7 characters and 30 fits 5; a word too long for the
        // width is split between characters, newlines end lines and trailing empty lines are
        // dropped, and a width of 3 fits no character and yields two empty lines for "ab".
        String[][] cases = {{"aaa bbb ccc", "45", "aaa bbb", "ccc"}, {"x\ny\n\n", "45", "x", "y"},
            {"abcdefghij", "30", "abcde", "fghij"}, {"abcdefgh ij", "30", "abcde", "fgh", "ij"}, {"ab", "3", "", ""}};
        for (String[] c : cases) {
            List<String> lines = (List<String>) wrap.invoke(null, c[0], courier, Double.parseDouble(c[1]));
            assertArrayEquals(c[0], java.util.Arrays.copyOfRange(c, 2, c.length), lines.toArray());
        }
    }
}
