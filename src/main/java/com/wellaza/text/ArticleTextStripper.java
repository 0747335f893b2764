/*
 * Collects a page's characters, with their boxes, into a page-wide TextLineBuffer instead of
 * writing plain text. writePage walks each article's positions, sorting them first if sorting is
 * on, and counts left-to-right and right-to-left characters to choose the article direction. For
 * each position it decides whether a new line starts (no vertical overlap, or a large horizontal
 * jump) or a new word starts (a gap beyond a spacing tolerance). Each line is built in its own
 * buffer and appended to textBuffer when it ends. Separators copy the last stored box, so they are
 * dropped while the buffer they go into is empty.
 */
package com.wellaza.text;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.apache.pdfbox.util.TextPositionComparator;

/**
 * Extended PDFTextStripper.
 * Instead of writing text, the characters are collected with their bounding boxes into a TextLineBuffer.
 * As we iterate through the characters, we evaluate whether or not the current character is substantially
 * far from the previous character so that it should be seen as the start of a new word or line.
 * @see PDFTextStripper
 */
public class ArticleTextStripper extends PDFTextStripper
{
	/**
	 * Holds the output of every page and article; callers read it through getTextBuffer after
	 * writeText returns.
	 */
	TextLineBuffer textBuffer = new TextLineBuffer();
	float lastWidth;

	public ArticleTextStripper() throws IOException
	{
		super();
	}

	protected void writeParagraphSeparator()
	{
		textBuffer.addSeparator("\n");
	}

	@Override
	protected void writeCharacters(TextPosition text) {
		//Characters are collected into the text buffer by writePage instead of being written here
	}

	/**
	 * True when the y values lie within 0.1 of each other, or either y falls between the other y
	 * and that y minus its height. For example, y1=100 and height1=10 overlap y2=95, but not
	 * y2=85.
	 */
	private boolean isOverlapping(float y1,float height1, float y2, float height2)
	{
		return isWithinTolerance(y1, y2, .1f) || (y2 <= y1 && y2 >= y1 - height1) || (y1 <= y2 && y1 >= y2 - height2);
	}


	/**
	 * Both bounds are strict, so a difference of exactly the tolerance does not count.
	 */
	private boolean isWithinTolerance(float x, float y, float tolerance)
	{
		return y < x + tolerance && y > x - tolerance;
	}

/**
 * Adds a line separator with zero width
 */
	@Override
	protected void writeLineSeparator() {
		// Called after the line is flushed, so this zero-width newline lands at the right edge of
		// the line's last box.
		textBuffer.addCharacterWithWidth(this.getLineSeparator(), 0);
	}

