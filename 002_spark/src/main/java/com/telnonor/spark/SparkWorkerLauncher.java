/*
 * Starts a Spark standalone worker as a child process, pointed at the master on this host's IP and
 * the configured master port. It overrides the command-building and process-starting steps of
 * SparkMasterLauncher. The started Process is stored in SparkUtility's cache under workerProcess,
 * and its output is read into the inherited input and error strings.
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
 * Launches a Spark worker process connected to the local master.
 */
public class SparkWorkerLauncher extends SparkMasterLauncher {
	private static final Logger logger = LoggerFactory
			.getLogger(SparkWorkerLauncher.class);

	public SparkWorkerLauncher() {
		super();
	}

	@Override
	protected List<String> buildCommand() {
		List<String> command = new ArrayList<>();

		String masterUrl = "spark://" + SparkUtility.getIpAddress() + ":" + HISparkContext.getMasterPort();
		String className="org.apache.spark.deploy.worker.Worker";
		// On Windows the .cmd script has to run through cmd.exe /c, which shifts the class name
		// and URL two positions. Elsewhere the spark-class script is executed directly.
		if (SystemUtils.IS_OS_WINDOWS) {
			command.add(0, "cmd.exe");
			command.add(1, "/c");
			command.add(2, HISparkContext.getSparkHome() + "/bin/spark-class.cmd");
			command.add(3, className);
			command.add(4, masterUrl);
		} else {
			command.add(0, HISparkContext.getSparkHome() + "/bin/spark-class");
			command.add(1, className);
			command.add(2, masterUrl);
		}
		return command;
	}

	@Override
	protected void triggerProcess(List<String> command) {
		InputStream inputStream = null;
		InputStream errorStream = null;
		try {
			String encoding = ApplicationUtilities.getEncoding();
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// Stderr is merged into stdout, so all of the worker's output arrives on the input
			// stream.
			processBuilder.redirectErrorStream(true);
			Process workerProcess = processBuilder.start();
			// The Process is cached before the blocking reads below, so it can be found by key
			// while this thread waits.
			SparkUtility.putInCache("workerProcess", workerProcess);
			inputStream = workerProcess.getInputStream();
			errorStream = workerProcess.getErrorStream();
			// IOUtils.toString reads to end of stream, so this call blocks until the worker closes
			// its output.
			setInputString(IOUtils.toString(inputStream, encoding));
			setErrorString(IOUtils.toString(errorStream, encoding));
		} catch (IOException e) {
			logger.error("IOException during Master  call", e);
		} finally {
			ApplicationUtilities.closeResource(inputStream);
			ApplicationUtilities.closeResource(errorStream);

		}
	}
}
