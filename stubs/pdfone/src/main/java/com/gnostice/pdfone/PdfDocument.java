// Stand-in for the PDFOne library, handing the work on to PDFBox 1.8; written from this project's callers.
//
// PDFBox cannot remove the content that lies under a region, so redactRegion does not take text,
// vector graphics or image pixels out of the file: it only paints the region over them on each page
// of the range (the project blacks out image pixels itself, after saving).
package com.gnostice.pdfone;

import com.gnostice.pdfone.graphics.PdfBrush;
import com.gnostice.pdfone.graphics.PdfPen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;

/**
 * One PDF file, loaded, drawn on through its pages and saved. Page numbers are 1-based. Every
 * failure of PDFBox comes out as PdfException.
 */
public class PdfDocument {

    PDDocument pdf;
    private PdfPasswordHandler passwordHandler;
    private boolean openAfterSave = true;
    private final Map<Integer, PdfPage> pages = new HashMap<Integer, PdfPage>();

    public void setOnPasswordHandler(PdfPasswordHandler passwordHandler) {
        this.passwordHandler = passwordHandler;
    }

    /**
     * An encrypted file is opened with the password handler's answer, or with the empty password
     * when no handler is set; it is saved without encryption.
     */
    public void load(String path) {
        PDDocument doc = null;
        try {
            doc = PDDocument.load(path);
            if (doc.isEncrypted()) {
                String password = passwordHandler == null ? null : passwordHandler.onPassword(this, new boolean[] {true});
                doc.openProtection(new StandardDecryptionMaterial(password == null ? "" : password));
                doc.setAllSecurityToBeRemoved(true);
            }
            pdf = doc;
        } catch (IOException e) {
            throw loadFailed(doc, path, e);
        } catch (CryptographyException e) {
            throw loadFailed(doc, path, e);
        } catch (BadSecurityHandlerException e) {
            throw loadFailed(doc, path, e);
        }
    }

    private static PdfException loadFailed(PDDocument doc, String path, Exception cause) {
        if (doc != null) {
            try {
                doc.close();
            } catch (IOException ignored) {
            }
        }
        return new PdfException("Cannot load " + path + ": " + cause.getMessage(), cause);
    }

    /**
     * True when the interactive form carries an XFA entry.
     */
    public boolean isXFA() {
        PDAcroForm form = pdf.getDocumentCatalog().getAcroForm();
        return form != null && form.getXFA() != null;
    }

    private List<?> allPages() {
        return pdf.getDocumentCatalog().getAllPages();
    }

    public int getPageCount() {
        return allPages().size();
    }

    /**
     * The same PdfPage object, with its pen, brush and text settings, for each call with a number.
     */
    public PdfPage getPage(int pageNumber) {
        List<?> all = allPages();
        if (pageNumber < 1 || pageNumber > all.size()) {
            throw new PdfException("Page " + pageNumber + " is not in the document (1 to " + all.size() + ")");
        }
        PdfPage page = pages.get(pageNumber);
        if (page == null) {
            page = new PdfPage(this, (PDPage) all.get(pageNumber - 1));
            pages.put(pageNumber, page);
        }
        return page;
    }

    /**
     * Paints rect, filled with the brush and outlined with the pen, on each page of pageRange: "-"
     * for every page, else 1-based numbers and "from-to" ranges separated by commas. The three
     * flags are options of the real library with no counterpart here; the callers pass false.
     */
    public void redactRegion(String pageRange, PdfRect rect, boolean flag1, PdfPen pen, PdfBrush brush,
                    boolean flag2, boolean flag3) {
        List<Integer> numbers = new ArrayList<Integer>();
        if ("-".equals(pageRange.trim())) {
            for (int i = 1; i <= getPageCount(); i++) {
                numbers.add(i);
            }
        } else {
            for (String part : pageRange.split(",")) {
                String[] ends = part.trim().split("-");
                int from = Integer.parseInt(ends[0].trim());
                int to = ends.length > 1 ? Integer.parseInt(ends[1].trim()) : from;
                for (int i = from; i <= to; i++) {
                    numbers.add(i);
                }
            }
        }
        for (int number : numbers) {
            getPage(number).paintRect(rect, pen, brush);
        }
    }

    /**
     * Kept only: nothing is opened after saving here.
     */
    public void setOpenAfterSave(boolean openAfterSave) {
        this.openAfterSave = openAfterSave;
    }

    public void save(String path) {
        try {
            closeStreams();
            pdf.save(path);
        } catch (IOException e) {
            throw new PdfException("Cannot save " + path + ": " + e.getMessage(), e);
        } catch (COSVisitorException e) {
            throw new PdfException("Cannot save " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Does nothing for a document that was never loaded, or whose load failed.
     */
    public void close() {
        if (pdf == null) {
            return;
        }
        try {
            closeStreams();
        } catch (IOException ignored) {
        }
        pages.clear();
        try {
            pdf.close();
            pdf = null;
        } catch (IOException e) {
            throw new PdfException("Cannot close the document: " + e.getMessage(), e);
        }
    }

    /** Ends the drawings of every page, so they are complete in the file. */
    private void closeStreams() throws IOException {
        for (PdfPage page : pages.values()) {
            page.closeStream();
        }
    }
}
