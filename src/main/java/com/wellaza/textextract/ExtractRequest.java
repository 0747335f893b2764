/*
 * Declares the body parameters of a text extraction request, which Config binds from the request's
 * data object. The body's src is read into source, and password may be left out. sortByPosition
 * and includeLinks are false when they are absent.
 */
package com.wellaza.textextract;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

/**
 * Request to extract the text and character boxes of some pages of a PDF document. pages is a
 * PageRange spec of zero-based page indexes, such as "0-2;5" or "1-".
 */
public class ExtractRequest extends Config {

    @ConfigProperty(name = "src")
    public String     source;
    @ConfigProperty(requiredInBody = false)
    public String     password;
    @ConfigProperty
    public String     pages;
    @ConfigProperty(defaultValue = "false")
    public boolean    sortByPosition;
    @ConfigProperty(defaultValue = "false")
    public boolean    includeLinks;

}
