/*
 * The source is bound from the "src" property and the password may be left out of the body.
 */
package com.wellaza.handlers.pdf;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

/**
 * Request to extract a single page of a PDF document and store it into another file.
 */
public class ExtractPageRequest extends Config {

    @ConfigProperty(name = "src")
    public String     source;
    /**
     * A zero-based page index.
     */
    @ConfigProperty
    public int        page;
    @ConfigProperty
    public String     target;
    @ConfigProperty(requiredInBody = false)
    public String     password;

}
