/*
 * Posts PDFs built with PDFBox to the extractText HTTP endpoint and checks the JSON it returns:
 * each page's zero-based number, its own width and height, its text, and one four-number rectangle
 * per character, with link annotations under markup only when includeLinks is set. A second PDF
 * adds a font with no descriptor, characters drawn over each other and a link whose action chain
 * loops back on itself. Bad page specs, a missing src and a missing file must give error statuses,
 * and PageRange.limitTo is checked directly.
 */
package com.wellaza.textextract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.wellaza.TestService;
import com.wellaza.jbsf.errors.JbsfErrorDetailsException;
import com.wellaza.jbsf.util.PageRange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNull;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractTextTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Page 0 (300x400) reads "Hello world"; page 1 (400x500) draws "page" before "Second " and has a URI link. */
	private File makePdf() throws Exception {
		PDDocument doc = new PDDocument();
		for (int i = 0; i < 2; i++) {
			PDPage page = new PDPage(new PDRectangle(300 + 100 * i, 400 + 100 * i));
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			cs.beginText();
			cs.setFont(PDType1Font.HELVETICA, 12);
			if (i == 0) {
				cs.moveTextPositionByAmount(50, 300);
				cs.drawString("Hello world");
			} else {
				// Text moves are relative to the start of the current line, so -45 brings "Second
				// " back from x = 95 to x = 50, left of "page" though drawn after it.
				cs.moveTextPositionByAmount(95, 300);
				cs.drawString("page");
				cs.moveTextPositionByAmount(-45, 0);
				cs.drawString("Second ");
			}
			cs.endText();
			cs.close();
		}
		PDAnnotationLink link = new PDAnnotationLink();
		PDRectangle rect = new PDRectangle(70, 17);
		// Lower-left corner at (50, 295) in bottom-up coordinates, so on the 500-high page the
		// link's top is 500 - 312 = 188 from the top.
		rect.move(50, 295);
		link.setRectangle(rect);
		PDActionURI uri = new PDActionURI();
		uri.setURI("http://example.com/");
		link.setAction(uri);
		((PDPage) doc.getDocumentCatalog().getAllPages().get(1)).getAnnotations().add(link);
		File file = tmp.newFile("two.pdf");
		doc.save(file.getPath());
		doc.close();
		return file;
	}

	/**
	 * Fails with the body as message unless the status is 200, then returns data.pages.
	 */
	private static JsonArray pages(TestService.Response response) {
		assertEquals(response.body, 200, response.status);
		return new JsonParser().parse(response.body).getAsJsonObject()
				.getAsJsonObject("data").getAsJsonArray("pages");
	}

	private static void assertPage(JsonObject page, int number, double width, double height, String text) {
		assertEquals(number, page.get("number").getAsInt());
		assertEquals(width, page.get("width").getAsDouble(), 0.001);
		assertEquals(height, page.get("height").getAsDouble(), 0.001);
		assertEquals(text, page.get("text").getAsString());
		JsonArray rectangles = page.getAsJsonArray("rectangles");
		// Every character, newlines included, has its own rectangle.
		assertEquals(text.length(), rectangles.size());
		for (int i = 0; i < rectangles.size(); i++) {
			assertEquals(4, rectangles.get(i).getAsJsonArray().size());
		}
	}

	@Test
	public void extractTextOverHttp() throws Exception {
		String src = TestService.json(makePdf());

		// Page numbers are zero-based and "0-" runs to the last page.
		JsonArray all = pages(TestService.post("extractText", "{\"src\": " + src + ", \"pages\": \"0-\"}"));
		assertEquals(2, all.size());
		assertPage(all.get(0).getAsJsonObject(), 0, 300, 400, "Hello world\n");
		// content order, and each page measured on its own
		assertPage(all.get(1).getAsJsonObject(), 1, 400, 500, "page\nSecond \n");
		// Links are left out unless includeLinks is set.
		assertFalse(all.get(1).getAsJsonObject().has("markup"));

		JsonArray second = pages(TestService.post("extractText", "{\"src\": " + src
				+ ", \"pages\": \"1\", \"sortByPosition\": true, \"includeLinks\": true}"));
		assertEquals(1, second.size());
		JsonObject page = second.get(0).getAsJsonObject();
		// Sorting by position joins both runs on one line, in left-to-right order.
		assertPage(page, 1, 400, 500, "Second page\n");
		JsonArray links = page.getAsJsonArray("markup");
		assertEquals(1, links.size());
		JsonObject link = links.get(0).getAsJsonObject();
		assertEquals("http://example.com/", link.getAsJsonObject("action").get("URI").getAsString());
		// [x, y from the top, width, height], like the character boxes
		JsonArray rect = link.getAsJsonArray("rectangle");
		double[] expected = {50, 188, 70, 17};
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], rect.get(i).getAsDouble(), 0.001);
		}

		TestService.Response invalid = TestService.post("extractText", "{\"src\": " + src + ", \"pages\": \"3-1\"}");
		// A reversed range is rejected with status 480 and an InvalidInput error naming pages.
		assertEquals(480, invalid.status);
		assertTrue(invalid.body, invalid.body.contains("InvalidInput") && invalid.body.contains("pages"));

		TestService.Response noSrc = TestService.post("extractText", "{\"pages\": \"0-\"}");
		assertEquals(480, noSrc.status);
		assertTrue(noSrc.body, noSrc.body.contains("MissingInput") && noSrc.body.contains("src"));

		TestService.Response noFile = TestService.post("extractText",
				"{\"src\": " + TestService.json(new File(tmp.getRoot(), "none.pdf")) + ", \"pages\": \"0-\"}");
		// Only an error status of 400 or more is required for a file that does not exist.
		assertTrue(noFile.toString(), noFile.status >= 400);
	}

	@Test
	public void extractTextOfOverprintsFontsWithoutDescriptorAndLinkChains() throws Exception {
		PDDocument doc = new PDDocument();
		// A Type 1 font with only first char, last char and widths, and no font descriptor.
		PDType1Font plain = new PDType1Font();
		plain.setBaseFont("Plain");
		plain.setFirstChar(32);
		plain.setLastChar(126);
		COSArray widths = new COSArray();
		for (int c = 32; c <= 126; c++) {
			// 500 units at size 12 make each glyph 6 points wide.
			widths.add(COSInteger.get(500));
		}
		((COSDictionary) plain.getCOSObject()).setItem(COSName.WIDTHS, widths);
		for (PDType1Font font : new PDType1Font[] {plain, PDType1Font.HELVETICA}) {
			PDPage page = new PDPage(new PDRectangle(300, 400));
			doc.addPage(page);
			PDPageContentStream cs = new PDPageContentStream(doc, page);
			cs.beginText();
			cs.setFont(font, 12);
			cs.moveTextPositionByAmount(50, 300);
			cs.drawString("ab");
			// "c" starts left of "b", on the same line
			cs.moveTextPositionByAmount(3, 0);
			cs.drawString("c");
			cs.endText();
			cs.close();
		}
		// a link whose action has a null entry and a next action that leads back to it
		PDActionURI uri = new PDActionURI();
		uri.setURI("http://example.com/");
		// A null entry inside the action dictionary must not break the link output.
		uri.getCOSDictionary().setItem(COSName.getPDFName("Extra"), COSNull.NULL);
		PDActionURI next = new PDActionURI();
		next.getCOSDictionary().setItem(COSName.getPDFName("Next"), uri.getCOSDictionary());
		// Each action's Next points at the other, so following the chain would never end.
		uri.getCOSDictionary().setItem(COSName.getPDFName("Next"), next.getCOSDictionary());
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(new PDRectangle(70, 17));
		link.setAction(uri);
		((PDPage) doc.getDocumentCatalog().getAllPages().get(1)).getAnnotations().add(link);
		File file = tmp.newFile("overprint.pdf");
		doc.save(file.getPath());
		doc.close();

		JsonArray pages = pages(TestService.post("extractText", "{\"src\": " + TestService.json(file)
				+ ", \"pages\": \"0-\", \"includeLinks\": true}"));
		for (int i = 0; i < 2; i++) {
			JsonObject page = pages.get(i).getAsJsonObject();
			assertFalse(page.toString(), page.has("error"));
			// Both fonts must yield "abc" on one line, with no error member on the page.
			assertPage(page, i, 300, 400, "abc\n");
			for (Object rect : page.getAsJsonArray("rectangles")) {
				// Overprinting must not produce negative widths.
				assertTrue(page.toString(), ((JsonArray) rect).get(2).getAsDouble() >= 0);
			}
		}
		JsonObject action = pages.get(1).getAsJsonObject().getAsJsonArray("markup").get(0).getAsJsonObject().getAsJsonObject("action");
		assertEquals("http://example.com/", action.get("URI").getAsString());
		// The action output keeps its Next entry even though the chain loops.
		assertTrue(action.toString(), action.has("Next"));
	}

	private static List<Integer> list(String spec, int limit) {
		// Iterates the range after limitTo so only pages below the limit are returned.
		PageRange range = new PageRange(spec);
		range.limitTo(limit);
		List<Integer> pages = new ArrayList<Integer>();
		for (int page : range) {
			pages.add(page);
		}
		return pages;
	}

	@Test
	public void pageRangeLimitTo() {
		assertEquals("[0, 1]", list("0-", 2).toString());
		// Pages 8 and 9 fall outside a limit of 8, and the rest come out in ascending order.
		assertEquals("[1, 2, 3, 7]", list("7-9;1-3", 8).toString());
		assertEquals("[0, 3, 4]", list("0;3-;6", 5).toString());
		// The limit excludes its own value, so "2-" with a limit of 2 is empty.
		assertEquals("[]", list("2-", 2).toString());
		assertEquals("[]", list("4-6", 2).toString());
		try {
			// A reversed range throws as soon as it is parsed, with number 480.
			new PageRange("3-1");
			fail("3-1 accepted");
		} catch (JbsfErrorDetailsException e) {
			assertEquals(480, e.getErrorNumber());
		}
	}
}
