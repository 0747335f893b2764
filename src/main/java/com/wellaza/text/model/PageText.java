/*
 * Holds the result for one page and defines setters only, so it is filled field by field. Nothing
 * here checks that rectangles has one entry per character of text, so the code that fills it must
 * keep that pairing. width and height are doubles, while the values inside each rectangle are
 * floats.
 */
package com.wellaza.text.model;

import java.util.List;
import java.util.Map;

/**
 * The text of one page with one [x, y, width, height] rectangle per character of the text.
 * number is the zero-based page index; width and height are those of the page's media box.
 * error is set when the text or the links could not be extracted; markup holds the page's links,
 * or is null when they were not asked for.
 */
public class PageText {

	private int number;
	private double width;
	private double height;
	private String text;
	private List<float[]> rectangles;
	private String error;
	private List<Map<String, Object>> markup;

	public void setNumber(int number)
	{
		this.number = number;
	}

	public void setWidth(double width)
	{
		this.width = width;
	}

	public void setHeight(double height)
	{
		this.height = height;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public void setRectangles(List<float[]> rectangles)
	{
		this.rectangles = rectangles;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public void setMarkup(List<Map<String, Object>> markup)
	{
		this.markup = markup;
	}
}
