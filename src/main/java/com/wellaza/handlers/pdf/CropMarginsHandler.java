/*
 * Checks the crop margins of the bound request and passes the file work to
 * PageBoxScaler.scaleFile, which reads the source with the optional password, applies the top and
 * bottom margins and writes the target. Library exceptions are turned into JbsfException codes.
 */
package com.wellaza.handlers.pdf;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.errors.JbsfException;
import com.wellaza.pdfutil.PageBoxScaler;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.encryption.BadSecurityHandlerException;

@ConfigBinding(configClass = CropMarginsRequest.class)
public class CropMarginsHandler implements HandlerFactory {
    
    @Override
    public Object createHandler(Config configObject) {
        CropMarginsRequest config = (CropMarginsRequest) configObject;
        // Negative margins are rejected before any file is opened; a margin of zero passes.
        if (config.topMargin < 0 || config.bottomMargin < 0) {
            throw new JbsfException(JbsfException.INVALID_INPUT_ERROR_CODE, JbsfException.INPUT_ERROR_NUMBER, "Margins must be non negative.");
        }
        
        try {
            PageBoxScaler.scaleFile(config.source, config.password, config.target, 
                config.topMargin, config.bottomMargin, config.keepAspectRatio);
        } catch (FileNotFoundException e) {
            throw new JbsfException(JbsfException.FILE_NOT_FOUND_ERROR_CODE, JbsfException.NOT_FOUND_ERROR_NUMBER, e, "");
        } catch (IOException e) {
            throw new JbsfException(e);
        } catch (COSVisitorException e) {
            throw new JbsfException(e);
        } catch (CryptographyException e) {
            // An encryption failure is reported as a missing password instead of being wrapped.
            throw JbsfException.missingPassword();
        } catch (BadSecurityHandlerException e) {
            throw new JbsfException(e);
        }
        // Success yields NO_CONTENT, because the result is in the target file.
        return NO_CONTENT;
    }
}
