/*
 * Copies one page of a source PDF, along with the source's document information, into a new
 * single-page PDF saved at the target path. The page has its local or non-URI link annotations
 * removed, is added to a fresh document, and is saved after the target path is cleared or its
 * folders are made. Errors from loading, page lookup, decryption and saving become JbsfException
 * codes, and the finally block closes both documents.
 */
package com.wellaza.handlers.pdf;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.errors.JbsfException;
import com.wellaza.pdfutil.PdfFileUtils;
import com.wellaza.pdfutil.PdfLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;
import org.apache.pdfbox.pdmodel.interactive.action.type.PDAction;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;

@ConfigBinding(configClass = ExtractPageRequest.class)
public class ExtractPageHandler implements HandlerFactory {

    private static final String URI_SUBTYPE = "URI";
    
    @Override
    public Object createHandler(Config configObject) {
        ExtractPageRequest config = (ExtractPageRequest) configObject;
        PDDocument doc = null;
        PDDocument newdoc = null;
        try {
            doc = PdfLoader.open(config.source, config.password);
            
            
            // save info for future target document:
            PDDocumentInformation info = doc.getDocumentInformation();
            
            List<PDPage> pages = doc.getDocumentCatalog().getAllPages();
            // The index is zero-based, so page 0 of a three-page file is its first page; -1 or 3
            // throws IndexOutOfBoundsException, which is reported as PageNotFound.
            PDPage newpage = pages.get(config.page);
            
            // remove link annotations to files and external applications:
            stripLinkAnnotations(newpage);
            
            // construct the target document:
            newdoc = new PDDocument();
            // The page object taken from the source is added as is, so the source document stays
            // open until after the save.
            newdoc.addPage(newpage);
            newdoc.setDocumentInformation(info);
            
            // A false result means an old target could not be deleted or its missing parent
            // folders could not be made.
            if (prepareTargetFile(config.target) == false) {
                throw new JbsfException("TargetDocumentNotCreated", JbsfException.NOT_FOUND_ERROR_NUMBER);
            }
            
            // save the target document:
            newdoc.save(PdfFileUtils.toSlashPath(config.target));
        } catch (IOException e) {
            // Every IOException in the try block, including one from saving, is reported as
            // DocumentNotFound.
            throw new JbsfException("DocumentNotFound", JbsfException.NOT_FOUND_ERROR_NUMBER);
        } catch (IndexOutOfBoundsException e) {
            throw new JbsfException("PageNotFound", JbsfException.NOT_FOUND_ERROR_NUMBER);
        } catch (BadSecurityHandlerException e) {
            throw new JbsfException("InvalidPassword", JbsfException.SERVER_ERROR_NUMBER);
        } catch (CryptographyException e) {
            throw new JbsfException("InvalidPassword", JbsfException.SERVER_ERROR_NUMBER);
        } catch (COSVisitorException e) {
            throw new JbsfException(e);
        } finally {
            // The new document is closed before the source it took its page from; a failure to
            // close is wrapped as JbsfException.
            try {
                if (newdoc != null) {
                    newdoc.close();
                }
                if (doc != null) {
                    doc.close();
                }
            } catch (IOException e) {
                throw new JbsfException(e);
            }
        }
        return NO_CONTENT;
    }
    
    private void stripLinkAnnotations(PDPage page) throws IOException {
        List<PDAnnotation> annotations = page.getAnnotations();
        if (annotations != null && (annotations.isEmpty() == false)) {
            // The loop iterates over a copy because matching annotations are removed from the
            // original list inside it.
            for (PDAnnotation annotation : new ArrayList<PDAnnotation>(annotations)) {
                // The exact class test passes over anything that is not a plain PDAnnotationLink;
                // links with no action are kept.
                if (annotation.getClass() != PDAnnotationLink.class) {
                    continue;
                }
                
                PDAction action = ((PDAnnotationLink) annotation).getAction();
                
                if (action != null) {
                    // examine the link:
                    String actionType = action.getSubType();
                    String url = action.getCOSDictionary().getString(URI_SUBTYPE);
                    
                    // only URI links that do not point to local files are kept:
                    if (!"URI".equals(actionType) || url == null || url.startsWith("file:///")) {
                        annotations.remove(annotation);
                    }
                }
            }
            // The filtered list is written back so that the page keeps only the remaining
            // annotations.
            page.setAnnotations(annotations);
        }
    }
    
    /**
     * Returns true when the target can be written: an existing file is deleted, a missing parent
     * tree is created, otherwise nothing changes; false when delete or mkdirs fails.
     */
    private boolean prepareTargetFile(String targetFilename) {
        File target = new File(targetFilename);
        if (target.exists()) {
            return target.delete();
        } else {
            File parent = target.getParentFile();
            if (parent != null && parent.exists() == false) {
                return parent.mkdirs();
            }
            return true;
        }
    }

}
