/*
 * Runnable that starts Spark's HiveThriftServer2 through spark-submit as a child process. It
 * connects the server to the standalone master on this host and has it listen on HISparkContext's
 * in-memory port. run builds the platform-specific command and then blocks in triggerProcess while
 * the process output is read. The Process is kept in SparkUtility's cache under thriftProcess, and
 * the captured output ends up in the two string fields.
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
 * Launches the Spark Hive thrift server against the local master.
 */
public class ThriftServerLauncher implements Runnable {
	private static final Logger logger = LoggerFactory
			.getLogger(ThriftServerLauncher.class);
	/**
	 * Set only after the child's output stream ends. It stays null while the server runs or if
	 * starting it failed.
	 */
	private String errorString = null;
	private String inputString = null;



	@Override
	public void run() {
		List<String> command = buildCommand();
		if (logger.isDebugEnabled()) {
			logger.debug("Thrift Server called : ");
		}
		triggerProcess(command);
		logger.debug("Thread.currentThread() = " + Thread.currentThread()
				+ " finished execution.");
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public void setInputString(String inputString) {
		this.inputString = inputString;
	}

	protected List<String> buildCommand() {
		List<String> command = new ArrayList<>();
		String masterUrl = "spark://" + SparkUtility.getIpAddress() + ":" + HISparkContext.getMasterPort();
		// On Windows the submit script is a .cmd file that must run under cmd.exe /c, which shifts
		// every later argument by two positions.
		if (SystemUtils.IS_OS_WINDOWS) {
			command.add(0, "cmd.exe");
			command.add(1, "/c");
			command.add(2, HISparkContext.getSparkHome() + "/bin/spark-submit.cmd");
			command.add(3, "--class");
			command.add(4, "org.apache.spark.sql.hive.thriftserver.HiveThriftServer2");
			command.add(5, "--master");
			command.add(6, masterUrl);
			// The thrift port is passed as a Hive setting, so port 10000 yields
			// hive.server2.thrift.port=10000.
			command.add(7, "--hiveconf");
			command.add(8, "hive.server2.thrift.port="+ HISparkContext.getInMemoryPort());
		}
		else{
			command.add(0, HISparkContext.getSparkHome() + "/bin/spark-submit");
			command.add(1, "--class");
			command.add(2, "org.apache.spark.sql.hive.thriftserver.HiveThriftServer2");
			command.add(3, "--master");
			command.add(4, masterUrl);
			command.add(5, "--hiveconf");
			command.add(6, "hive.server2.thrift.port=" + HISparkContext.getInMemoryPort());
	   }
		logger.debug("Thrift server command is " + command);
		return command;
	}

	protected void triggerProcess(List<String> command) {
		InputStream inputStream = null;
		InputStream errorStream = null;
		try {
			String encoding = ApplicationUtilities.getEncoding();
			ProcessBuilder processBuilder = new ProcessBuilder(command);
			// With stderr merged into stdout, all server output comes through the input stream.
			processBuilder.redirectErrorStream(true);
			Process thriftProcess = processBuilder.start();
			// Cached before the blocking reads below, so the running Process can be looked up by
			// key while this thread waits on its output.
			SparkUtility.putInCache("thriftProcess",thriftProcess);
			inputStream = thriftProcess.getInputStream();
			errorStream = thriftProcess.getErrorStream();
			// Blocks until the server process closes its output. For a long-running server this
			// keeps the calling thread occupied.
			setInputString(IOUtils.toString(inputStream, encoding));
			setErrorString(IOUtils.toString(errorStream, encoding));
			if (logger.isDebugEnabled()) {
				logger.debug("Spark thrift input message is " + inputString);
				logger.debug("Spark thrift message is " + errorString);
			}
		} catch (IOException e) {
			// Start and read failures are only logged: run still returns normally and the strings
			// keep their previous values.
			logger.error("IOException during ThriftServer  call", e);
		} finally {
			ApplicationUtilities.closeResource(inputStream);
			ApplicationUtilities.closeResource(errorStream);
		}
	}
}
