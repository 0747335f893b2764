package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.PageModel;

import java.util.ArrayList;
import java.util.List;

public class RectangleGroupShape extends Shape {

    private List<Shape> children = new ArrayList<Shape>();

    /**
     * The first line-rectangles child is required, otherwise get(0) throws. Each rectangle child
     * becomes a plain Shape that takes the group's fill color, line color, line width and
     * opacity.
     */
    public RectangleGroupShape(ElementContext context) {
        super(context);
        ElementContext lineRectanglesElement = context.getChildren("line-rectangles").get(0);
        List<ElementContext> list = lineRectanglesElement.getChildren("rectangle");
        for (ElementContext rectangleElement : list) {
            // Dividing by the context page size gives fractions, which Shape multiplies by the
            // PDF page size. Example: x 150 on page width 600 gives 0.25, and on a 612-point PDF
            // page the rectangle starts at 153.
            double dx = rectangleElement.getDouble("x", 0d) / context.getPageWidth();
            double dy = rectangleElement.getDouble("y", 0d) / context.getPageHeight();
            double dwidth = rectangleElement.getDouble("width", 0d) / context.getPageWidth();
            double dheight = rectangleElement.getDouble("height", 0d) / context.getPageHeight();

            PageModel rectangleModel = new PageModel(context.getDocument(), context.getPage(), context.getPageIndex(),
                            context.getPageWidth(), context.getPageHeight());
            rectangleModel.setAttribute(X_PERCENT_KEY, String.valueOf(dx));
            rectangleModel.setAttribute(Y_PERCENT_KEY, String.valueOf(dy));
            rectangleModel.setAttribute(WIDTH_PERCENT_KEY, String.valueOf(dwidth));
            rectangleModel.setAttribute(HEIGHT_PERCENT_KEY, String.valueOf(dheight));

            rectangleModel.setAttribute(FILL_COLOR_KEY, context.getAttribute(FILL_COLOR_KEY));
            rectangleModel.setAttribute(LINE_COLOR_KEY, context.getAttribute(LINE_COLOR_KEY));
            rectangleModel.setAttribute(LINE_WIDTH_KEY, context.getAttribute(LINE_WIDTH_KEY));
            rectangleModel.setAttribute(OPACITY_KEY, context.getAttribute(OPACITY_KEY));

            Shape shape = new Shape(rectangleModel);
            children.add(shape);
        }

    }

    @Override
    public void draw() {
        for (Shape shape : children) {
            shape.draw();
        }
    }

}
