/*
 * Launches the Thrift server launcher on a managed thread whose name carries the current time in
 * milliseconds. It keeps no lock or started flag, so each start call launches a new thread. stop
 * does nothing.
 */
package com.telnonor.spark.cli;

import com.telnonor.efw.HIManagedThread;
import com.telnonor.efw.IBackgroundService;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.spark.ThriftServerLauncher;

public class ThriftServerHandler implements IBackgroundService {
    @Override
    public void start() {
        ThriftServerLauncher thriftServerLauncher = new ThriftServerLauncher();
        try {
            HIManagedThread hiManagedThread = new HIManagedThread(thriftServerLauncher);
            hiManagedThread.setName("ThriftProcess thread " + System.currentTimeMillis());
            hiManagedThread.start();
        } catch (Exception e) {
            throw new EfwServiceException("Could not Start HIVE" + e.getMessage());
        }

    }

    @Override
    public void stop() {

    }

    @Override
    public boolean setUp() {
        return true;
    }

    @Override
    public boolean cleanUp() {
        return false;
    }
}
