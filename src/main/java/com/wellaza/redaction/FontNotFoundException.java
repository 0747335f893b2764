/*
 * JBSF error for a missing font, carrying the not-found error number and the font's readable name.
 */
package com.wellaza.redaction;

import com.wellaza.jbsf.errors.JbsfException;

public class FontNotFoundException extends JbsfException {
    private static final long serialVersionUID = -9126024064725903040L;

    public FontNotFoundException(String readableName) {
        super("FontNotFound", NOT_FOUND_ERROR_NUMBER, readableName);
    }
}
