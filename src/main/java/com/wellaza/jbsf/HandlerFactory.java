/*
 * Builds a handler object from a bound Config.
 */
package com.wellaza.jbsf;

public interface HandlerFactory {

    static public final Object NO_CONTENT = new Object();

    public Object createHandler(Config config);

}