	public String getLineSeparator()
	{
		return "\n";
	}
	/**
	 * Groups the characters of each article into lines and words and collects them into the text buffer.
	 * @throws java.io.IOException If there is an error writing the text.
	 */		protected void writePage() throws IOException {
		// These hold per-line state and are reset when a line breaks; lastPosition, endOfLastTextX
		// and lastWordSpacing carry over into the next article.
		float maxHeightForLine = -1;
		float minYTopForLine = Float.MAX_VALUE;
		float endOfLastTextX = -1;
		float lastYDrawn = -1;
		float lastWordSpacing = -1;
		TextPosition lastPosition = null;
	
		for (int i = 0; i < charactersByArticle.size(); i++)
		{
			List textList = charactersByArticle.get(i);

			if (getSortByPosition())
			{
				Collections.sort(textList, new TextPositionComparator());
			}
			// Only strong directional characters are counted; digits and punctuation count for
			// neither side.
			int rtlCount = 0;
			int ltrCount = 0;
			for (Object item : textList)
			{
				TextPosition position = (TextPosition) item;
				String charString = position.getCharacter();
				for (int charIndex = 0; charIndex < charString.length(); charIndex++)
				{
					byte dir = Character.getDirectionality(charString.charAt(charIndex));
					if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT ||
							dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_EMBEDDING ||
							dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT_OVERRIDE)
					{
						ltrCount++;
					}
					else if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
							dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC ||
							dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_EMBEDDING ||
							dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_OVERRIDE)
					{
						rtlCount++;
					}
				}
			}
			// 0 means left-to-right and 1 right-to-left; a tie stays left-to-right.
			int currentTextDirection = 0;
			if (rtlCount > ltrCount)
			{
				currentTextDirection = 1;
			}
			startArticle(currentTextDirection == 0);
			int lastTextDirection = 0;
			if (rtlCount > 0)
			{
				lastTextDirection = 1;
			}
			TextLineBuffer line = new TextLineBuffer();
			float averageCharWidth = -1;
			for (Object item : textList)
			{
				TextPosition position = (TextPosition) item;
				String c = position.getCharacter();
                // The running average character width restarts whenever the font or font size
                // differs from the previous position.
                averageCharWidth = (lastPosition != null && (position.getFont() != lastPosition.getFont() || position.getFontSize() != lastPosition.getFontSize())) ? -1 : averageCharWidth;
                float x;
				float y;
				float width;
				float textHeight;

				if (getSortByPosition())
				{
					x = position.getXDirAdj();
					y = position.getYDirAdj();
					width = position.getWidthDirAdj();
					textHeight = position.getHeightDir();
				}
				else
				{
					x = position.getX();
					y = position.getY();
					width = position.getWidth();
					textHeight = position.getHeight();
				}
				
				int characterCount = position.getIndividualWidths().length;

				float widthOfSpace = position.getWidthOfSpace();
				float spacingTolerance;

				// A zero space width makes the word-gap tolerance unbounded, so the
				// average-character tolerance decides below. Otherwise this space width is
				// averaged with the previous one; for example, widths 4 and 6 with a factor of 0.5
				// give 2.5.
				if(widthOfSpace != 0 && widthOfSpace != Float.NaN){
					spacingTolerance = lastWordSpacing < 0 ? widthOfSpace * getSpacingTolerance() : ((widthOfSpace + lastWordSpacing) / 2) * getSpacingTolerance();
				}else{
					spacingTolerance = Float.MAX_VALUE;
				}

				// After a reset this uses the position's own per-character width; later positions
				// average with the running value, so running 5 and new 7 give 6.
				averageCharWidth = averageCharWidth < 0 ? width / characterCount : (averageCharWidth + (width / characterCount)) / 2;

                float averageCharTolerance = averageCharWidth * getAverageCharTolerance();

				float startOfCurrentTextX = -1;
                // Gives the expected start of the next word: the end of the previous text plus the
                // smaller of the two tolerances, or -1 before any text has been seen.
                startOfCurrentTextX = endOfLastTextX != -1 ? averageCharTolerance > spacingTolerance ? endOfLastTextX + spacingTolerance : endOfLastTextX + averageCharTolerance : -1;
                if (lastPosition != null)
                {
                	// Breaks the line when the vertical span misses the current line, or when x is
                	// more than two average widths from the expected start in either direction.
                	// With average width 5 and expected start 120, x=131 breaks but x=129 does
                	// not.
                	if(!isOverlapping(y, textHeight, lastYDrawn, maxHeightForLine) || (startOfCurrentTextX != -1 && Math.abs(startOfCurrentTextX - x) > averageCharWidth*2)){
			   	       flushBuffer(line);
                       line = new TextLineBuffer();
                       writeLineSeparator();
                       startOfCurrentTextX = -1;
                       lastYDrawn = -1;
                	   maxHeightForLine = -1;
                	   minYTopForLine = Float.MAX_VALUE;
                	}
                	
                	// Resetting startOfCurrentTextX on a break keeps a separator from opening a
                	// line. A separator is added only when text starts past the expected start and
                	// the previous text did not already end in a space.
                	if (startOfCurrentTextX != -1 && startOfCurrentTextX < x && !(lastPosition.getCharacter() == null || lastPosition.getCharacter().endsWith(" ")))
                    {
                        line.addSeparator(getWordSeparator());
                    }
                }
                
                // lastYDrawn keeps the largest y seen on the current line.
                if(y >= lastYDrawn){
               		lastYDrawn = y;
        		}
    	
                endOfLastTextX = x + width;

                if(c != null){
     		   line.addPosition(position);
                }
                maxHeightForLine = Math.max(maxHeightForLine, textHeight);

                minYTopForLine = Math.min(minYTopForLine,  y - textHeight);
                lastPosition = position;
                lastWordSpacing = widthOfSpace;
            }
            // Flushes the article's last line if it holds any boxes.
            if(line.size() > 0)
        	{
            	  flushBuffer(line);
        	}

                endArticle();
            
        } // end of list of articles on page

        writePageSeperator();
	}

	@Override
	protected void endArticle()
	{
		textBuffer.addSeparator("\n");
	}

	private void flushBuffer(TextLineBuffer line)
	{
		textBuffer.addAll(line);
	}

	@Override
    protected void writeWordSeparator()
    {
        // The separator's width is the space width of the box it copies.
        textBuffer.addSeparator(this.getWordSeparator());
    }

    public TextLineBuffer getTextBuffer()
    {
        return textBuffer;
    }
}
