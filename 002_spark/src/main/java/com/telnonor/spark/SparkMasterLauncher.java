/*
 * Runs a Spark master as a child OS process when executed as a Runnable. run builds the
 * spark-class command for the current OS and starts it. The Process is stored in SparkUtility's
 * cache under "masterProcess", and the thread then blocks reading the process output until it
 * ends. The collected text goes into inputString and errorString.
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

public class SparkMasterLauncher implements Runnable
{
    private final static Logger logger = LoggerFactory.getLogger(SparkMasterLauncher.class);
    private String errorString = null;
    private String inputString = null;

    @Override
    public void run()
    {
        List<String> cmd = buildCommand();
        if (logger.isDebugEnabled())
        {
            logger.debug("Spark Master called : ");
        }
        triggerProcess(cmd);
        logger.debug("Thread.currentThread() = " + Thread.currentThread() + " finished execution.");
    }

    public String getErrorString()
    {
        return errorString;
    }

    public void setErrorString(String errorString)
    {
        this.errorString = errorString;
    }


    public void setInputString(String inputString)
    {
        this.inputString = inputString;
    }

    /**
     * On Windows the .cmd script runs through "cmd.exe /c"; elsewhere the shell script runs
     * directly. Both forms pass only "--port" with the configured master port.
     */
    protected List<String> buildCommand()
    {
        List<String> cmd = new ArrayList<>();
        String masterClass = "org.apache.spark.deploy.master.Master";
        if (SystemUtils.IS_OS_WINDOWS)
        {
            cmd.add("cmd.exe");
            cmd.add("/c");
            cmd.add(HISparkContext.getSparkHome() + "/bin/spark-class.cmd");
            cmd.add(masterClass);
            cmd.add("--port");
            cmd.add(HISparkContext.getMasterPort());
        } else
        {
            cmd.add(HISparkContext.getSparkHome() + "/bin/spark-class");
            cmd.add(masterClass);
            cmd.add("--port");
            cmd.add(HISparkContext.getMasterPort());

        }
        return cmd;
    }

    /**
     * The process is cached before its output is read, so it can be reached while this thread is
     * blocked. toString returns only when the process closes its output. Because stderr is merged
     * into stdout, the error stream is at end at once and errorString becomes empty. An
     * IOException is logged, not rethrown.
     */
    protected void triggerProcess(List<String> cmd)
    {
        InputStream commandInputStream = null;
        InputStream commandErrorStream = null;
        try
        {

            String encoding = ApplicationUtilities.getEncoding();

            ProcessBuilder processBuilder = new ProcessBuilder(cmd);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            SparkUtility.putInCache("masterProcess", process);
            commandInputStream = process.getInputStream();
            commandErrorStream = process.getErrorStream();
            setInputString(IOUtils.toString(commandInputStream, encoding));
            setErrorString(IOUtils.toString(commandErrorStream, encoding));

            if (logger.isDebugEnabled())
            {
                logger.debug("Spark Master input message is " + inputString);
                logger.debug("Spark Master message is " + errorString);
            }
        } catch (IOException e)
        {
            logger.error("IOException during Master " +
                    " call", e);

        } finally
        {
            ApplicationUtilities.closeResource(commandInputStream);
            ApplicationUtilities.closeResource(commandErrorStream);
        }
    }

}
