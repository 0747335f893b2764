/*
 * Builds a one-page letter PDF and a redaction markup file, runs Redactor.burnIn, and checks the
 * rendered page, the rewritten image pixels and the link annotations that remain in the output.
 * markup() writes the XML to a temporary file and returns its path, and request() then writes the
 * source PDF, pre-fills the target and creates a fonts folder around that path. The other tests
 * cover GIF stamp images loaded by RedactionXmlLoader, an undecodable image under a redaction, an
 * unknown font face, non-XML markup, and the HTTP burnin endpoint answering status 580.
 */
package com.wellaza.redaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellaza.TestService;
import com.wellaza.jbsf.errors.JbsfException;
import com.wellaza.redaction.model.PdfSession;
import com.wellaza.redaction.request.RedactionRequest;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * burnin on a letter page whose top left cell holds a grey 100 x 50 image drawn 130 x 90, with one
 * annotation of each drawType in a grid of 130 x 90 cells, 150 apart across and 110 down, and one of an
 * unknown drawType.
 */
public class RedactorTest {

    /**
     * Gives each test fresh temporary files and folders, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The index of each type picks its grid cell through x() and y() and its special attributes in
     * markup(), so reordering this array moves shapes and changes what the assertions inspect;
     * index 0 is the redaction over the image and index 27 is the link checked at the end.
     */
    private static final String[] TYPES = {"rectangle_filled_redact", "rectangle_trans_redact", "rectangle_trans",
        "rectangle_filled", "text_redact", "text", "stamp_redact", "stamp", "freehand", "signature_path", "signature_text",
        "eSignText", "eSignName", "eSignTitle", "eSignEmail", "eSignDate", "eSignInitials", "eSignSignature", "eSignESignId",
        "imagestamp_redact", "imagestamp", "highlightText", "circle_filled", "circle_trans", "line", "polyline", "arrow",
        "text_hyperlink_annotation"};

    /**
     * Left edge of cell i, four cells per row; for example i = 5 gives 10 + 150 * 1 = 160.
     */
    private static double x(int i) {
        return 10 + 150 * (i % 4);
    }

    /**
     * Top edge of cell i, measured from the top of the page; i = 27 gives 10 + 110 * 6 = 670, so
     * the last row ends at 760, inside the 792 page height.
     */
    private static double y(int i) {
        return 10 + 110 * (i / 4);
    }

    /**
     * Wrapping the body in CDATA lets the inner tags or JSON travel as text instead of being
     * parsed as part of the redaction XML.
     */
    private static String cdata(String s) {
        return "<![CDATA[" + s + "]]>";
    }

    /**
     * Builds a centred, size 12, green rich-text body in the T/P/FONT form that the text shapes
     * read.
     */
    private static String font(String face, String text) {
        return cdata("<T><P ALIGN=\"CENTER\"><FONT FACE=\"" + face + "\" SIZE=\"12\" COLOR=\"#008000\">" + text
                        + "</FONT></P></T>");
    }

    /**
     * Positions and sizes are written as fractions of a 612 x 792 page, so x = 160 becomes 160 /
     * 612 ≈ 0.261; attributes must already be valid attribute text because they are pasted in
     * unescaped.
     */
    private static String annotation(String type, double x, double y, double w, double h, String attributes, String body) {
        return "<annotation drawType=\"" + type + "\" x_percent=\"" + x / 612 + "\" y_percent=\"" + y / 792
                        + "\" width_percent=\"" + w / 612 + "\" height_percent=\"" + h / 792 + "\" " + attributes + ">"
                        + body + "</annotation>";
    }

    /**
     * Unlike the annotation bounds, these rectangles are in points: one 130 x 20 band starting 30
     * below the top of cell i, so for i = 27 its top is at 670 + 30 = 700.
     */
    private static String rectangles(int i) {
        return "<line-rectangles><rectangle x=\"" + x(i) + "\" y=\"" + (y(i) + 30) + "\" width=\"130\" height=\"20\"/>"
                        + "</line-rectangles>";
    }

