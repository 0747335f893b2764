/*
 * Holds one character or separator and its box, with spaceWidth used as the width of a separator
 * placed after it.
 */
package com.wellaza.text;

import com.wellaza.pdfutil.PdfFileUtils;

/**
 * a class for storing the bounding box points for text
 *
 */
class CharacterBox
{
	/**
	 * Copies every field, so a caller can change the copy without altering the stored box.
	 */
	public CharacterBox(CharacterBox el)
	{
		this.text = el.text;
		this.width = el.width;
		this.height = el.height;
		this.x = el.x;
		this.y = el.y;
		this.spaceWidth = el.spaceWidth;
	}
	@Override
	public String toString()
	{
		return "[" + PdfFileUtils.formatDecimal(this.x, 2) + ","
				+ PdfFileUtils.formatDecimal(this.y, 2) + ","
				+ PdfFileUtils.formatDecimal(this.width, 2) + ","
				+ PdfFileUtils.formatDecimal(this.height, 2) + "]";
	}
	float width;
	float height;
	float x;
	float y;
	String text;
	public float spaceWidth;

	public CharacterBox()
	{
	}
}
