/*
 * Turns the link annotations of one page into plain maps for a response. Each link's rectangle is
 * flipped to a top-down y axis using the media box height. When the link has an action, the
 * entries of that action's dictionary are converted one by one through CosValueConverter.
 * Annotations of other kinds are skipped, so the list can be shorter than the page's annotation
 * list, or empty.
 */
package com.wellaza.text;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

/**
 * Reads the link annotations of a page.
 */
public class LinkAnnotations
{
	public static final String RECTANGLE_KEY = "rectangle";
	public static final String ACTION_KEY = "action";

	/**
	 * Returns one map per link annotation of the page, in the page's order, or null when
	 * includeLinks is false. "rectangle" is [x, y, width, height] with y measured down from the
	 * top of the media box, like the character boxes. "action" maps each entry of the link's
	 * action to its value; only the action's entries are converted, since the annotation's own
	 * page reference would lead into the whole document. It is absent for a link without action.
	 * @param pageNumber the 1-based page number
	 */
	public static List<Map<String, Object>> extractLinks(PDDocument document, int pageNumber, boolean includeLinks) throws IOException
	{
		// Returning null rather than an empty list lets the caller tell links that were not asked
		// for apart from a page without links; PageText keeps that null in markup.
		if (!includeLinks)
		{
			return null;
		}
		List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
		// The page list is zero-based, so pageNumber 1 reads index 0; a pageNumber outside 1 to
		// the page count throws from the list access.
		PDPage page = (PDPage) document.getDocumentCatalog().getAllPages().get(pageNumber - 1);
		float pageHeight = page.getMediaBox().getHeight();
		for (PDAnnotation annotation : page.getAnnotations())
		{
			if (!(annotation instanceof PDAnnotationLink))
			{
				continue;
			}
			Map<String, Object> link = new LinkedHashMap<String, Object>();
			PDRectangle rect = annotation.getRectangle();
			// For example, a 20 x 20 link with its lower left corner at (0, 0) on an 800 high page
			// has upperRightY 20, so it becomes [0, 780, 20, 20]: its top edge is 780 below the
			// top of the page.
			link.put(RECTANGLE_KEY, new float[] {
					rect.getLowerLeftX(),
					pageHeight - rect.getUpperRightY(),
					rect.getWidth(),
					rect.getHeight()
			});
			PDAction action = ((PDAnnotationLink) annotation).getAction();
			if (action != null)
			{
				COSDictionary dictionary = action.getCOSDictionary();
				Map<String, Object> values = new LinkedHashMap<String, Object>();
				// The LinkedHashMap keeps the dictionary's key order, and getDictionaryObject
				// resolves indirect references before each value is converted.
				for (COSName key : dictionary.keySet())
				{
					values.put(key.getName(), CosValueConverter.toJavaObject(dictionary.getDictionaryObject(key)));
				}
				link.put(ACTION_KEY, values);
			}
			links.add(link);
		}
		return links;
	}
}