    /**
     * textFace only reaches the text_redact body at index 4, so passing an unknown face makes
     * exactly that annotation fail.
     */
    private String markup(String textFace) throws Exception {
        // A 20 x 20 blue PNG that becomes stamp image s1; its width keeps it apart from the
        // 100-wide grey image found later.
        BufferedImage stamp = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        Graphics g = stamp.getGraphics();
        g.setColor(Color.BLUE);
        g.fillRect(0, 0, 20, 20);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(stamp, "png", png);
        StringBuilder xml = new StringBuilder("<redaction><pages><page id=\"1\" pageWidth=\"612\" pageHeight=\"792\">");
        // An unknown drawType and an imagestamp whose id has no stampImage are both placed in cell
        // 0, which the per-cell check skips, so burnIn only has to get past them without throwing.
        xml.append(annotation("bogus", 10, 10, 50, 50, "", ""));
        xml.append(annotation("imagestamp", 10, 10, 50, 50, "imageStampId=\"none\"", ""));
        for (int i = 0; i < TYPES.length; i++) {
            // Defaults for every cell: lineColor is decimal, so 255 means blue, and the body names
            // the type in Helvetica.
            String type = TYPES[i], attributes = "lineColor=\"255\" ", body = font("Helvetica", type);
            double w = 130, h = 90;
            // The filled redaction is 40 x 40 with no lineColor, and it is shifted by 20 below so
            // that it lies fully over the grey image.
            if (i == 0) {
                w = h = 40;
                attributes = "meta=\"X\"";
            } else if (i == 3) {
                attributes = "fillColor=\"16711680\"";
            } else if (i == 4) {
                body = font(textFace, "Hello");
            } else if (i == 8 || i == 9) {
                attributes += "pathWidth=\"100\" pathHeight=\"50\"";
                body = cdata("M0,0L50,50C60,0,80,0,100,50");
            } else if (i == 17) {
                attributes += "uuid=\"u-1\" eSignFontFace=\"Courier\"";
            } else if (i == 19 || i == 20) {
                attributes += "imageStampId=\"s1\"";
            } else if (i == 21 || i == 27) {
                attributes += "fillColor=\"65280\" href=\"http://example.com/x\"";
                body = rectangles(i);
            } else if (i == 24 || i == 26) {
                attributes += "dragDirection=\"tl\" lineWidth=\"3\"";
            } else if (i == 25) {
                // Polyline points are in page points, running from the top-left to the
                // bottom-right corner of cell 25.
                body = cdata("[{\"x\":" + x(i) + ",\"y\":" + y(i) + "},{\"x\":" + (x(i) + 130) + ",\"y\":" + (y(i) + 90) + "}]");
            }
            // Only cell 0 is offset, putting the redaction at (30, 30) to (70, 70), inside the
            // image drawn at (10, 10) to (140, 100).
            xml.append(annotation(type, x(i) + (i == 0 ? 20 : 0), y(i) + (i == 0 ? 20 : 0), w, h, attributes, body));
        }
        // The only stamp image, keyed s1 and given as a base64 PNG data URI, which the imagestamp
        // cells refer to.
        xml.append("</page></pages><stampImages><stampImage imageStampId=\"s1\" base64format=\"data:image/png;base64,")
                        .append(Base64.getEncoder().encodeToString(png.toByteArray()))
                        .append("\"/></stampImages></redaction>");
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    private RedactionRequest request(String markup) throws Exception {
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDPage.PAGE_SIZE_LETTER);
        doc.addPage(page);
        BufferedImage image = new BufferedImage(100, 50, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 100, 50);
        PDXObjectImage xobject = new PDPixelMap(doc, image);
        PDPageContentStream content = new PDPageContentStream(doc, page);
        // PDF coordinates start at the bottom, so a lower-left corner at 792 - 100 = 692 with
        // height 90 puts the image's top edge 10 below the page top, matching cell 0.
        content.drawXObject(xobject, 10, 792 - 100, 130, 90);
        content.close();
        RedactionRequest request = new RedactionRequest();
        // The request holds file paths, so the source PDF is saved to a temporary file before
        // burnIn reads it.
        request.source = tmp.newFile().getPath();
        doc.save(request.source);
        doc.close();
        request.target = tmp.newFile().getPath();
        // The target is pre-filled with "old" so that a failing burnIn can be shown to leave it
        // untouched.
        Files.write(Paths.get(request.target), "old".getBytes(StandardCharsets.UTF_8));
        request.redaction = markup;
        request.fontsFolder = tmp.newFolder().getPath();
        // Needs this DejaVu font on the test machine; without it the copy throws before any
        // redaction runs.
        Files.copy(Paths.get("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"), Paths.get(request.fontsFolder, "d.ttf"));
        return request;
    }

