/*
 * Checks the extractPage, appendPdf and addMargins jobs end to end. Each test builds small PDFs in
 * a temporary folder, posts a request through TestService, and reopens the written file with
 * PDFBox to check its text, links, encryption or boxes. Error cases are checked only by HTTP
 * status and by the errorCode in the body. Every generated page holds one line of text and two 20
 * x 20 link annotations at the page origin, one with a web URI and one with a file URI, so a test
 * can see which links a job keeps.
 */
package com.wellaza.handlers.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellaza.TestService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The page jobs over HTTP, on 600 x 800 point pages with "NAME page N" written at (50, 700), a web link
 * and a local file link.
 */
public class PageJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The text numbers pages from 1, so page index 1 reads "NAME page 2". With a userPassword the
     * file is encrypted with a fixed owner password and default permissions. The name is both the
     * title and the file name, and TemporaryFolder.newFile refuses an existing file, so one test
     * can't build two files with the same name.
     */
    private File pdf(String name, int pages, String userPassword) throws Exception {
        PDDocument doc = new PDDocument();
        doc.getDocumentInformation().setTitle(name);
        for (int i = 1; i <= pages; i++) {
            PDPage page = new PDPage(new PDRectangle(600, 800));
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.moveTextPositionByAmount(50, 700);
            content.drawString(name + " page " + i);
            content.endText();
            content.close();
            for (String uri : new String[] {"http://example.com/", "file:///etc/hosts"}) {
                PDActionURI action = new PDActionURI();
                action.setURI(uri);
                PDAnnotationLink link = new PDAnnotationLink();
                // This PDRectangle constructor gives a box of width and height 20 with its lower
                // left corner at (0, 0).
                link.setRectangle(new PDRectangle(20, 20));
                link.setAction(action);
                page.getAnnotations().add(link);
            }
        }
        if (userPassword != null) {
            doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
        }
        File file = tmp.newFile(name + ".pdf");
        doc.save(file);
        doc.close();
        return file;
    }

    private static String text(PDDocument doc) throws Exception {
        // Whitespace runs, including the breaks between pages, collapse to one space, so a
        // multi-page document compares as a single line.
        return new PDFTextStripper().getText(doc).replaceAll("\\s+", " ").trim();
    }

    private static void assertError(TestService.Response r, int status, String code) {
        assertEquals(r.toString(), status, r.status);
        // The whole response is used as the assertion message, so a failure shows the status and
        // body that came back.
        assertTrue(r.toString(), r.body.contains("\"errorCode\":\"" + code + "\""));
    }

    @Test
    public void extractPageKeepsThatPageTheInfoAndWebLinksOnly() throws Exception {
        File target = new File(tmp.getRoot(), "out/page.pdf");
        TestService.Response r = TestService.post("extractPage", "{\"src\": " + TestService.json(pdf("a", 3, null))
                + ", \"page\": 1, \"target\": " + TestService.json(target) + "}");
        assertEquals(r.toString(), 200, r.status);
        // A job that writes its result to a file answers 200 with an empty body.
        assertEquals("", r.body);
        PDDocument doc = PDDocument.load(target);
        // The page parameter is zero-based: page 1 of a three-page source is its second page.
        assertEquals("a page 2", text(doc));
        assertEquals("a", doc.getDocumentInformation().getTitle());
        List<PDAnnotation> links = ((PDPage) doc.getDocumentCatalog().getAllPages().get(0)).getAnnotations();
        // Of the two links on the source page, only the http one is kept; the file link is
        // dropped.
        assertEquals(1, links.size());
        assertEquals("http://example.com/", ((PDActionURI) ((PDAnnotationLink) links.get(0)).getAction()).getURI());
        doc.close();
    }

    @Test
    public void extractPageErrors() throws Exception {
        String src = TestService.json(pdf("a", 3, null));
        String target = ", \"target\": " + TestService.json(new File(tmp.getRoot(), "page.pdf"));
        // Page 3 is one past the last index of a three-page document.
        assertError(TestService.post("extractPage", "{\"src\": " + src + ", \"page\": 3" + target + "}"),
                404, "PageNotFound");
        assertError(TestService.post("extractPage", "{\"src\": " + TestService.json(new File(tmp.getRoot(), "none.pdf"))
                + ", \"page\": 0" + target + "}"), 404, "DocumentNotFound");
        // A wrong password is 580 InvalidPassword, while appendPdf answers a password that is
        // missing with 408 MissingPassword.
        assertError(TestService.post("extractPage", "{\"src\": " + TestService.json(pdf("e", 2, "pw"))
                + ", \"page\": 0, \"password\": \"bad\"" + target + "}"), 580, "InvalidPassword");
    }

    @Test
    public void appendPdfAddsTheDecryptedPagesToSrc() throws Exception {
        File src = pdf("a", 2, null);
        TestService.Response r = TestService.post("appendPdf", "{\"src\": " + TestService.json(src)
                + ", \"appended\": " + TestService.json(pdf("b", 2, "pw")) + ", \"appendedPassword\": \"pw\"}");
        assertEquals(r.toString(), 200, r.status);
        PDDocument doc = PDDocument.load(src);
        // The appended file was encrypted, yet src is written back unencrypted, with the appended
        // pages after its own, in order.
        assertFalse(doc.isEncrypted());
        assertEquals("a page 1 a page 2 b page 1 b page 2", text(doc));
        doc.close();
    }

    @Test
    public void appendPdfErrors() throws Exception {
        String src = TestService.json(pdf("a", 2, null));
        assertError(TestService.post("appendPdf", "{\"src\": " + src + ", \"appended\": "
                + TestService.json(new File(tmp.getRoot(), "none.pdf")) + "}"), 404, "FileNotFound");
        assertError(TestService.post("appendPdf", "{\"src\": " + src + ", \"appended\": "
                + TestService.json(pdf("e", 2, "pw")) + "}"), 408, "MissingPassword");
    }

    @Test
    public void addMarginsGrowsTheBoxesAroundUnmovedContent() throws Exception {
        File target = new File(tmp.getRoot(), "margins.pdf");
        String request = "{\"src\": " + TestService.json(pdf("a", 2, "pw")) + ", \"password\": \"pw\", \"target\": "
                + TestService.json(target) + ", \"topMargin\": 100, \"bottomMargin\": 60";
        // the height grows 800 -> 960, so the width grows 600 -> 720, 60 on each side
        assertEquals(200, TestService.post("addMargins", request + "}").status);
        PDDocument doc = PDDocument.load(target);
        assertFalse(doc.isEncrypted());
        for (Object page : doc.getDocumentCatalog().getAllPages()) {
            // The box reads [lowerLeftX, lowerLeftY, upperRightX, upperRightY]: the bottom margin
            // moves the lower edge to -60, and the top margin moves the upper edge to 800 + 100 =
            // 900. The extra 120 of width is split into -60 on the left and 660 on the right.
            assertEquals("[-60.0,-60.0,660.0,900.0]", ((PDPage) page).getMediaBox().toString());
            assertEquals("[-60.0,-60.0,660.0,900.0]", ((PDPage) page).getCropBox().toString());
        }
        // text positions count from the top left corner of the page: (50, 100) before
        final List<float[]> positions = new ArrayList<float[]>();
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void processTextPosition(TextPosition text) {
                positions.add(new float[] {text.getX(), text.getY()});
            }
        };
        stripper.getText(doc);
        doc.close();
        // Measured from the new box's top left corner (-60, 900), text drawn at (50, 700) sits at
        // x 50 + 60 = 110 and y 900 - 700 = 200.
        assertEquals(110, positions.get(0)[0], 0.01);
        assertEquals(200, positions.get(0)[1], 0.01);

        // The same encrypted source is processed again into the same target, which is overwritten.
        assertEquals(200, TestService.post("addMargins", request + ", \"keepAspectRatio\": false}").status);
        doc = PDDocument.load(target);
        // With keepAspectRatio false, the width stays 0 to 600 and only the vertical margins are
        // added.
        assertEquals("[0.0,-60.0,600.0,900.0]", ((PDPage) doc.getDocumentCatalog().getAllPages().get(1)).getMediaBox().toString());
        doc.close();
    }

    @Test
    public void addMarginsErrors() throws Exception {
        String target = ", \"target\": " + TestService.json(new File(tmp.getRoot(), "margins.pdf"));
        assertError(TestService.post("addMargins", "{\"src\": " + TestService.json(pdf("a", 2, null)) + target
                + ", \"topMargin\": -1, \"bottomMargin\": 0}"), 480, "InvalidInput");
        assertError(TestService.post("addMargins", "{\"src\": " + TestService.json(new File(tmp.getRoot(), "none.pdf"))
                + target + ", \"topMargin\": 1, \"bottomMargin\": 0}"), 404, "FileNotFound");
    }
}
