/*
 * Reads the redaction XML file named by the session options into the session. Stamp images under
 * stampImages are decoded from data URLs into the session's image map keyed by imageStampId, then
 * each annotation of each page is turned into a shape by ShapeFactory and appended to the
 * session's shapes. Images are loaded before any shape is built, so image stamp shapes can look
 * them up by key. ShapeElementAdapter gives shapes their only view of the XML: one annotation
 * element, its page element and the session, presented as an ElementContext.
 */
package com.wellaza.redaction;

import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.redaction.model.ElementContext;
import com.wellaza.redaction.model.PdfSession;
import com.wellaza.redaction.model.shapes.Shape;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom.DataConversionException;
import org.jdom.Element;
import org.jdom.filter.ContentFilter;
import org.jdom.input.SAXBuilder;

public class RedactionXmlLoader {
    private static final String PAGES_ELEMENT = "pages";
    private static final String PAGE_ELEMENT = "page";
    private static final String ANNOTATION_ELEMENT = "annotation";
    private static final String STAMP_IMAGES_ELEMENT = "stampImages";
    private static final String STAMP_IMAGE_ELEMENT = "stampImage";
    private static final String IMAGE_STAMP_ID_ATTR = "imageStampId";
    private static final String BASE64_FORMAT_ATTR = "base64format";
    private static final String DATA_URL_PREFIX = "data:image/";
    private static final String BASE64_MARKER = "base64,";
    private static final Logger logger = LogManager.getLogger(RedactionXmlLoader.class);
    
    private PdfSession model;
    
    public RedactionXmlLoader(PdfSession model) {
        this.model = model;
    }
    
