/*
 * Opens the PDF with PdfLoader. For each page number in the rectangle map, it uses
 * ImageMatrixTracker to find where each image is drawn, paints black the pixels the page's
 * rectangles cover, and swaps the changed image into the page resources. The file is saved over
 * itself only when something changed. A failure of the whole file is thrown as a RuntimeException.
 * A failure on one image is logged and sets the flag that hasFailures reports, and the remaining
 * images are still processed.
 */
package com.wellaza.redaction.text.image;

import com.wellaza.pdfutil.PdfLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDJpeg;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

/**
 * Paints black, in every image drawn on a page, the pixels under that page's redaction
 * rectangles, and saves the PDF file in place. Rectangles are in page units measured down from
 * the top, keyed by page number starting at 1.
 */
public class ImageRedactor {
    private static final Logger logger = LogManager.getLogger(ImageRedactor.class);

    private final File pdf;
    private final String password;
    private final Map<Integer, List<Rectangle2D.Double>> rectangles;
    /**
     * Set by redactPage and never cleared, so it also reflects earlier calls on this instance.
     */
    private boolean failures;

    public ImageRedactor(File pdf, String password, Map<Integer, List<Rectangle2D.Double>> rectangles) {
        this.pdf = pdf;
        this.password = password;
        this.rectangles = rectangles;
    }

    /**
     * A page without rectangles is left alone, and the file is only saved when an image changed.
     * An image that cannot be read or written back is logged and counted as a failure.
     */
    public void redact() {
        // With no rectangles the file is not even opened.
        if (rectangles.isEmpty()) {
            return;
        }
        PDDocument doc = null;
        try {
            doc = PdfLoader.open(pdf.getPath(), password);
            List<?> pages = doc.getDocumentCatalog().getAllPages();
            boolean changed = false;
            for (Map.Entry<Integer, List<Rectangle2D.Double>> entry : rectangles.entrySet()) {
                // Keys start at 1, so key 1 is the first page; keys below 1 or past the last page
                // are skipped silently.
                int index = entry.getKey() - 1;
                if (index >= 0 && index < pages.size()) {
                    // Uses |= rather than ||, so every page is processed even after one has
                    // changed.
                    changed |= redactPage(doc, (PDPage) pages.get(index), entry.getValue());
                }
            }
            if (changed) {
                doc.save(pdf.getPath());
            }
        } catch (Exception e) {
            // Covers loading, decryption and saving; errors on single images never reach here
            // because redactPage catches them.
            throw new RuntimeException("Unable to redact the images of " + pdf, e);
        } finally {
            if (doc != null) {
                try {
                    doc.close();
                } catch (Exception e) {
                    logger.error("Unable to close " + pdf, e);
                }
            }
        }
    }

    public boolean hasFailures() {
        return failures;
    }

    private boolean redactPage(PDDocument doc, PDPage page, List<Rectangle2D.Double> pageRectangles) throws IOException {
        ImageMatrixTracker tracker = new ImageMatrixTracker();
        tracker.collectImageTransforms(page);
        PDResources resources = page.findResources();
        Map<String, PDXObject> xobjects = resources.getXObjects();
        boolean changed = false;
        for (Map.Entry<String, PDXObject> entry : xobjects.entrySet()) {
            // XObjects that are not images are skipped, and so are images without a recorded
            // transform.
            AffineTransform transform = tracker.getImageTransform(entry.getKey());
            if (!(entry.getValue() instanceof PDXObjectImage) || transform == null) {
                continue;
            }
            PDXObjectImage image = (PDXObjectImage) entry.getValue();
            try {
                BufferedImage pixels = image.getRGBImage();
                Rectangle2D.Double imageBounds = new Rectangle2D.Double(0, 0, pixels.getWidth(), pixels.getHeight());
                Graphics2D g = pixels.createGraphics();
                g.setColor(Color.BLACK);
                boolean covered = false;
                for (Rectangle2D.Double r : pageRectangles) {
                    Shape region = ImageMatrixTracker.transformShape(r, transform);
                    // The region is compared with the image's pixel bounds, so only rectangles
                    // that reach into the image are painted.
                    if (region.intersects(imageBounds)) {
                        g.fill(region);
                        covered = true;
                    }
                }
                g.dispose();
                if (covered) {
                    // A JPEG is encoded again as a JPEG; any other image type is stored as a pixel
                    // map.
                    PDXObjectImage redacted = image instanceof PDJpeg ? new PDJpeg(doc, pixels) : new PDPixelMap(doc, pixels);
                    entry.setValue(redacted);
                    changed = true;
                }
            } catch (Exception e) {
                // The flag is set and the loop continues with the next image.
                failures = true;
                logger.error("Unable to redact image " + entry.getKey(), e);
            }
        }
        if (changed) {
            // The changed map is written back to the page resources.
            resources.setXObjects(xobjects);
        }
        return changed;
    }
}
