/*
 * Declares a class with a main entry point whose body performs no action.
 */
package com.telnonor.spark.exception;

public class DeleteLater {
    public static void main(String[] args) {
    }
}
