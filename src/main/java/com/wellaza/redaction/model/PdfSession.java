/*
 * Holds one PDF document for a redaction request together with the shapes and images collected for
 * it. The document stays null until load or loadFromOptions runs, so getDocument returns null and
 * getPage and save throw before that. close releases the document and sets it back to null, after
 * which the session can be loaded again.
 */
package com.wellaza.redaction.model;

import com.wellaza.jbsf.errors.JbsfException;
import com.wellaza.redaction.RedactionXmlLoader;
import com.wellaza.redaction.request.RedactionRequest;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPage;
import com.gnostice.pdfone.PdfPasswordHandler;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PdfSession {

    private static final String XFA_ERROR_MESSAGE = "Loaded PDF is XFA";

    private static final Logger logger = LogManager.getLogger(RedactionXmlLoader.class);

    public final RedactionRequest options;

    public final ShapeList shapes = new ShapeList();

    /**
     * Keyed by image id; nothing in this class fills or reads it.
     */
    public final Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();

    private PdfDocument document;

    public PdfSession(RedactionRequest options) {
        this.options = options;
    }

    public PdfDocument getDocument() {
        return this.document;
    }

    public PdfPage getPage(int pageIndex) {
        return this.document.getPage(pageIndex);
    }

    /**
     * Creates a new document on each call and opens the file with the request's password.
     */
    public void load(String path) {
        this.document = new PdfDocument();
        loadDocument(document, path, options.password);
    }

    public void save(String path) {
        document.setOpenAfterSave(false);
        document.save(path);
    }

    /**
     * A second call does nothing, because document is null after the first.
     */
    public void close() {
        if (document != null) {
            document.close();
            document = null;
        }
    }

    public void loadFromOptions() {
        this.load(this.options.source);
    }

    /**
     * The password handler is installed only for a non-empty password and is set before load,
     * which needs it to open the file. After loading, an XFA document is refused: the path is
     * logged and a JbsfException is thrown while the document stays loaded.
     */
    public static void loadDocument(PdfDocument document, final String path, final String password) {
        if (password != null && !password.isEmpty()) {
            document.setOnPasswordHandler(new PdfPasswordHandler() {
                public String onPassword(PdfDocument doc, boolean[] isUsedToOpen) {
                    return password;
                }
            });
        }
        document.load(path);

        if (document.isXFA()) {
            logger.error(XFA_ERROR_MESSAGE, "filepath", path);
            throw new JbsfException(XFA_ERROR_MESSAGE, JbsfException.SERVER_ERROR_NUMBER);
        }

    }
}