    @Test
    public void burnInDrawsEveryShapeAtItsPlaceBehindTheLicenceCheck() throws Exception {
        RedactionRequest request = request(markup("DejaVu Sans"));
        new Redactor(request).burnIn();

        PDDocument out = PDDocument.load(request.target);
        try {
            PDPage page = (PDPage) out.getDocumentCatalog().getAllPages().get(0);
            // At 72 dpi one pixel is one point, so the cell coordinates index pixels directly.
            BufferedImage shot = page.convertToImage(BufferedImage.TYPE_INT_RGB, 72);
            // Index 0 is skipped because its cell also holds the grey image, which would count as
            // ink on its own.
            for (int i = 1; i < TYPES.length; i++) {
                int inked = 0;
                for (int px = (int) x(i); px < x(i) + 130; px++) {
                    // Scans each cell plus up to 25 points above it, clamped at the page top, and
                    // requires more than 20 non-white pixels.
                    for (int py = (int) Math.max(0, y(i) - 25); py < y(i) + 90; py++) {
                        inked += (shot.getRGB(px, py) & 0xFFFFFF) != 0xFFFFFF ? 1 : 0;
                    }
                }
                assertTrue(TYPES[i] + " drawn in its cell or, for eSign texts, up to 25 above", inked > 20);
            }
            assertEquals(0xFF0000, shot.getRGB(525, 55) & 0xFFFFFF);
            // (45, 45) lies inside the filled redaction at (30, 30) to (70, 70), so it must be
            // black.
            assertEquals(0, shot.getRGB(45, 45) & 0xFFFFFF);

            // The image's pixels under the filled redaction, and only those, are black.
            BufferedImage pixels = null;
            // Picks the image 100 pixels wide, which is the grey one rather than the 20-pixel
            // stamp.
            for (PDXObjectImage image : page.findResources().getImages().values()) {
                pixels = image.getWidth() == 100 ? image.getRGBImage() : pixels;
            }
            // The image is drawn at scale 1.3 across and 1.8 down, so the redaction covers image
            // pixels about 15 to 46 across and 11 to 33 down; (30, 25) lies inside it and (80, 40)
            // lies outside.
            assertEquals(0, pixels.getRGB(30, 25) & 0xFFFFFF);
            // Both sides of this comparison carry full alpha, so the pixel outside the redaction
            // keeps exactly the original grey.
            assertEquals(Color.GRAY.getRGB(), pixels.getRGB(80, 40));

            List<?> annotations = page.getAnnotations();
            // Only one annotation is left on the page, the hyperlink from cell 27.
            assertEquals(1, annotations.size());
            PDAnnotationLink link = (PDAnnotationLink) annotations.get(0);
            assertEquals("http://example.com/x", ((PDActionURI) link.getAction()).getURI());
            // In bottom-up coordinates the link's top is 792 - 670 - 30 = 92.
            assertEquals(792 - y(27) - 30, link.getRectangle().getUpperRightY(), 0.01);
        } finally {
            out.close();
        }
    }

    @Test
    public void gifStampImagesAreRedrawnWithAlpha() throws Exception {
        ByteArrayOutputStream gif = new ByteArrayOutputStream();
        // A 4 x 4 indexed-colour GIF, which the loader must turn into a 4-byte ABGR image.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
        File xml = tmp.newFile();
        Files.write(xml.toPath(), ("<redaction><pages/><stampImages><stampImage imageStampId=\"g\" base64format=\"data:image/gif;base64,"
                        + Base64.getEncoder().encodeToString(gif.toByteArray()) + "\"/></stampImages></redaction>")
                        .getBytes(StandardCharsets.UTF_8));
        RedactionRequest request = new RedactionRequest();
        request.redaction = xml.getPath();
        // Only the redaction path is set, which is enough to load stamp images into
        // session.images, keyed by imageStampId.
        PdfSession session = new PdfSession(request);
        new RedactionXmlLoader(session).load();
        assertEquals(BufferedImage.TYPE_4BYTE_ABGR, session.images.get("g").getType());
    }

