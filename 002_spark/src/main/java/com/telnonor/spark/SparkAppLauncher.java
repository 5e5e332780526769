/*
 * Starts a standalone Spark master as a child process and is meant to run on a thread of its own.
 * run builds the command line for the current OS and passes it to triggerProcess. triggerProcess
 * starts the process with its error output merged into standard output, and caches the Process
 * under "masterProcess" through SparkUtility. It then reads the output until the process closes it
 * and keeps that text in inputString. Because this read waits for the end of the stream, run
 * returns only after the master process ends or the read fails.
 */
package com.telnonor.spark;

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

/**
 * <b>SparkAppLauncher</b>
 * </p>
 * This class is responsible for launching the Spark master process.
 */
public class SparkAppLauncher implements Runnable {
    private final static Logger LOG = LoggerFactory
            .getLogger(SparkAppLauncher.class);
    /**
     * Both strings stay null until the process output has been fully read, and they remain null if
     * starting or reading fails.
     */
    private String errorString = null;
    private String inputString = null;

    /**
     * @see Runnable
     */
    @Override
    public void run() {
        List<String> commands = buildCommand();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Spark App called : ");
        }

        triggerProcess(commands);

        LOG.debug("Thread.currentThread() = " + Thread.currentThread()
                + " finished execution.");
    }

    /**
     * @return a String which is thrown by the corresponding error stream.
     */
    public String getErrorString() {
        return errorString;
    }

    /**
     * @param errorString Setter method for setting the error string if any.
     */
    public void setErrorString(String errorString) {
        this.errorString = errorString;
    }

    /**
     * @return the output of the process, its error stream included.
     */
    public String getInputString() {
        return inputString;
    }

    public void setInputString(String inputString) {
        this.inputString = inputString;
    }

    /**
     * @return the command and its arguments depending on the OS.
     */
    protected List<String> buildCommand() {
        // Example on a non-Windows OS, with Spark home /opt/spark and port 7077: the command is
        // "/opt/spark/bin/spark-class", "org.apache.spark.deploy.master.Master", "--port", "7077".
        List<String> commands = new ArrayList<String>();
        String masterMainClassName = "org.apache.spark.deploy.master.Master";
        if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows the .cmd script is run through cmd.exe /c.
            commands.add(0, "cmd.exe");
            commands.add(1, "/c");
            commands.add(2, HISparkContext.getSparkHome() + "/bin/" + "spark-class.cmd");
            commands.add(3, masterMainClassName);
            commands.add(4, "--port");
            commands.add(5, HISparkContext.getMasterPort());
        } else {
            commands.add(0, HISparkContext.getSparkHome() + "/bin/" + "spark-class");
            commands.add(1, masterMainClassName);
            commands.add(2, "--port");
            commands.add(3, HISparkContext.getMasterPort());
        }
        return commands;
    }

    protected void triggerProcess(List<String> commands) {
        InputStream inputStream = null;
        InputStream errorStream = null;
        try {

            String encoding = ApplicationUtilities.getEncoding();
            ProcessBuilder processBuilder = new ProcessBuilder(commands);
            // Because the streams are merged, all output arrives on the input stream, and the
            // error stream reads as empty.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            // The process is cached before the blocking read, so other code can reach the running
            // master while this thread waits.
            SparkUtility.putInCache("masterProcess", process);
            inputStream = process.getInputStream();
            errorStream = process.getErrorStream();
            // IOUtils.toString reads until the end of the stream, so this call blocks for as long
            // as the master keeps its output open.
            setInputString(IOUtils.toString(inputStream, encoding));
            setErrorString(IOUtils.toString(errorStream, encoding));
            if (LOG.isDebugEnabled()) {
                LOG.debug("Spark Master input message is " + inputString);
                LOG.debug("Spark Master message is " + errorString);
            }
        } catch (IOException exception) {
            // A failure is only logged: run still completes normally, and the output strings keep
            // whatever values they already had.
            LOG.error("IOException during Master  call", exception);
        } finally {
            // Both streams are closed in finally, so they are released even when reading fails.
            ApplicationUtilities.closeResource(inputStream);
            ApplicationUtilities.closeResource(errorStream);

        }
    }
}
