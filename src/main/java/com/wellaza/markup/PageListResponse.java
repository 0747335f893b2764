/*
 * Wraps a mutable list of pages that callers fill through getPages; it starts empty and is never
 * null.
 */
package com.wellaza.markup;

import com.wellaza.jbsf.JbsfResponseObject;
import com.wellaza.text.model.PageText;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an extractText response, in the order they were extracted.
 */
@JbsfResponseObject
public class PageListResponse {

	private List<PageText> pages = new ArrayList<PageText>();

	public List<PageText> getPages()
	{
		return pages;
	}
}
