/*
 * Holds the two constant activation values that StampOperation passes to PDFOne.activate before
 * drawing.
 */
package com.wellaza.redaction.text;

/**
 * Activation values passed to PDFOne.activate. No licence key is configured, so both are empty and
 * activation is refused.
 */
public final class ConfigStrings {

    public static final String activationKey = "";

    public static final String activationName = "";

    private ConfigStrings() {
    }
}
