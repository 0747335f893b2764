/*
 * Draws an image scaled to fit the shape's bounds with its aspect ratio kept, centered inside
 * them.
 */
package com.wellaza.redaction.model.shapes;

import com.wellaza.redaction.model.ElementContext;
import com.gnostice.pdfone.PdfImage;
import com.gnostice.pdfone.PdfRect;

import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ImageStampShape extends Shape {
    private static final String IMAGE_ID_KEY = "imageStampId";
    private static final Logger logger = LogManager.getLogger(ImageStampShape.class);

    private String imageId;
    private BufferedImage image;

    /**
     * The image is looked up once by its imageStampId attribute. A missing image is only logged,
     * and draw then draws nothing.
     */
    public ImageStampShape(ElementContext context) {
        super(context);

        this.imageId = context.getAttribute(IMAGE_ID_KEY);
        this.image = context.getImage(this.imageId);
        if (this.image == null) {
            logger.error("No image found", new Object[] { "image id", this.imageId });
            return;
        }
    }

    @Override
    public void draw() {
        if (image == null) {
            return;
        }
        double iW = image.getWidth();
        double iH = image.getHeight();
        double scale = 1;
        // Comparing aspect ratios picks the limiting side; a 200x100 image in 100x100 bounds has
        // ratio 2 >= 1, so scale is 0.5, giving a 100x50 image placed 25 in from the bounds' y
        // edge.
        if (iW / iH >= bounds.width / bounds.height) {
            scale = bounds.width / iW;
        } else {
            scale = bounds.height / iH;
        }
        double rW = iW * scale;
        double rH = iH * scale;
        double rX = bounds.x + (bounds.width - rW) / 2;
        double rY = bounds.y + (bounds.height - rH) / 2;
        PdfImage img = PdfImage.create(image);
        PdfRect rect = new PdfRect(rX, rY, rW, rH);

        this.page.drawImage(img, rect, true);
    }

}
