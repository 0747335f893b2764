/*
 * Maps an annotation's drawType attribute to a shape class and builds the shape reflectively
 * through that class's constructor taking an ElementContext. The table is filled once in the
 * static initializer; several drawTypes share one class, which must then tell them apart from the
 * element itself. An unknown drawType is logged and yields null, which the caller skips, while
 * reflection failures are rethrown.
 */
package com.wellaza.redaction;

import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.shapes.ArrowShape;
import com.wellaza.redaction.model.shapes.EllipseShape;
import com.wellaza.redaction.model.shapes.HighlightShape;
import com.wellaza.redaction.model.shapes.ImageStampShape;
import com.wellaza.redaction.model.shapes.LineShape;
import com.wellaza.redaction.model.shapes.LinkShape;
import com.wellaza.redaction.model.shapes.PolylineShape;
import com.wellaza.redaction.model.shapes.RectangleGroupShape;
import com.wellaza.redaction.model.shapes.RedactionShape;
import com.wellaza.redaction.model.shapes.Shape;
import com.wellaza.redaction.model.shapes.SvgPathShape;
import com.wellaza.redaction.model.shapes.text.BoxedText;
import com.wellaza.redaction.model.shapes.text.CenteredText;
import com.wellaza.redaction.model.shapes.text.ESignBottomText;
import com.wellaza.redaction.model.shapes.text.ESignLabeledText;
import com.wellaza.redaction.model.shapes.text.ESignText;
import com.wellaza.redaction.model.shapes.text.StampText;
import com.wellaza.redaction.model.shapes.text.TextBase;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShapeFactory {
    @SuppressWarnings("boxing")
    private static Map<String, Class<? extends Shape>> SHAPE_CLASSES = new HashMap<String, Class<? extends Shape>>(16);
    private static final Logger logger = LogManager.getLogger(ShapeFactory.class);
    
    static {
        //drawType, class mapping
        SHAPE_CLASSES.put("rectangle_filled_redact", RedactionShape.class);
        SHAPE_CLASSES.put("rectangle_trans_redact", HighlightShape.class);
        // Plain rectangles map to the base Shape class, so Shape itself must be concrete and have
        // the ElementContext constructor.
        SHAPE_CLASSES.put("rectangle_trans", Shape.class);
        SHAPE_CLASSES.put("rectangle_filled", Shape.class);
        SHAPE_CLASSES.put("text_redact", TextBase.class);
        SHAPE_CLASSES.put("text", BoxedText.class);
        SHAPE_CLASSES.put("stamp_redact", StampText.class);
        SHAPE_CLASSES.put("stamp", StampText.class);
        SHAPE_CLASSES.put("freehand", SvgPathShape.class);
        SHAPE_CLASSES.put("signature_path", SvgPathShape.class);
        SHAPE_CLASSES.put("signature_text", CenteredText.class);
        SHAPE_CLASSES.put("eSignText", ESignText.class);
        SHAPE_CLASSES.put("eSignName", ESignText.class);
        SHAPE_CLASSES.put("eSignTitle", ESignText.class);
        SHAPE_CLASSES.put("eSignEmail", ESignText.class);
        SHAPE_CLASSES.put("eSignDate", ESignText.class);
        SHAPE_CLASSES.put("eSignInitials", ESignBottomText.class);
        SHAPE_CLASSES.put("eSignSignature", ESignLabeledText.class);
        SHAPE_CLASSES.put("eSignESignId", ESignText.class);
        SHAPE_CLASSES.put("imagestamp_redact", ImageStampShape.class);
        SHAPE_CLASSES.put("highlightText", RectangleGroupShape.class);
        SHAPE_CLASSES.put("circle_filled", EllipseShape.class);
        SHAPE_CLASSES.put("circle_trans", EllipseShape.class);
        SHAPE_CLASSES.put("line", LineShape.class);
        SHAPE_CLASSES.put("imagestamp", ImageStampShape.class);
        SHAPE_CLASSES.put("polyline", PolylineShape.class);
        SHAPE_CLASSES.put("arrow", ArrowShape.class);
        SHAPE_CLASSES.put("text_hyperlink_annotation", LinkShape.class);
    }
    
    // Constructs shapes using parameters from the request
    public static Shape createShape(ElementContext element) {
        String drawType = element.getAttribute("drawType");
        Class<? extends Shape> klass = SHAPE_CLASSES.get(drawType);
        if (klass == null) {
            logger.error("Invalid DrawType attribute", "value", drawType);
            return null;
        }
        try {
            // getDeclaredConstructor also finds non-public constructors, but without setAccessible
            // newInstance succeeds only when the constructor is accessible from this class, which
            // in practice means public, since the shapes live in other packages.
            Constructor<? extends Shape> ctor = klass.getDeclaredConstructor(ElementContext.class);
            return ctor.newInstance(element);
        } catch (Exception e) {
            // Reflection exceptions pass through as they are; an exception thrown inside a shape
            // constructor arrives wrapped in InvocationTargetException, not as the original.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Throws the given exception unchanged; the cast to T is unchecked, and the return type
        // exists only so callers can write throw.
        throw (T) thrown;
    }
}
