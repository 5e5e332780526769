/*
 * Declares a date-time helper class whose single currentDate method has an empty body.
 */
package com.telnonor.spark.datetime;

public class DateTimeFunctions {

    public void currentDate(){
    }
}
