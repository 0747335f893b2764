/*
 * Declares four string settings through ConfigProperty annotations: a source and an appended
 * document, each paired with a password.
 */
package com.wellaza.handlers.pdf;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

public class MergeRequest extends Config {

    @ConfigProperty(name = "src")
    public String     source;
    /**
     * The password fields set requiredInBody = false, unlike source and appended.
     */
    @ConfigProperty(requiredInBody = false)
    public String     srcPassword;
    @ConfigProperty
    public String     appended;
    @ConfigProperty(requiredInBody = false)
    public String     appendedPassword;
    
}
