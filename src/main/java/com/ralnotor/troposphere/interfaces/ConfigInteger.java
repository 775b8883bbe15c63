package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A controller field filled with the number at the controller's config address + path, times
 * the multiplier.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigInteger {
    String path();

    boolean isOptional() default false;

    int defaultValue() default 0;

    int multiplier() default 1;
}
