/*
 * Runtime field annotation read by Config's binder: an optional key name, whether config or body
 * supplies or requires the field, and a default string.
 */
package com.wellaza.jbsf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ConfigProperty {

    public String name() default "";

    public boolean acceptedInConfig() default false;

    public boolean requiredInConfig() default false;

    public boolean acceptedInBody() default true;

    public boolean requiredInBody() default true;

    public String defaultValue() default "";

}
