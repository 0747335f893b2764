/*
 * Ties the extraction job to ExtractRequest through ConfigBinding. For each bound request it
 * parses the pages spec and runs a PageTextExtractor over the resulting range.
 */
package com.wellaza.textextract;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigBinding;
import com.wellaza.jbsf.HandlerFactory;
import com.wellaza.jbsf.util.PageRange;
import com.wellaza.text.PageTextExtractor;

/**
 * Answers the text and character boxes of the requested pages as a PageListResponse. An invalid
 * pages spec is rejected by PageRange before the document is opened.
 */
@ConfigBinding(configClass = ExtractRequest.class)
public class ExtractRequestHandler implements HandlerFactory {

    @Override
    public Object createHandler(Config configObject) {
        ExtractRequest config = (ExtractRequest) configObject;
        PageRange range = new PageRange(config.pages);
        // The object returned is the result of extractText, computed here before returning, not a
        // separate handler; the request's flags are passed through unchanged.
        return new PageTextExtractor(config.source, config.password, config.sortByPosition, config.includeLinks)
                .extractText(range);
    }

}
