/*
 * Checks that TextLineBuffer drops separators that come before any character box and sizes later
 * separators from the last box, and that LinkAnnotations.extractLinks returns null unless links
 * are requested.
 */
package com.wellaza.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.junit.Test;

public class TextRulesTest {

	@Test
	public void separatorsFollowTheLastBox() {
		TextLineBuffer buffer = new TextLineBuffer();
		buffer.addSeparator(" ");
		buffer.addCharacterWithWidth("\n", 0);
		// With no box yet, both separators are dropped.
		assertEquals(0, buffer.size());

		CharacterBox a = new CharacterBox();
		a.text = "A";
		a.x = 10;
		a.y = 20;
		a.width = 5;
		a.height = 8;
		a.spaceWidth = 3;
		buffer.add(a);
		// a word separator is as wide as a space; a line separator has no width
		buffer.addSeparator(" ");
		buffer.addCharacterWithWidth("\n", 0);

		assertEquals("A \n", buffer.toString());
		List<float[]> rectangles = buffer.getRectangles();
		// A space separator starts where the box ends, at 10 + 5 = 15, and takes spaceWidth 3; the
		// newline then starts at 18 with width 0, both keeping the box's y and height.
		assertArrayEquals(new float[] {10, 20, 5, 8}, rectangles.get(0), 0);
		assertArrayEquals(new float[] {15, 20, 3, 8}, rectangles.get(1), 0);
		assertArrayEquals(new float[] {18, 20, 0, 8}, rectangles.get(2), 0);
	}

	@Test
	public void noLinksUnlessIncluded() throws Exception {
		PDDocument doc = new PDDocument();
		PDPage page = new PDPage();
		doc.addPage(page);
		PDAnnotationLink link = new PDAnnotationLink();
		link.setRectangle(new PDRectangle(10, 10));
		page.getAnnotations().add(link);
		// Page 1 is the document's only page; without the flag the result is null, and with it the
		// one link is listed.
		assertNull(LinkAnnotations.extractLinks(doc, 1, false));
		assertEquals(1, LinkAnnotations.extractLinks(doc, 1, true).size());
		doc.close();
	}
}
