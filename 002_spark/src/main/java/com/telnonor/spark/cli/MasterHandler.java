/*
 * Starts the Spark master launcher on a managed thread, guarded by two shared flags in
 * AppStatistics: a lock that marks a start in progress and a flag that marks the master started.
 * start refuses while the lock is held or once the master is marked started. It then sets system
 * properties for Spark and Hadoop and launches the thread. stop refuses only while a start is in
 * progress and otherwise does nothing.
 */
package com.telnonor.spark.cli;

import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.HIManagedThread;
import com.telnonor.efw.IBackgroundService;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.spark.SparkMasterLauncher;

public class MasterHandler implements IBackgroundService {
    @Override
    public void start() {
        if (AppStatistics.isLOCK_MASTER()) {
            throw new EfwServiceException("Master start in progress. Please wait till it starts");
        }
        if (AppStatistics.isMASTER_STARTED()) {
            throw new EfwServiceException("Master instance is already running");
        }
        // The lock is taken before any setup and cleared once the start succeeded or failed.
        AppStatistics.setLOCK_MASTER(true);
        // These are JVM system properties, not environment variables, and they are set before the
        // launcher thread starts.
        System.setProperty("SPARK_HOME", HISparkContext.getSparkHome());
        System.setProperty("SPARK_SCALA_VERSION", "2.12.15");
        // The HADOOP_HOME property is set from the context only when an environment variable of
        // that name already exists.
        if(System.getenv("HADOOP_HOME")!=null) {
            System.setProperty("HADOOP_HOME", HISparkContext.getHadoopHome());
        }
        try {
            SparkMasterLauncher sparkMasterLauncher = new SparkMasterLauncher();
            HIManagedThread hiManagedThread = new HIManagedThread(sparkMasterLauncher);
            hiManagedThread.start();
            // The started flag is set as soon as the thread is launched, not when the master
            // answers. Any failure inside the thread after this point leaves both flags as they
            // are.
            AppStatistics.setMASTER_STARTED(true);
            AppStatistics.setLOCK_MASTER(false);
        } catch (Exception e) {
            // Any exception from building or starting the thread clears both flags so that a later
            // start can try again. The message is appended directly with no separator.
            AppStatistics.setLOCK_MASTER(false);
            AppStatistics.setMASTER_STARTED(false);
            throw new EfwServiceException("Could not Start Master" + e.getMessage());
        }
    }

    @Override
    public void stop() {
        if (AppStatistics.isLOCK_MASTER()) {
            throw new EfwServiceException("Master start is already initiated. Please wait till it starts");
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
