/*
 * Opens a PDF, pushes each page's media and crop boxes outward by the requested margins, and saves
 * the result to a new path. PdfLoader opens and decrypts the file, and the private grow helper
 * builds each enlarged rectangle. PdfFileUtils closes the document whether the work succeeds or
 * fails.
 */
package com.wellaza.pdfutil;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;

/**
 * Adds blank room above and below the content of every page by growing the page boxes; the content
 * itself is not moved or scaled.
 */
public final class PageBoxScaler {

    private PageBoxScaler() {
    }

    /**
     * Gives every page of the source topMargin points of room above its content and bottomMargin below,
     * and saves the result to the target. With keepAspectRatio the width grows in the same proportion as
     * the height of the visible (crop) box, half on each side, so the content stays centred.
     *
     * @throws java.io.FileNotFoundException when the source does not exist
     * @throws CryptographyException when the password is missing or does not match
     */
    public static void scaleFile(String source, String password, String target, float topMargin,
            float bottomMargin, boolean keepAspectRatio)
            throws IOException, COSVisitorException, CryptographyException, BadSecurityHandlerException {
        PDDocument document = PdfLoader.open(source, password);
        try {
            for (Object item : (List<?>) document.getDocumentCatalog().getAllPages()) {
                PDPage page = (PDPage) item;
                // The side margin and the grown crop box both start from this box; findCropBox
                // looks up the page tree when the page sets no crop box itself.
                PDRectangle cropBox = page.findCropBox();
                float sideMargin = 0;
                if (keepAspectRatio) {
                    // Gives the width growth for each side: a 612 by 792 box with margins 36 and
                    // 36 gives 612 * 72 / 792 / 2 = 27.82, so 667.64 / 864 keeps the 0.7727 ratio.
                    sideMargin = cropBox.getWidth() * (topMargin + bottomMargin) / cropBox.getHeight() / 2;
                }
                // The media box grows by the same amounts, so the grown crop box still fits inside
                // it.
                page.setMediaBox(grow(page.findMediaBox(), topMargin, bottomMargin, sideMargin));
                page.setCropBox(grow(cropBox, topMargin, bottomMargin, sideMargin));
            }
            document.save(PdfFileUtils.toSlashPath(target));
        } finally {
            PdfFileUtils.closeDocument(document);
        }
    }

    private static PDRectangle grow(PDRectangle box, float top, float bottom, float side) {
        PDRectangle grown = new PDRectangle();
        grown.setLowerLeftX(box.getLowerLeftX() - side);
        // PDF y grows upward, so the bottom margin lowers the lower-left corner and the top margin
        // raises the upper-right corner.
        grown.setLowerLeftY(box.getLowerLeftY() - bottom);
        grown.setUpperRightX(box.getUpperRightX() + side);
        grown.setUpperRightY(box.getUpperRightY() + top);
        return grown;
    }
}