    @Test
    public void anImageThatCannotBeRedactedIsNotPublished() throws Exception {
        File xml = tmp.newFile();
        Files.write(xml.toPath(), ("<redaction><pages><page id=\"1\" pageWidth=\"612\" pageHeight=\"792\">"
                        + annotation("rectangle_filled_redact", 30, 30, 40, 40, "meta=\"X\"", font("Helvetica", "X")) + "</page></pages></redaction>")
                        .getBytes(StandardCharsets.UTF_8));
        // request() saves its own source PDF first; that file is overwritten below with a document
        // holding the undecodable image.
        RedactionRequest request = request(xml.getPath());
        // A JPEG 2000 image under the redaction, which PDFBox 1.8 cannot decode.
        PDDocument doc = new PDDocument();
        PDPage page = new PDPage(PDPage.PAGE_SIZE_LETTER);
        doc.addPage(page);
        byte[] signature = {0, 0, 0, 12, 'j', 'P', ' ', ' ', 13, 10, (byte) 0x87, 10};
        // The bytes are stored as the stream's already-encoded content.
        PDStream stream = new PDStream(doc, new ByteArrayInputStream(signature), true);
        COSStream image = stream.getStream();
        // Marks the stream as a 100 x 50 image with the JPX filter, the same size as the grey
        // image, so it is drawn in the same place under the redaction.
        image.setItem(COSName.SUBTYPE, COSName.IMAGE);
        image.setItem(COSName.WIDTH, COSInteger.get(100));
        image.setItem(COSName.HEIGHT, COSInteger.get(50));
        image.setItem(COSName.FILTER, COSName.JPX_DECODE);
        PDPageContentStream content = new PDPageContentStream(doc, page);
        content.drawXObject(new PDPixelMap(stream), 10, 792 - 100, 130, 90);
        content.close();
        doc.save(request.source);
        doc.close();
        try {
            // burnIn must throw a JbsfException numbered 580; reaching fail() means it did not.
            new Redactor(request).burnIn();
            fail();
        } catch (JbsfException e) {
            assertEquals(580, e.getErrorNumber());
        }
        // The target still holds "old", so nothing was written after the failure.
        assertEquals("old", new String(Files.readAllBytes(Paths.get(request.target)), StandardCharsets.UTF_8));
    }

    @Test
    public void unknownFaceAndBadMarkupFail() throws Exception {
        try {
            // The unknown face only appears in the text_redact body, and must surface as
            // FontNotFoundException with number 404.
            new Redactor(request(markup("NoSuchFace"))).burnIn();
            fail();
        } catch (FontNotFoundException e) {
            assertEquals(404, e.getErrorNumber());
            assertEquals("FontNotFound", e.getJbsfError().getErrorCode());
        }
        File notXml = tmp.newFile();
        Files.write(notXml.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
        try {
            new Redactor(request(notXml.getPath())).burnIn();
            fail();
        } catch (Exception e) {
            // Markup that is not XML fails with an exception from the org.jdom packages, not a
            // wrapped one.
            assertTrue(e.toString(), e.getClass().getName().startsWith("org.jdom"));
        }
    }

    @Test
    public void burninOverHttpAnswersTheRefusal() throws Exception {
        RedactionRequest request = request(markup("Helvetica"));
        // The body sends src, target and redaction paths but no fonts folder, and the text body
        // uses Helvetica.
        TestService.Response response = TestService.post("burnin", "{\"src\": " + TestService.json(new File(request.source))
                        + ", \"target\": " + TestService.json(new File(request.target)) + ", \"redaction\": "
                        + TestService.json(new File(request.redaction)) + "}");
        // The response is used as the assertion message so a wrong status shows the whole reply.
        assertEquals(response.toString(), 580, response.status);
        assertTrue(response.body, response.body.contains("\"errorCode\":\"Pdf\""));
    }
}
