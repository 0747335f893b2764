/*
 * Binds a stamp request: source and target paths, an optional password and fonts folder, a margin
 * that defaults to 36 points, and the header and footer items that StampOperation draws in array
 * order on every page.
 */
package com.wellaza.redaction.request.stamp;

import com.wellaza.jbsf.Config;
import com.wellaza.jbsf.ConfigProperty;
import com.wellaza.redaction.model.shapes.text.TextBase.Alignment;

/**
 * Request to stamp header and footer text on every page of a PDF document.
 */
public class StampRequest extends Config {

    /**
     * Bound to the parameter named src.
     */
    @ConfigProperty(name = "src")
    public String     source;
    @ConfigProperty
    public String     target;
    @ConfigProperty(requiredInBody = false)
    public String     password;
    /** Folder of font files for faces that are not standard fonts. */
    @ConfigProperty(requiredInBody = false)
    public String     fontsFolder;
    /** Distance in points of the header and footer lines from the page's edges. */
    @ConfigProperty(requiredInBody = false, defaultValue = "36")
    public double     margin;
    @ConfigProperty
    public Item[]     headers;
    @ConfigProperty
    public Item[]     footers;

    /**
     * One text of a header or footer line.
     */
    public static class Item {
        @ConfigProperty
        public String     text;
        @ConfigProperty
        public String     fontFace;
        @ConfigProperty
        public double     fontSize;
        /** As #RRGGBB. */
        @ConfigProperty
        public String     color;
        /**
         * Its ordinal sets the text's alignment flag, so reordering the enum constants changes
         * where items are placed.
         */
        @ConfigProperty
        public Alignment  alignment;
    }
}
