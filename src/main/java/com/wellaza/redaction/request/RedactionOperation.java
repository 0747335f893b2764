/*
 * Handles a redaction request by running Redactor on the bound RedactionRequest before returning,
 * then answers with no content. Any exception from the redaction goes straight to the caller.
 */
package com.wellaza.redaction.request;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.redaction.Redactor;

@ConfigBinding(configClass = RedactionRequest.class)
public class RedactionOperation implements HandlerFactory {

    @Override
    public Object createHandler(Config config) {
        new Redactor((RedactionRequest) config).redact();
        return NO_CONTENT;
    }

}
