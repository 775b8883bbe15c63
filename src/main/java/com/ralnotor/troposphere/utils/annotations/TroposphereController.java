package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a controller class of the app.
 */
@Target(ElementType.TYPE)
public @interface TroposphereController {
}
