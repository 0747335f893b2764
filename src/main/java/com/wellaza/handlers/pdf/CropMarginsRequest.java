/*
 * Holds the crop request fields; the source is bound from the "src" property and the password may
 * be left out of the body.
 */
package com.wellaza.handlers.pdf;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;

public class CropMarginsRequest extends Config {
    
    @ConfigProperty(name = "src")
    public String source;
    
    @ConfigProperty
    public String target;
    
    @ConfigProperty
    public float topMargin;
    @ConfigProperty
    public float bottomMargin;
    @ConfigProperty(defaultValue = "true")
    public boolean keepAspectRatio;
    @ConfigProperty(requiredInBody = false)
    public String password;
    
}
