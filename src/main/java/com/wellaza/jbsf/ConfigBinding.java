/*
 * Runtime type annotation naming a Config subclass; reflection can read it because of RUNTIME
 * retention.
 */
package com.wellaza.jbsf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigBinding {

    Class<? extends Config> configClass();
}
