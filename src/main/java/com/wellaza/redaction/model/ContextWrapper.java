/*
 * Forwards every ElementContext call to the context given to the constructor, so an anonymous
 * subclass can override one accessor and inherit the rest unchanged. Because getInt, getFloat and
 * getDouble are forwarded as well, they run the wrapped context's own versions, which read that
 * context's getAttribute. Overriding getAttribute in a subclass of this wrapper therefore does not
 * change what those numeric getters return.
 */
package com.wellaza.redaction.model;

import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPage;

import java.awt.image.BufferedImage;
import java.util.List;

import org.jdom.filter.ContentFilter;

public class ContextWrapper extends ElementContext {

    /**
     * Set once in the constructor and used by every method without a null check, so a null context
     * makes each call throw NullPointerException.
     */
    private final ElementContext context;

    public String getAttribute(String name) {
        return this.context.getAttribute(name);
    }

    public int getInt(String name, int defaultValue) {
        return this.context.getInt(name, defaultValue);
    }

    public Float getFloat(String name, Float defaultValue) {
        return this.context.getFloat(name, defaultValue);
    }

    public Double getDouble(String name, Double defaultValue) {
        return this.context.getDouble(name, defaultValue);
    }

    public String getText() {
        return this.context.getText();
    }

    public List<?> getContent(ContentFilter contentFilter) {
        return this.context.getContent(contentFilter);
    }

    public int getPageIndex() {
        return this.context.getPageIndex();
    }

    public double getPageWidth() {
        return this.context.getPageWidth();
    }

    public double getPageHeight() {
        return this.context.getPageHeight();
    }

    public List<ElementContext> getChildren(String elementName) {
        return this.context.getChildren(elementName);
    }

    public PdfDocument getDocument() {
        return this.context.getDocument();
    }

    public BufferedImage getImage(String imageId) {
        return context.getImage(imageId);
    }

    @Override
    public PdfPage getPage() {
        return this.context.getPage();
    }

    public ContextWrapper(ElementContext context) {
        this.context = context;
    }

}
