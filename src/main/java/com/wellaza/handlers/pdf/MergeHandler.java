/*
 * Appends every page of a second PDF to a source PDF and writes the result back over the source.
 * Both files are opened with their own optional passwords and merged in memory into the source
 * document. The result is saved to a sibling file with a ".merged" suffix and then renamed onto
 * the source path. Failures become JbsfException codes, and the finally block closes both
 * documents.
 */
package com.wellaza.handlers.pdf;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.errors.JbsfException;
import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.pdfutil.PdfLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.util.PDFMergerUtility;

@ConfigBinding(configClass = MergeRequest.class)
public class MergeHandler implements HandlerFactory {
    
    @Override
    public Object createHandler(Config configObject) {
        MergeRequest config = (MergeRequest) configObject;
        PDDocument pdf = null;
        PDDocument appended = null; 
        try {
            pdf = PdfLoader.open(config.source, config.srcPassword);
            appended = PdfLoader.open(config.appended, config.appendedPassword);
            PDFMergerUtility merger = new PDFMergerUtility();
            // The appended document's pages go into pdf, so appended stays open until pdf has been
            // saved.
            merger.appendDocument(pdf, appended);
            // the merged document is saved beside the source file, then replaces it
            String merged = config.source + ".merged";
            pdf.save(PdfFileUtils.toSlashPath(merged));
            PdfFileUtils.renameFile(merged, config.source);
        } catch (FileNotFoundException e) {
            throw new JbsfException(JbsfException.FILE_NOT_FOUND_ERROR_CODE, JbsfException.NOT_FOUND_ERROR_NUMBER, e, "");
        } catch (IOException e) {
            throw new JbsfException(e);
        } catch (BadSecurityHandlerException e) {
            // Both kinds of decryption failure are reported as a missing password.
            throw JbsfException.missingPassword();
        } catch (CryptographyException e) {
            throw JbsfException.missingPassword();
        } catch (COSVisitorException e) {
            throw new JbsfException(e);
        } finally {
            try {
                if (pdf != null) {
                    pdf.close();
                }
                if (appended != null) {
                    appended.close();
                }
            } catch (IOException e) {
                // A failure to close is wrapped here in a plain RuntimeException, not a
                // JbsfException.
                throw new RuntimeException(e);
            }
        }
        return NO_CONTENT;
    }
}
