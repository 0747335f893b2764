/*
 * Carries out one redaction request: a session is built from the request, the target path is
 * prepared, the PDF library is activated, and burnIn loads the document and markup, draws all
 * shapes, saves to a temporary file, redacts images in it and renames it onto the target. The
 * target is replaced only after image redaction succeeds; otherwise the temporary file is deleted
 * and a JbsfException is thrown.
 */
package com.wellaza.redaction;

import com.wellaza.jbsf.errors.JbsfException;
import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.redaction.model.PdfSession;
import com.wellaza.redaction.request.RedactionRequest;
import com.wellaza.redaction.text.ConfigStrings;
import com.wellaza.redaction.text.FontRegistry;
import com.wellaza.redaction.text.image.ImageRedactor;
import com.gnostice.pdfone.PDFOne;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Redactor {
    private final PdfSession model;
    private static final Logger logger = LogManager.getLogger(Redactor.class);
    
    public Redactor(RedactionRequest request) {
        model = new PdfSession(request);
    }
    
    public void redact() {
        // An empty target skips preparation; an existing usable target file is deleted up front,
        // and failing to delete it is reported as an input error.
        if (model.options.target.length() > 0) {
            PdfFileUtils.ensureDirectory(model.options.target);
            if (PdfFileUtils.isUsableFile(model.options.target) && !PdfFileUtils.deleteFile(model.options.target)) {
                throw new JbsfException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "Unable to remove target pdf file");
            }
        }
        
        PDFOne.activate(ConfigStrings.activationKey, ConfigStrings.activationName);
        burnIn();
    }

    /**
     * The steps of redact after PDFOne is activated.
     */
    void burnIn() {
        String tempTargetPdf = null;
        // Loads the input document and the redaction markup.
        try {
            model.loadFromOptions();
            new RedactionXmlLoader(model).load();
            
            // Registers the fonts of the configured fonts folder.
            FontRegistry.getInstance().addFolder(model.options.fontsFolder);
            
            // Draws the redaction marks over a PDF file.
            model.shapes.drawAll();
            
            // Saves the marked PDF file to a temporary file.
            tempTargetPdf = PdfFileUtils.createTempFile(model.options.target.toLowerCase(), ".pdf");
            model.save(tempTargetPdf);
        } finally {
            // close runs in finally so the session is released even when loading, drawing or
            // saving throws; tempTargetPdf stays null if the failure comes before createTempFile,
            // and the exception then propagates past the image step.
            model.close();
        }
        
        // Apply redaction to the images in the PDF
        if (tempTargetPdf != null) {
            try {
                redactImages(tempTargetPdf);
            } catch (Exception ex) {
                logger.error("[pdfbox] error while applying redaction to images in PDF; the target is not written.", ex);
                PdfFileUtils.deleteFile(tempTargetPdf);
                throw new JbsfException(ex);
            }
            // Reached only after redactImages returned without throwing.
            PdfFileUtils.renameFile(tempTargetPdf, model.options.target);
        }
    }

    /**
     * Redacts the images of the saved PDF under the redaction shapes.
     */
    private void redactImages(String tempTargetPdf) {
        ImageRedactor imageRedactor = new ImageRedactor(new File(tempTargetPdf), model.options.password, model.shapes.getRedactionRectangles());
        imageRedactor.redact();
        
        // Any failed image fails the whole request: burnIn catches this exception, deletes the
        // temporary file and rethrows it wrapped in a JbsfException.
        if (imageRedactor.hasFailures()) {
            throw new RuntimeException("Some images were not redacted properly.");
        }
    }
}
