/*
 * Runs the Hadoop scripts as external processes through Commons Exec: start runs the DFS start
 * script and stop runs the stop-all script. Each method picks the .cmd variant on Windows and the
 * .sh one elsewhere. The name is given without a directory, so the operating system must find it
 * on its search path. Both runs expect exit value 0 and use a 60-second watchdog.
 */
package com.telnonor.spark.cli;

import com.telnonor.efw.IBackgroundService;

import java.io.IOException;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.OS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
Starts the Hadoop DFS in the background and stops all Hadoop daemons again.
 */
@Component
public class HadoopExecuteAtStart implements IBackgroundService {

    private static final Logger logger = LoggerFactory.getLogger(HadoopExecuteAtStart.class);

    @Override
    public void start() {
        String command = "start-dfs.sh";
        if (OS.isFamilyWindows()) {
            command = "start-dfs.cmd";
        }
        CommandLine cmdLine = CommandLine.parse(command);
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValue(0);
        // The watchdog kills the script after 60000 ms. execute blocks until the script exits or
        // is killed, and a launch failure or a nonzero exit arrives as an IOException, which is
        // printed and not rethrown.
        ExecuteWatchdog watchdog = new ExecuteWatchdog(60000);
        executor.setWatchdog(watchdog);
        try {
            executor.execute(cmdLine);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stop() {

        String command = "stop-all.sh";

        if (OS.isFamilyWindows()) {
            command = "stop-all.cmd";
        }

        CommandLine cmdLine = CommandLine.parse(command);
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValue(0);
        ExecuteWatchdog watchdog = new ExecuteWatchdog(60000);
        executor.setWatchdog(watchdog);

        try {
            executor.execute(cmdLine);
        } catch (IOException e) {
            e.printStackTrace();
        }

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
