/*
 * Builds a drawable path from a compact string held in the element's single CDATA child, scales it
 * uniformly to fit the element bounds, centres it, and draws it. The constructor checks that
 * exactly one CDATA child exists. It then works out one scale factor from the pathWidth and
 * pathHeight attributes against the bounds and moves the bounds origin. After that it parses the
 * string into a PathGroup and moves every point in place. draw reuses the same scale for the pen
 * width, and each segment is drawn from the end point of the segment before it.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.shapes.path.BezierSegment;
import com.wellaza.redaction.model.shapes.path.LineSegment;
import com.wellaza.redaction.model.shapes.path.MoveSegment;
import com.wellaza.redaction.model.shapes.path.PathGroup;
import com.wellaza.redaction.model.shapes.path.PathSegment;

import java.awt.geom.Point2D;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.filter.ContentFilter;

public class SvgPathShape extends Shape
{
    private static final String UNSUPPORTED_COMMAND_MSG = "Unsupported SVG command found: {0}";
    private static final String ODD_PARAMETERS_MSG = "A parameters string contains an odd number of parameters (should be even).";
    private static final String EMPTY_CDATA_MSG = "SVG path data should be provided in CDATA section, but it" +
                                                  " is empty.";
    private static final String WRONG_SUBELEMENT_MSG = "SVG path data should be provided in CDATA section," +
                                                       " but other type of subelement is used: {0}.";
    private static final String UNEXPECTED_CDATA_MSG = "Unexpected state: 1 CDATA element expected, {0} found.";

    private PathGroup pathGroup;
    private float scale;

    public SvgPathShape(final ElementContext element)
    {
        super(element);

        // get subelements 
        final List subelements = element.getContent(new ContentFilter(ContentFilter.CDATA));
        // A missing CDATA section and more than one CDATA section are both rejected, so the path
        // text always comes from exactly one section.
        if (subelements.isEmpty())
        {
            throw new IllegalArgumentException(EMPTY_CDATA_MSG);
        }
        if (subelements.size() > 1)
        {
            throw new IllegalArgumentException(MessageFormat.format(UNEXPECTED_CDATA_MSG, subelements.size()));
        }

        // get path data from CDATA section
        final Content subelement = (Content) subelements.get(0);
        if (!(subelement instanceof CDATA))
        {
            throw new IllegalArgumentException(MessageFormat.format(WRONG_SUBELEMENT_MSG, subelement.getClass()
                                                                                                    .getName()));
        }

        // calculate scaling/positioning details ...
        final float pathWidth = element.getFloat("pathWidth", 0.0f);
        final float pathHeight = element.getFloat("pathHeight", 0.0f);
        // Each factor maps path units to bounds units, for example bounds 100x50 and path 200x200
        // give 0.5 and 0.25.
        final float scaleWidth = (float) (bounds.width / pathWidth);
        final float scaleHeight = (float) (bounds.height / pathHeight);
        scale = scaleWidth; // find the smaller scale
        // The smaller factor is kept so the whole path fits both ways without stretching; in the
        // 100x50 example scale becomes 0.25.
        if (scale > scaleHeight)
        {
            scale = scaleHeight;
        }
        // position it if it doesn't fill bounds in one direction
        bounds.x += (bounds.width - (pathWidth * scale)) / 2;
        bounds.y += (bounds.height - (pathHeight * scale)) / 2;

        // Parsing must come after the bounds shift, because the shifted x and y are the offsets
        // applied to every point.
        pathGroup = parsePath(((CDATA) subelement).getText());
        // Points are changed in place, so the segment objects built from them see the fitted
        // coordinates.
        pathGroup.transform(scale, scale, (float) bounds.x, (float) bounds.y);
    }

    @Override
    public void draw()
    {
        applyStyle(page);

        // The stroke is scaled by the same factor as the coordinates, so line thickness shrinks or
        // grows with the path.
        page.setPenWidth(scale * lineWidth);
        pathGroup.draw(page, new Point2D.Float(0.0f, 0.0f));
    }

    /**
     * The string is a run of commands C, L or M, each followed by comma-separated x,y pairs;
     * "M0,0L10,5" becomes a move to (0,0), then a line to (10,5).
     */
    private static PathGroup parsePath(final String data)
    {

        int curPos = 0;
        final List<PathSegment> items = new ArrayList<PathSegment>();

        while (curPos < data.length())
        {
            final char commandLabel = data.charAt(curPos);
            // A command's parameters run up to the next upper-case C, L or M, or to the end of the
            // string for the last command.
            int endPos = indexOfAny(data, curPos + 1, 'C', 'L', 'M');
            if (endPos == -1)
            {
                endPos = data.length();
            }
            final String[] parameters = data.substring(curPos + 1, endPos)
                                            .split(",");

            // A command with no parameters also lands here, because splitting an empty string
            // gives one empty element.
            if (parameters.length % 2 != 0)
            {
                throw new IllegalArgumentException(ODD_PARAMETERS_MSG);
            }

            final Point2D.Float[] coords = new Point2D.Float[parameters.length / 2];
            for (int i = 0; i < parameters.length / 2; i++)
            {
                // Whitespace around each number is trimmed, but any other character makes
                // Float.parseFloat throw.
                coords[i] = new Point2D.Float(Float.parseFloat(parameters[i * 2].trim()), Float
                        .parseFloat(parameters[(i * 2) + 1].trim()));
            }

            final PathSegment entry;
            switch (commandLabel)
            {
                case 'C':
                    entry = new BezierSegment(coords);
                    break;
                case 'L':
                    entry = new LineSegment(coords);
                    break;
                case 'M':
                    entry = new MoveSegment(coords);
                    break;
                // Any other character in command position, including lower-case letters or leading
                // whitespace, is rejected.
                default:
                    throw new IllegalArgumentException(MessageFormat.format(UNSUPPORTED_COMMAND_MSG, commandLabel));
            }

            items.add(entry);
            curPos = endPos;
        }

        return new PathGroup(items.toArray(new PathSegment[items.size()]));
    }

    /**
     * Returns the smallest index at or after offset where any of the needles occurs, or -1 when
     * none occurs.
     */
    private static int indexOfAny(final String haystack, final int offset, final char... needles)
    {
        int lowestPos = -1;
        for (final char needle : needles)
        {
            final int pos = haystack.indexOf(needle, offset);
            if (pos > -1)
            {
                if (lowestPos == -1 || pos < lowestPos)
                {
                    lowestPos = pos;
                }
            }
        }
        return lowestPos;
    }
}
