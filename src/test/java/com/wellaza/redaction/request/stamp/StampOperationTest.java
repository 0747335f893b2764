/*
 * Stamps one centred header and two footers, left and right, on every page of a two-page letter
 * PDF through StampOperation.stamp, then reads the result back. A PDFTextStripper subclass records
 * each text run's horizontal extent, baseline, size and font for one page at a time, and ink()
 * samples the 72 dpi rendering to recover each run's colour. The remaining tests check that an
 * unknown font face and a missing source file fail, and that the HTTP addHeadersFooters endpoint
 * answers status 580.
 */
package com.wellaza.redaction.request.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellaza.TestService;
import com.wellaza.redaction.FontNotFoundException;
import com.wellaza.redaction.model.shapes.text.TextBase.Alignment;
import com.gnostice.pdfone.PdfException;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Headers and footers on a two-page letter document, with the default margin of 36.
 */
public class StampOperationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Fills one header or footer entry; colours are given here as #RRGGBB strings, unlike the
     * decimal colours of the redaction markup.
     */
    private static StampRequest.Item item(String text, String face, double size, String color, Alignment alignment) {
        StampRequest.Item item = new StampRequest.Item();
        item.text = text;
        item.fontFace = face;
        item.fontSize = size;
        item.color = color;
        item.alignment = alignment;
        return item;
    }

    /**
     * rightFace sets only the right footer's face, so an unknown face fails on that one item.
     */
    private StampRequest request(String rightFace) throws Exception {
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage(PDPage.PAGE_SIZE_LETTER));
        doc.addPage(new PDPage(PDPage.PAGE_SIZE_LETTER));
        StampRequest request = new StampRequest();
        request.source = tmp.newFile().getPath();
        doc.save(request.source);
        doc.close();
        request.target = tmp.newFile().getPath();
        request.fontsFolder = tmp.newFolder().getPath();
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), Paths.get(request.fontsFolder, "d.ttf"));
        // With a margin of 36, the header sits 36 below the top edge and footers end 36 above the
        // bottom and 36 in from the sides.
        request.margin = 36;
        request.headers = new StampRequest.Item[] {item("Title", "Helvetica", 14, "#FF0000", Alignment.CENTER)};
        request.footers = new StampRequest.Item[] {item("Left", "Times", 10, "#0000FF", Alignment.LEFT),
            item("Right", rightFace, 12, "#008000", Alignment.RIGHT)};
        return request;
    }

    /** Per text: first x, last x plus width, baseline y from the top, size, font, and the rendered ink colour. */
    @Test
    public void stampsHeadersAndFootersOnEveryPageBehindTheLicenceCheck() throws Exception {
        StampRequest request = request("DejaVu Sans");
        new StampOperation().stamp(request);

        PDDocument out = PDDocument.load(request.target);
        try {
            for (int p = 1; p <= 2; p++) {
                // Both maps are rebuilt for each page and keyed by the text run, so the three
                // items must have distinct texts.
                final Map<String, double[]> found = new HashMap<String, double[]>();
                final Map<String, String> fonts = new HashMap<String, String>();
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String text, List<TextPosition> positions) {
                        // The first and last glyph give the run's left and right edges; the y
                        // value is the baseline measured from the page top.
                        TextPosition first = positions.get(0), last = positions.get(positions.size() - 1);
                        found.put(text, new double[] {first.getX(), last.getX() + last.getWidth(), first.getY(),
                            first.getFontSizeInPt()});
                        fonts.put(text, first.getFont().getBaseFont());
                    }
                };
                // Limits extraction to page p so each page's items are checked on their own.
                stripper.setStartPage(p);
                stripper.setEndPage(p);
                stripper.getText(out);
                // Rendered at 72 dpi so pixel coordinates equal the point coordinates found by the
                // stripper.
                BufferedImage shot = ((PDPage) out.getDocumentCatalog().getAllPages().get(p - 1))
                                .convertToImage(BufferedImage.TYPE_INT_RGB, 72);

                double[] title = found.get("Title"), left = found.get("Left"), right = found.get("Right");
                // The header's midpoint must be the page centre, 612 / 2 = 306.
                assertEquals(306, (title[0] + title[1]) / 2, 1);
                // For size 14 the expected baseline is 36 + 0.718 * 14 ≈ 46.05 from the top.
                assertEquals(36 + 0.718 * 14, title[2], 0.5);
                assertEquals(14, title[3], 0.01);
                assertEquals("Helvetica", fonts.get("Title"));
                assertEquals(0xFF0000, ink(shot, title, 14));

                assertEquals(36, left[0], 0.5);
                // For size 10 the expected baseline is 792 - 36 - 2.17 = 753.83 from the top.
                assertEquals(792 - 36 - 0.217 * 10, left[2], 0.5);
                assertEquals(10, left[3], 0.01);
                assertEquals("Times-Roman", fonts.get("Left"));
                assertEquals(0x0000FF, ink(shot, left, 10));

                // The right footer must end at 612 - 36 = 576.
                assertEquals(576, right[1], 0.5);
                assertEquals(12, right[3], 0.01);
                // endsWith allows a prefix before the embedded DejaVu font name.
                assertTrue(fonts.get("Right"), fonts.get("Right").endsWith("DejaVuSans"));
                assertEquals(0x008000, ink(shot, right, 12));
            }
        } finally {
            out.close();
        }
    }

    /** The darkest pixel's colour in the text's box (baseline at box[2]), each channel rounded to 0 or 255. */
    private static int ink(BufferedImage shot, double[] box, double size) {
        Color darkest = Color.WHITE;
        for (int x = (int) box[0]; x < box[1]; x++) {
            for (int y = (int) (box[2] - size * 0.7); y < box[2]; y++) {
                Color c = new Color(shot.getRGB(x, y));
                darkest = c.getRed() + c.getGreen() + c.getBlue() < darkest.getRed() + darkest.getGreen() + darkest.getBlue() ? c : darkest;
            }
        }
        // Green has a middle band so that a dark green such as (0, 128, 0) maps to 0x008000, while
        // red and blue are only ever 0 or 255.
        return (darkest.getRed() > 200 ? 0xFF0000 : 0) | (darkest.getGreen() > 200 ? 0xFF00 : darkest.getGreen() > 100 ? 0x8000 : 0)
                        | (darkest.getBlue() > 200 ? 0xFF : 0);
    }

    @Test
    public void unknownFaceAndMissingSourceFail() throws Exception {
        try {
            // The unknown face on the right footer must raise FontNotFoundException with number
            // 404 and code FontNotFound.
            new StampOperation().stamp(request("NoSuchFace"));
            fail();
        } catch (FontNotFoundException e) {
            assertEquals(404, e.getErrorNumber());
            assertEquals("FontNotFound", e.getJbsfError().getErrorCode());
        }
        StampRequest request = request("Helvetica");
        // A source path that does not exist must fail with a PdfException whose message names the
        // file.
        request.source = new File(tmp.getRoot(), "missing.pdf").getPath();
        try {
            new StampOperation().stamp(request);
            fail();
        } catch (PdfException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing.pdf"));
        }
    }

    @Test
    public void addHeadersFootersOverHttpAnswersTheRefusal() throws Exception {
        StampRequest request = request("Helvetica");
        String item = "{\"text\": \"T\", \"fontFace\": \"Helvetica\", \"fontSize\": 12, \"color\": \"#000000\", "
                        + "\"alignment\": \"CENTER\"}";
        TestService.Response response = TestService.post("addHeadersFooters", "{\"src\": "
                        + TestService.json(new File(request.source)) + ", \"target\": "
                        + TestService.json(new File(request.target)) + ", \"headers\": [" + item + "], \"footers\": ["
                        + item + "]}");
        // The reply is used as the assertion message so a wrong status shows it whole.
        assertEquals(response.toString(), 580, response.status);
        assertTrue(response.body, response.body.contains("\"errorCode\":\"Pdf\""));
    }
}
