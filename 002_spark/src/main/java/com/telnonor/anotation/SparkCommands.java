package com.telnonor.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as the one that runs the named command of the in-memory computation service.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SparkCommands {

    /**
     * @return the name of the command, e.g. "START_MASTER"
     */
    String value();
}
