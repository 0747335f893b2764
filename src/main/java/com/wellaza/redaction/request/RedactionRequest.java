/*
 * Fields filled from the request through the ConfigProperty bindings and read by Redactor;
 * password and fontsFolder are marked as not required in the body.
 */
package com.wellaza.redaction.request;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

/**
 * Request to burn the redactions and markup of a markup file into a PDF document.
 */
public class RedactionRequest extends Config {

    /**
     * Bound to the parameter named src, not source.
     */
    @ConfigProperty(name = "src")
    public String     source;
    @ConfigProperty
    public String     target;
    @ConfigProperty(requiredInBody = false)
    public String     password;
    /** Path of the markup XML file. */
    @ConfigProperty
    public String     redaction;
    /** Folder of font files for faces that are not standard fonts. */
    @ConfigProperty(requiredInBody = false)
    public String     fontsFolder;

}
