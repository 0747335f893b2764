/*
 * In-memory ElementContext built by code rather than read from a document element: attributes live
 * in a map, and the page, document, index and size are fixed at construction. Attribute lookups,
 * page index and size, page and document are answered; text, content and child lookups throw
 * UnsupportedOperationException, and image lookups throw NotImplementedException.
 */
package com.wellaza.redaction.model;

import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPage;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.filter.ContentFilter;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

public class PageModel extends ElementContext {

    /**
     * Filled only through setAttribute; a name never set reads as null, so the inherited numeric
     * getters return their defaults for it.
     */
    private final Map<String, String> attributes = new HashMap<String, String>();
    private int pageIndex;
    private double pageWidth, pageHeight;
    private PdfPage page;
    private PdfDocument document;

    public PageModel(PdfDocument document, PdfPage page, int pageIndex, double pageWidth, double pageHeight) {
        this.page = page;
        this.pageIndex = pageIndex;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.document = document;
    }
    
    /**
     * A later call with the same name replaces the earlier value, and a null value is stored and
     * reads back like an absent one.
     */
    public void setAttribute(String name, String value) {
        this.attributes.put(name, value);
    }

    @Override
    public String getAttribute(String name) {
        return this.attributes.get(name);
    }

    @Override
    public BufferedImage getImage(String imageId) {
        throw new NotImplementedException();
    }

    @Override
    public String getText() {
        throw new UnsupportedOperationException();
    }
    

    @Override
    public List<?> getContent(ContentFilter contentFilter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getPageIndex() {
        return pageIndex;
    }

    @Override
    public double getPageWidth() {
        return this.pageWidth;
    }

    @Override
    public double getPageHeight() {
        return this.pageHeight;
    }

    @Override
    public List<ElementContext> getChildren(String elementName) {
        throw new UnsupportedOperationException();
    }

    @Override
    public PdfDocument getDocument() {
        return this.document;
    }

    @Override
    public PdfPage getPage() {
        return page;
    }

}
