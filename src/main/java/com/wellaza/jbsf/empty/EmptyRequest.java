/*
 * A Config with no properties, for methods that take no parameters.
 */
package com.wellaza.jbsf.empty;

import com.wellaza.jbsf.Config;

public class EmptyRequest extends Config {

}
