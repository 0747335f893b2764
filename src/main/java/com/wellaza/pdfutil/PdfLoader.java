/*
 * Loads a PDF from disk and, when it is encrypted, unlocks it and marks it to be saved without
 * security. If decryption fails, the half-opened document is closed before the exception is
 * rethrown. Callers therefore get either an open document or an exception, never both.
 */
package com.wellaza.pdfutil;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.pdmodel.encryption.StandardDecryptionMaterial;

/**
 * Opens PDF documents with PDFBox.
 */
public final class PdfLoader {

    private PdfLoader() {
    }

    /**
     * Loads the PDF file at the given path. An encrypted document is decrypted with the password (none
     * stands for the empty user password), and is saved afterwards without its security.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws CryptographyException when the password is missing or does not match
     */
    public static PDDocument open(String path, String password)
            throws IOException, CryptographyException, BadSecurityHandlerException {
        PDDocument document = PDDocument.load(new File(path));
        if (document.isEncrypted()) {
            try {
                document.openProtection(new StandardDecryptionMaterial(PdfFileUtils.orEmpty(password)));
                // Marks the loaded document so that later saves by callers such as PageBoxScaler
                // and ImageRedactor drop the encryption.
                document.setAllSecurityToBeRemoved(true);
            } catch (CryptographyException e) {
                // Closed before rethrowing, because the caller never receives a reference it could
                // close.
                document.close();
                throw e;
            } catch (BadSecurityHandlerException e) {
                document.close();
                throw e;
            } catch (IOException e) {
                document.close();
                throw e;
            }
        }
        return document;
    }
}
