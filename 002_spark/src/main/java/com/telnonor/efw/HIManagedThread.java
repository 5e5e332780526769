/*
 * A Thread that only forwards its Runnable to the Thread constructor and adds nothing else.
 */
package com.telnonor.efw;

/**
 * A thread of the application that runs one task, such as a launcher of a Spark process.
 */
public class HIManagedThread extends Thread {

    public HIManagedThread(Runnable target) {
        super(target);
    }
}
