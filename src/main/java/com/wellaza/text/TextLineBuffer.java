package com.wellaza.text;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDFontDescriptor;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.util.TextPosition;

class TextLineBuffer
{
    private static final Logger LOGGER = LogManager.getLogger(TextLineBuffer.class);

    /**
	 * a buffer for line information
	 */
	public List<CharacterBox> characters = new ArrayList<>();
	
	/**
	 * add a new character to the page data
	 * @param c the character to add to this page
	 */
	public void add(CharacterBox c)
	{
		this.characters.add(c);
	}


	/**
	 * Get a copy of the last character in the buffer
	 * @return	The last character, or null if the buffer is empty
	 */
	public CharacterBox getLast(){
		// Returns a copy, so callers that change it do not alter the stored last box.
		return characters.isEmpty() ? null : new CharacterBox(this.characters.get(characters.size() - 1));
	}

	/**
	 * add all character bounding box information from another buffer to this one
	 * @param lineBuffer	Buffer for a line position element containing text
	 */
	public void addAll(TextLineBuffer lineBuffer)
	{
		this.characters.addAll(lineBuffer.characters);		
	}
	
	/**
	 * @return the number of characters in the buffer
	 */
	public int size()
	{
		return characters.size();
	}
	/**
	 * add a special sequence of characters, such as the new line characters \n
	 * This method sets a width for this element and also calculates the x position
	 * @param sequence the character sequence to add
	 * @param width the width to apply to this sequence
	 */
	void addCharacterWithWidth(String sequence, float width)
	{
		// A sequence with a fixed width starts at the right edge of the last box. An empty buffer
		// adds nothing.
		CharacterBox lastChar = getLast();
    	if( lastChar == null) return;
    	lastChar.x += lastChar.width;
		lastChar.width = width;
		lastChar.text = sequence;
		this.add(lastChar);
	}
	/**
	 * add a special sequence of characters, such as the space character 
	 * This method copies a previous character created
	 * @param sequence the character sequence to add
	 */
	void addSeparator(String sequence)
	{
		// A separator takes the space width of the last box and starts at that box's right edge.
		// An empty buffer adds nothing.
		CharacterBox lastChar = getLast();
    	if( lastChar == null) return;
    	lastChar.x += lastChar.width;
		lastChar.width = lastChar.spaceWidth;
		lastChar.text = sequence;
		this.add(lastChar);
	}
	/**
	 * add a text postion to the data set, will create the block args for the 
	 * position data retrieved from a stripper
	 */

	public void addPosition(TextPosition text)
	{

		float currentX = text.getXDirAdj();

		if( text.getIndividualWidths().length == text.getCharacter().length())
		{

			for( int i=0; i<text.getCharacter().length(); i++){
				CharacterBox currentChar = createCharacter(text, currentX, i, text.getCharacter().charAt(i));
				currentX += currentChar.width;
			}
		}
		
		// Special case with less number of 'textWidths' than the text itself (some ligatures after extracting)
		else if(text.getIndividualWidths().length == 1 && text.getCharacter().length() > 1){
				for( int i=0; i<text.getCharacter().length(); i++){
					CharacterBox currentChar = createCharacter(text, currentX, 0, text.getCharacter().charAt(i));
					currentX += currentChar.width;
				}
		}
	}
	
	private CharacterBox createCharacter(TextPosition text, float startX, int characterNumber, char character){
		float ascent = 0;
		float boxTop = 0;
		float descent = 0;
		PDFontDescriptor fontDescriptor = text.getFont().getFontDescriptor();
		// When a Type0 font has no descriptor, the descendant font's descriptor is read by
		// reflection. Failures are only logged.
		if(fontDescriptor == null && text.getFont() instanceof PDType0Font){
				PDType0Font type0Font = (PDType0Font)text.getFont();
				try{
					// the descendant font is not accessible, so it is read via reflection
					Method method = type0Font.getClass().getDeclaredMethod("getDescendantFont");
					method.setAccessible(true);
		            PDFont descendantFont = (PDFont)method.invoke(type0Font);
					fontDescriptor = descendantFont.getFontDescriptor();
				}catch(NoSuchMethodException ex){
					LOGGER.warn("", ex);
				} catch (InvocationTargetException e) {
					LOGGER.warn("", e);
				} catch (IllegalAccessException e) {
					LOGGER.warn("", e);
				}
		}
		// Font metrics are in thousandths of a unit and are scaled by the y scale. For example, an
		// ascent of 750 at scale 12 gives 9.
		// Without a descriptor the metrics stay 0, and the text height stands in for the cap height.
		float fontScale = text.getTextPos().getYScale();
		float capHeight = 0;
		if (fontDescriptor != null) {
			ascent = fontDescriptor.getAscent();
			ascent = Math.abs(ascent / 1000F * fontScale);
			boxTop = fontDescriptor.getFontBoundingBox().getUpperRightY();
			boxTop = Math.abs(boxTop / 1000F * fontScale);
			descent = fontDescriptor.getDescent();
			descent = Math.abs(descent / 1000F * fontScale);
			capHeight = fontDescriptor.getCapHeight();
			capHeight = Math.abs(capHeight / 1000F * fontScale);
		}
		capHeight = capHeight == 0 ? text.getHeight() : capHeight;
		// The height above the baseline is the mean of the font box top and the largest of cap
		// height, text height and ascent. For example, 9 and 11 give 10.
		float heightAboveY = Math.max( Math.max(capHeight, text.getHeight()), ascent);
		heightAboveY += boxTop;
		heightAboveY /= 2;

		float y = text.getY() - heightAboveY;
		// One width shared by several characters (a ligature) is split between them.
		float newWidth = text.getIndividualWidths()[characterNumber] / (text.getIndividualWidths().length == 1 ? text.getCharacter().length() : 1);
				

		CharacterBox box = new CharacterBox();
		box.width = newWidth;
		box.height = heightAboveY + descent;
		box.x = startX;
		box.y = y;
		box.spaceWidth = text.getWidthOfSpace();
		box.text = character + "";

		this.add(box);

		// When the next box starts less than two space widths after the previous one, the previous
		// box is widened or narrowed to meet it. For example, x values 100 and 106 with space
		// width 4 give a width of 6. A box that starts left of the previous one leaves it as it is.
		if(characters.size() > 1){
			CharacterBox prev = characters.get(characters.size()-2);
			float spacing = box.x - prev.x;
			prev.width = spacing >= 0 && spacing < box.spaceWidth * 2 ? spacing : prev.width;
		}
		return box;
	}
	
	@Override
	public String toString()
	{
		StringBuilder b = new StringBuilder();
		for(CharacterBox c : this.characters)
		{
			b.append(c.text);
		}
		return b.toString();
	}
	/**
	 * Returns one [x, y, width, height] array per box, in the order toString appends the texts.
	 */
	public List<float[]> getRectangles()
	{
		List<float[]> rectangles = new ArrayList<>();
		for(CharacterBox c : this.characters)
		{
			float[] rect = new float[] {
					c.x,
					c.y,
					c.width,
					c.height
			};
			rectangles.add(rect);
		}
		return rectangles;
	}
}