    public void load() {
        Element root;
        try {
            SAXBuilder builder = new SAXBuilder();
            // Keep external entities and external DTDs out of the parsed document.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Any parse or I/O failure, checked or not, propagates unwrapped through sneakyThrow.
            root = builder.build(new File(model.options.redaction)).getRootElement();
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        // A pages element is required; without it the next line calls getChildren on null. This
        // lookup happens before the stamp images are parsed.
        Element pages = root.getChild(PAGES_ELEMENT);
        Iterator<Element> i = pages.getChildren(PAGE_ELEMENT).iterator();
        
        // Parse and preprocess all stamps images for the drawing step.
        Element stampImages = root.getChild(STAMP_IMAGES_ELEMENT);
        if (stampImages != null) {
            List<Element> stampImageList = stampImages.getChildren(STAMP_IMAGE_ELEMENT);
            if (stampImageList != null && stampImageList.size() > 0) {
                // A process-wide ImageIO setting: streams are buffered in memory rather than in
                // temporary files.
                ImageIO.setUseCache(false);
                for (Element stampImageElement : stampImageList) {
                    String imageId = stampImageElement.getAttributeValue(IMAGE_STAMP_ID_ATTR) ;
                    String dataUrl = stampImageElement.getAttributeValue(BASE64_FORMAT_ATTR);
                    BufferedImage decodedImage = decodeStampImage(imageId, dataUrl);
                    // decodeStampImage returns null for image data it cannot read, and that null
                    // is still put under the id.
                    model.images.put(imageId, decodedImage);
                }
            }
        }
        
        while (i.hasNext()) {
            // Pages are handled in document order, so shapes are added page by page in the order
            // their annotations appear.
            processAnnotations(i.next());
        }
    }

    private void processAnnotations(Element page) {
        List<?> annotations = page.getChildren(ANNOTATION_ELEMENT);
        for (Iterator<?> i = annotations.iterator(); i.hasNext();) {
            Element annotation = (Element) i.next();
            // ShapeFactory returns null for an unknown drawType, and such annotations are skipped.
            Shape s = ShapeFactory.createShape(new ShapeElementAdapter(model, page, annotation));
            if (s != null) {
                model.shapes.add(s);
            }
        }
    }

    /**
     * Pairs one element with the page element it sits under; getChildren wraps child elements with
     * the same page, so nested elements still resolve page index and size from the enclosing page.
     */
    private static final class ShapeElementAdapter extends ElementContext {
        private final Element page;
        private final Element annotation;
        private final PdfSession model;
        private ShapeElementAdapter(PdfSession model, Element page, Element annotation) {
            this.model = model;
            this.page = page;
            this.annotation = annotation;
        }
        
        @Override
        public String getAttribute(String name) {
            return annotation.getAttributeValue(name);
        }
        
        @Override
        public BufferedImage getImage(String key) {
            return model.images.get(key);
        }
        
        @Override
        public String getText() {
            return PdfFileUtils.orEmpty(annotation.getTextTrim());
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public List<?> getContent(ContentFilter filter) {
            return annotation.getContent(filter);
        }
        
        @Override
        public int getPageIndex() {
            try {
                // Page attributes are read on each call; a non-numeric value becomes a
                // RuntimeException naming the attribute, while a missing attribute makes
                // getAttribute return null and throws a NullPointerException.
                return page.getAttribute("id").getIntValue();
            } catch (DataConversionException x) {
                throw new RuntimeException("attribute id is " + page.getAttribute("id"), x);
            }
        }
        
        @Override
        public double getPageWidth() {
            try {
                return page.getAttribute("pageWidth").getDoubleValue();
            } catch (DataConversionException x) {
                throw new RuntimeException("attribute pageWidth is " + page.getAttribute("pageWidth"), x);
            }
        }
        
        @Override
        public double getPageHeight() {
            try {
                return page.getAttribute("pageHeight").getDoubleValue();
            } catch (DataConversionException x) {
                throw new RuntimeException("attribute pageHeight is " + page.getAttribute("pageHeight"), x);
            }
        }
        
        @Override
        public PdfPage getPage() {
            // The page is found through the id attribute, so the id must be an index that the
            // session's getPage accepts.
            return model.getPage(getPageIndex());
        }
        
        @SuppressWarnings("unchecked")
        @Override
        public List<ElementContext> getChildren(String name) {
            List<Element> children = annotation.getChildren(name);
            List<ElementContext> results = new ArrayList<ElementContext>();
            for (Element e : children) {
                results.add(new ShapeElementAdapter(model, page, e));
            }
            return results;
        }
        
        @Override
        public PdfDocument getDocument() {
            return model.getDocument();
        }
    }
    
    private BufferedImage decodeStampImage(String imageId, String dataUrl) {
        // The format is the text between the 11-character prefix and the first semicolon, for
        // example png in data:image/png;base64, followed by data. The prefix is skipped by length,
        // not checked, and a URL without a semicolon makes substring throw.
        final String imageFormat = dataUrl.substring(DATA_URL_PREFIX.length(),
                dataUrl.indexOf(';'));
        // If base64, is absent, indexOf gives -1 and dataIndex becomes 6, so decoding starts at
        // the seventh character.
        final int dataIndex = dataUrl.indexOf(BASE64_MARKER) + BASE64_MARKER.length();
        InputStream decoded = PdfFileUtils.decodeMimeStream(dataUrl.substring(dataIndex), "base64");
        BufferedImage bufferedImage = null;
        try {
            // IIOException is a subclass of IOException, so it is caught first and maps to a null
            // image; any other IOException propagates unwrapped.
            bufferedImage = ImageIO.read(decoded);
        } catch (IIOException exception) {
            logger.error("Failed to load stampImage", "imageId", imageId, "type", imageFormat, "error", exception);
            return null;
        } catch (IOException exception) {
            throw sneakyThrow(exception);
        }
        // GIF and indexed PNG images are redrawn into a 4-byte ABGR image. Data that no image reader
        // recognises gives null, like an unreadable image.
        if (bufferedImage != null && ("gif".equalsIgnoreCase(imageFormat) || ("png".equalsIgnoreCase(imageFormat) && bufferedImage.getType() == BufferedImage.TYPE_BYTE_INDEXED))) {
            // The redraw copies palette-based pixels into a plain ABGR raster of the same width
            // and height; every other image is returned as read.
            BufferedImage bi = new BufferedImage(bufferedImage.getWidth(), bufferedImage.getHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            bi.getGraphics().drawImage(bufferedImage, 0, 0, null);
            return bi;
        }
        
        return bufferedImage;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets T be inferred as an unchecked type at each call site while the
        // original checked exception is thrown; the RuntimeException return type only lets callers
        // write throw sneakyThrow(e), since the method never returns.
        throw (T) thrown;
    }
}
