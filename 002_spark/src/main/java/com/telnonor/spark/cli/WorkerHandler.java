package com.telnonor.spark.cli;

import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.HIManagedThread;
import com.telnonor.efw.IBackgroundService;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.spark.KillProcessByCommandName;
import com.telnonor.spark.SparkWorkerLauncher;
import com.telnonor.spark.exception.MasterAlreadyStoppedException;

/*
Starts the Spark worker once the master is running and stops it by killing the Worker process.
 */
public class WorkerHandler implements IBackgroundService {
    @Override
    public void start() {
        // Order matters: the master must be running, then no start may be in progress, then the
        // worker must not already be started.
        if (!AppStatistics.isMASTER_STARTED()) {
            throw new EfwServiceException("Cannot start Worker, Master Instance is not running");
        } else if (AppStatistics.isLOCK_WORKER()) {
            throw new EfwServiceException("The Worker Start is in progress. Please wait");
        } else if (AppStatistics.isWORKER_STARTED()) {
            throw new EfwServiceException("The Worker is already started");
        }
        AppStatistics.setLOCK_WORKER(true);
        SparkWorkerLauncher sparkWorkerLauncher = new SparkWorkerLauncher();
        try {
            // The launcher runs the worker process in its own thread, as MasterHandler does with
            // the master's launcher. The started flag is set once the thread is launched.
            new HIManagedThread(sparkWorkerLauncher).start();
            AppStatistics.setWORKER_STARTED(true);
            AppStatistics.setLOCK_WORKER(false);
        } catch (Exception e) {
            AppStatistics.setLOCK_WORKER(false);
            AppStatistics.setWORKER_STARTED(false);
            throw new EfwServiceException("Could not Start Worker" + e.getMessage());
        }


    }

    @Override
    public void stop() {
        // Stop is allowed both after a start and while a start still holds the lock.
        if (!AppStatistics.isWORKER_STARTED() && !AppStatistics.isLOCK_WORKER()) {
            throw new MasterAlreadyStoppedException("The Worker Instance is already stopped");
        }
        // Kills processes matched by the command name "Worker", then clears both flags so a new
        // start is possible.
        KillProcessByCommandName.stop("Worker");
        AppStatistics.setLOCK_WORKER(false);
        AppStatistics.setWORKER_STARTED(false);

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
