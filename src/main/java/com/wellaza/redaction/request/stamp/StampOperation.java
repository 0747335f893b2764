/*
 * Stamps header and footer text on each page of a PDF with PDFOne and saves a copy to the target
 * path. createHandler activates the library first; stamp then opens the document, registers the
 * fonts folder and draws every item on each page. The document is closed in every case.
 */
package com.wellaza.redaction.request.stamp;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.redaction.model.PdfSession;
import com.wellaza.redaction.model.shapes.text.TextBase;
import com.wellaza.redaction.text.ConfigStrings;
import com.wellaza.redaction.text.FontRegistry;
import com.gnostice.pdfone.PDFOne;
import com.gnostice.pdfone.PdfDocument;
import com.gnostice.pdfone.PdfPage;

import java.awt.geom.Rectangle2D;

@ConfigBinding(configClass = StampRequest.class)
public class StampOperation implements HandlerFactory {

    @Override
    public Object createHandler(Config config) {
        PDFOne.activate(ConfigStrings.activationKey, ConfigStrings.activationName);
        stamp((StampRequest) config);
        return NO_CONTENT;
    }

    /**
     * The steps after PDFOne is activated: draws the headers margin below the top and the footers
     * margin above the bottom of every page, across the page width less the margins, and saves
     * the document to target.
     */
    void stamp(StampRequest request) {
        PdfDocument document = new PdfDocument();
        try {
            PdfSession.loadDocument(document, request.source, request.password);
            // Registered before any text is built, so faces from the folder can be found when
            // drawing; a null folder adds nothing.
            FontRegistry.getInstance().addFolder(request.fontsFolder);
            for (int i = 1; i <= document.getPageCount(); i++) {
                PdfPage page = document.getPage(i);
                draw(page, request.headers, request.margin, true);
                draw(page, request.footers, request.margin, false);
            }
            document.setOpenAfterSave(false);
            document.save(request.target);
        } finally {
            document.close();
        }
    }

    private void draw(PdfPage page, StampRequest.Item[] items, double margin, boolean header) {
        for (StampRequest.Item item : items) {
            // Alignment becomes a one-bit flag: ordinal 0 gives 1, 1 gives 2 and 2 gives 4.
            TextBase text = new TextBase(item.text, item.fontFace, item.color, item.fontSize, 1 << item.alignment.ordinal());
            text.setPage(page);
            double height = text.getFontHeight();
            // y is measured from the top. With margin 36, a page 792 high and a font 12 high, a
            // header sits at 36 and a footer at 792 - 36 - 12 = 744.
            double y = header ? margin : page.getHeight() - margin - height;
            // Every item spans the full width between the margins, 612 - 72 = 540 on a page 612
            // wide, so only alignment keeps the items of one line apart.
            text.setBounds(new Rectangle2D.Double(margin, y, page.getWidth() - 2 * margin, height));
            text.draw();
        }
    }
}
