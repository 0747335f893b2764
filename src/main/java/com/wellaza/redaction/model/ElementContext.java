/*
 * Read-only view of one element plus the page it belongs to, giving attribute, text, content,
 * child, image, page and document lookups. Subclasses supply the raw lookups, and the numeric
 * getters here parse values read through getAttribute.
 */
package com.wellaza.redaction.model;

import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPage;

import java.awt.image.BufferedImage;
import java.util.List;

import org.jdom.filter.ContentFilter;

public abstract class ElementContext {

    /**
     * The only source the numeric getters read from; returning null means the attribute is absent.
     */
    public abstract String getAttribute(String name);

    /**
     * Falls back to defaultValue for a null, empty or unparsable value; for example "12" gives 12,
     * while "12.5" and "" give defaultValue.
     */
    public int getInt(String name, int defaultValue) {
        try {
            final String value = this.getAttribute(name);
            return (value == null || value.isEmpty()) ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

    /**
     * Same fallback rule as getInt, with decimal parsing, so "2.5" gives 2.5f and "abc" gives
     * defaultValue, which may itself be null.
     */
    public Float getFloat(String name, Float defaultValue) {
        try {
            final String value = this.getAttribute(name);
            return (value == null || value.isEmpty()) ? defaultValue : Float.parseFloat(value);
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

    public Double getDouble(String name, Double defaultValue) {
        try {
            final String value = this.getAttribute(name);
            return (value == null || value.isEmpty()) ? defaultValue : Double.parseDouble(value);
        } catch (NumberFormatException ex) {
        }
        return defaultValue;
    }

    public abstract BufferedImage getImage(String imageId);

    public abstract String getText();

    public abstract List<?> getContent(ContentFilter contentFilter);

    public abstract int getPageIndex();

    public abstract double getPageWidth();

    public abstract double getPageHeight();

    public abstract List<ElementContext> getChildren(String elementName);

    public abstract PdfDocument getDocument();

    public abstract PdfPage getPage();

}
