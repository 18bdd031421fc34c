/*
 * Marks handler classes and methods with their dispatch key; runtime retention lets reflection
 * read it.
 */
package com.bramevio.messagenotifi.entity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Path {
    public String key() default "";

}
