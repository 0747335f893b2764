/*
 * Walks a page's content stream and records, for each image XObject drawn, a transform from page
 * coordinates into that image's pixel space, keyed by the XObject's resource name.
 * collectImageTransforms must run before getImageTransform, which returns null for names not yet
 * seen or whose transform could not be inverted. transformShape applies such a transform to a
 * rectangle.
 */
package com.wellaza.redaction.text.image;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFStreamEngine;
import org.apache.pdfbox.util.ResourceLoader;

public class ImageMatrixTracker extends PDFStreamEngine {
    private final Map<String, AffineTransform> transformsByName = new HashMap<>();
    private static final String DO_OPERATOR_NAME = "Do";

    public ImageMatrixTracker() throws IOException {
        // The text stripper's properties supply the operator handlers that processStream
        // dispatches to.
        super(ResourceLoader.loadProperties("org/apache/pdfbox/resources/PDFTextStripper.properties", true));
    }

    public static Shape transformShape(Rectangle2D.Double rectangle, AffineTransform matrix) {
        return matrix.createTransformedShape(rectangle);
    }

    public void collectImageTransforms(PDPage page) throws IOException {
        processStream(page, page.findResources(), page.getContents().getStream());
    }

    public AffineTransform getImageTransform(String name) {
        return transformsByName.get(name);
    }

    /**
     * The CTM maps the unit square onto the page, and the first scale and translate map pixel
     * coordinates with a top-left origin onto that square. For example, pixel (0, 50) of a 100x50
     * image goes to (0, 0). The later steps adjust y by the crop box height and flip it, and the
     * result is inverted so that page points map to pixels.
     */
    private AffineTransform computeImageTransform(PDXObjectImage image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        AffineTransform atCtm = getGraphicsState().getCurrentTransformationMatrix().createAffineTransform();
        atCtm.scale(1/(double)imageWidth, -1/(double)imageHeight);
        atCtm.translate(0, -imageHeight);
        atCtm.translate(0, -1*getCurrentPage().findCropBox().getHeight() / atCtm.getScaleY());
        atCtm.scale(1, -1);
        atCtm.translate(0, -2*atCtm.getTranslateY() / atCtm.getScaleY());
        try {
            // A degenerate CTM, such as one with zero scale, cannot be inverted, so null is stored
            // for that name.
            return atCtm.createInverse();
        } catch (NoninvertibleTransformException ignored) {
        }

        return null;
    }

    @Override
    protected void processOperator(PDFOperator operator, List<COSBase> operands) throws IOException {
        String operation = operator.getOperation();
        if(DO_OPERATOR_NAME.equals(operation)) {
            // Only Do is intercepted here. Form XObjects are neither recorded nor passed to the
            // superclass, and a name drawn twice keeps the transform from its last use.
            COSName objectName = (COSName) operands.get(0);
            PDXObject xobject = (PDXObject) getResources().getXObjects().get(objectName.getName());
            if(xobject instanceof PDXObjectImage) {
                AffineTransform imageMatrix = computeImageTransform((PDXObjectImage) xobject);
                transformsByName.put(objectName.getName(), imageMatrix);
            }
        } else {
            super.processOperator(operator, operands);
        }
    }
}
