/*
 * Runs the DFS start script under the Hadoop home as a child process, packaged as a Runnable so it
 * can run on its own thread. run builds the command for the current OS and passes it to
 * triggerProcess. triggerProcess starts the process and reads its standard output and then its
 * error output in full into two strings, which callers read through the getters once run has
 * returned. Both strings start empty and stay empty if the process cannot be started.
 */
package com.telnonor.spark.cli;

import com.telnonor.efw.utility.ApplicationUtilities;
import com.telnonor.efw.utility.HISparkContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HadoopLauncher implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(HadoopLauncher.class);

    public String getErrorString() {
        return errorString;
    }

    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    public String getInputString() {
        return inputString;
    }

    public void setInputString(String inputString) {
        this.inputString = inputString;
    }

    private String errorString = "";

    private String inputString = "";

    protected List<String> buildCommand() {

        List<String> command = new ArrayList<String>();
        // On Windows the .cmd script is run through cmd.exe /c. Elsewhere the script path is
        // itself the command; with a Hadoop home of /opt/hadoop it becomes
        // /opt/hadoop/sbin/start-dfs.sh.
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add(0, "cmd.exe");
            command.add(1, "/c");
            command.add(2, HISparkContext.getHadoopHome() + "/sbin/start-dfs.cmd");
        } else {
            command.add(0, HISparkContext.getHadoopHome() + "/sbin/start-dfs.sh");

        }
        return command;
    }

    protected void triggerProcess(List<String> command) {
        InputStream inputstream = null;
        InputStream errorstream = null;
        try {
            String encoding = ApplicationUtilities.getEncoding();
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            Process process = processBuilder.start();
            inputstream = process.getInputStream();
            errorstream = process.getErrorStream();
            // This read blocks until the process closes its standard output, and only then is the
            // error stream read.
            setInputString(IOUtils.toString(inputstream, encoding));
            setErrorString(IOUtils.toString(errorstream, encoding));

        } catch (IOException e) {
            // Failures to start the process or to read from it are logged and swallowed, so the
            // strings keep whatever values they held before.
            logger.error("IOException during Master  call", e);
        } finally {
            // Both streams are closed whether or not reading succeeded; either may still be null
            // if the process never started.
            ApplicationUtilities.closeResource(inputstream);
            ApplicationUtilities.closeResource(errorstream);
        }
    }

    @Override
    public void run() {
        triggerProcess(buildCommand());
    }
}
