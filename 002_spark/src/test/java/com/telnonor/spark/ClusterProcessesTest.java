/*
 * Covers the refusals of commands while nothing runs, and the classes that start processes of
 * their own: the master and worker handlers, the launchers, the background service starter and the
 * process killer. noteFlags copies the six AppStatistics flags once, and restoreFlags writes them
 * back after every test, so a test that leaves something flagged does not affect the next.
 * Processes are taken from the cache key the code under test stores them under, or found by
 * command line, and ended in finally blocks.
 */
package com.telnonor.spark;

import static com.telnonor.TestSupport.await;
import static com.telnonor.TestSupport.end;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telnonor.TestSupport;
import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.BackgroundServiceStarter;
import com.telnonor.efw.HIManagedThread;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.spark.cli.DICEExecuteAtStart;
import com.telnonor.spark.cli.HadoopExecuteAtStart;
import com.telnonor.spark.cli.HadoopLauncher;
import com.telnonor.spark.cli.MasterHandler;
import com.telnonor.spark.cli.WorkerHandler;
import com.telnonor.spark.exception.MasterAlreadyStoppedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.io.output.TeeOutputStream;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Before the computation starts: the commands' refusals, and the launchers, handlers and background
 * services that start processes of their own. Every process is ended by its id; the flags of
 * AppStatistics are left as found.
 */
@Order(2)
class ClusterProcessesTest {

    /**
     * The six flags in this order: LOCK_MASTER, MASTER_STARTED, LOCK_WORKER, WORKER_STARTED,
     * LOCK_SPARK, SPARK_STARTED. restoreFlags reads the same indexes.
     */
    private static boolean[] flags;

    @BeforeAll
    static void noteFlags() {
        flags = new boolean[] {AppStatistics.isLOCK_MASTER(), AppStatistics.isMASTER_STARTED(), AppStatistics.isLOCK_WORKER(),
                AppStatistics.isWORKER_STARTED(), AppStatistics.isLOCK_SPARK(), AppStatistics.isSPARK_STARTED()};
    }

    @AfterEach
    void restoreFlags() {
        AppStatistics.setLOCK_MASTER(flags[0]);
        AppStatistics.setMASTER_STARTED(flags[1]);
        AppStatistics.setLOCK_WORKER(flags[2]);
        AppStatistics.setWORKER_STARTED(flags[3]);
        AppStatistics.setLOCK_SPARK(flags[4]);
        AppStatistics.setSPARK_STARTED(flags[5]);
    }

    @Test
    void commandsRefuseWhatIsNotRunning() {
        assertEquals("Please enter Valid Command",
                assertThrows(EfwServiceException.class, () -> TestSupport.command("NO_SUCH_COMMAND")).getMessage());
        assertEquals("Cannot start Worker, Master Instance is not running",
                assertThrows(EfwServiceException.class, () -> TestSupport.command("START_WORKER")).getMessage());
        assertEquals("Master instance is required to start spark",
                assertThrows(EfwServiceException.class, () -> TestSupport.command("START_SPARK")).getMessage());
        // A second stop of the worker is refused with MasterAlreadyStoppedException rather than
        // EfwServiceException, so the assertion names that type.
        assertEquals("The Worker Instance is already stopped",
                assertThrows(MasterAlreadyStoppedException.class, () -> TestSupport.command("STOP_WORKER")).getMessage());
        assertEquals("Spark instance is not running",
                assertThrows(EfwServiceException.class, () -> TestSupport.command("STOP_SPARK")).getMessage());
        // STOP_MASTER with no master running does not throw; it answers a failure message instead.
        assertEquals("Master Stopped failed", TestSupport.command("STOP_MASTER").getString("message"));
    }

    @Test
    void handlersStartMasterAndWorkerProcessesOnWhichTestingSparkRunsAJob() throws Exception {
        // Stale cache entries are removed so that awaitProcess returns the processes this test
        // starts, not ones left by earlier tests.
        SparkUtility.removeFromCache("masterProcess");
        SparkUtility.removeFromCache("workerProcess");
        Process master = null;
        Process worker = null;
        try {
            new MasterHandler().start();
            // Polls the cache, for up to three minutes, until the handler has stored the master
            // process.
            master = awaitProcess("masterProcess");
            assertFalse(AppStatistics.isLOCK_MASTER());
            // The master is still expected to come up after this stop call, since the next step
            // waits for its port.
            new MasterHandler().stop();
            await(() -> listens(HISparkContext.getMasterPort()), "the master process listens on the configured port");
            // The master takes the lead shortly after it listens; a registration before is ignored until its retry.
            Thread.sleep(3000);
            new WorkerHandler().start();
            worker = awaitProcess("workerProcess");
            // The worker may start only once the master is flagged started, and both locks must be
            // released by then.
            assertTrue(AppStatistics.isMASTER_STARTED() && AppStatistics.isWORKER_STARTED() && !AppStatistics.isLOCK_WORKER());

            // TestingSpark.main sets the default session that the next line reads; get() throws if
            // none was set.
            TestingSpark.main(new String[0]);
            SparkSession session = SparkSession.getDefaultSession().get();
            try {
                // The session must be connected to the configured master URL, not to a local
                // master.
                assertEquals(HISparkContext.getMaster(), session.sparkContext().master());
                await(() -> session.sparkContext().statusTracker().getExecutorInfos().length > 1,
                        "an executor of the worker process joins");
                // range(1, 101, 1, 2) holds 100 numbers in two slices, so the count of 100 is
                // computed by tasks on the joined executor.
                assertEquals(100L, session.sparkContext().range(1, 101, 1, 2).count());
            } finally {
                // Stopping the session and clearing both the active and the default reference
                // keeps later getOrCreate calls from returning this stopped session.
                session.stop();
                SparkSession.clearActiveSession();
                SparkSession.clearDefaultSession();
            }
        } finally {
            // Runs even when an assertion fails; end ignores null, so a process that was never
            // stored is skipped.
            end(worker);
            end(master);
        }
    }

    @Test
    void startWorkerNewAnswersAtOnceAndLeavesTheWorkerProcessRunning() throws Exception {
        String port = AppStatistics.getPORT_MASTER();
        // No master listens on that port: the worker keeps asking for one.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AppStatistics.setPORT_MASTER(String.valueOf(socket.getLocalPort()));
        }
        try {
            assertEquals("Worker Started successfully", TestSupport.command("START_WORKER_NEW").getString("message"));
            // The command has already answered; five seconds later the worker must still be alive,
            // retrying a master that is not there.
            Thread.sleep(5000);
            assertTrue(workerProcesses().anyMatch(ProcessHandle::isAlive));
        } finally {
            // Only this JVM's descendants whose command line names the Spark Worker class are
            // destroyed, and the master port is then restored.
            workerProcesses().forEach(ProcessHandle::destroy);
            AppStatistics.setPORT_MASTER(port);
        }
    }

    @Test
    void sparkAppLauncherRunsAMasterAndKeepsItsOutput() throws Exception {
        SparkUtility.removeFromCache("masterProcess");
        SparkAppLauncher launcher = new SparkAppLauncher();
        // The launcher runs on its own managed thread. After the master is ended, the thread gets
        // up to 30 s to finish before its kept output is read.
        HIManagedThread thread = new HIManagedThread(launcher);
        thread.start();
        Process master = awaitProcess("masterProcess");
        try {
            await(() -> listens(HISparkContext.getMasterPort()), "the master process listens on the configured port");
        } finally {
            end(master);
        }
        thread.join(30000);
        // The kept output must contain the master's start line with the configured master URL.
        assertTrue(launcher.getInputString().contains("Starting Spark master at " + HISparkContext.getMaster()));
    }

    @Test
    void launcherDrainsBothStreamsWhileTheProcessRuns() {
        SparkAppLauncher launcher = new SparkAppLauncher();
        // stderr receives 100000 'e' characters and stdout "done" plus a newline. If only one
        // stream were read at a time, the child could block on a full pipe, and the 10 s timeout
        // would fail the test.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () ->
                launcher.triggerProcess(List.of("bash", "-c", "head -c 100000 /dev/zero | tr '\\0' e >&2; echo done")));
        // Both streams end up in one string: 100000 + 5 = 100005 characters.
        assertEquals(100005, launcher.getInputString().length());
        // triggerProcess caches the process it starts under masterProcess, so the entry is removed
        // to keep it out of later tests.
        SparkUtility.removeFromCache("masterProcess");
    }

    @Test
    void hadoopLauncherRunsStartDfs() {
        HadoopLauncher launcher = new HadoopLauncher();
        // run is called directly, so the launcher finishes on the test thread before its output is
        // checked.
        launcher.run();
        assertTrue(launcher.getInputString().contains("start-dfs.sh stand-in"));
    }

    @Test
    void backgroundServiceStarterStartsAndStopsHadoopAndDice() throws Exception {
        // The shared context is built so that ApplicationContextAccessor can find the SparkWrapper
        // bean.
        TestSupport.context();
        GenericApplicationContext services = new GenericApplicationContext();
        // A separate context holds only the BackgroundServiceStarter, given both start classes by
        // name: refresh starts them and close stops them.
        services.registerBean(BackgroundServiceStarter.class, definition -> definition.getPropertyValues().add("serviceNames",
                List.of(HadoopExecuteAtStart.class.getName(), DICEExecuteAtStart.class.getName())));
        SparkWrapper sparkWrapper = ApplicationContextAccessor.getBean(SparkWrapper.class);
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream scripts = new ByteArrayOutputStream();
        // Both streams are teed into one buffer while still printing, so the scripts' output at
        // start and at stop can be checked afterwards.
        System.setOut(new PrintStream(new TeeOutputStream(out, scripts), true));
        System.setErr(new PrintStream(new TeeOutputStream(err, scripts), true));
        try {
            services.refresh();
            // Spark is started asynchronously, so the test waits until it is flagged started and
            // its lock is released.
            await(() -> AppStatistics.isSPARK_STARTED() && !AppStatistics.isLOCK_SPARK(), "DICE starts Spark");
            assertTrue(AppStatistics.isMASTER_STARTED() && AppStatistics.isWORKER_STARTED());
            assertEquals("spark://127.0.0.1:" + HISparkContext.getMasterPort(), sparkWrapper.getSparkContext().master());
        } finally {
            // The context is closed before the streams are restored, so output printed while
            // stopping still reaches the buffer.
            services.close();
            System.setOut(out);
            System.setErr(err);
        }
        // After close, nothing may be flagged as running, and the wrapper must have dropped its
        // session.
        assertFalse(AppStatistics.isMASTER_STARTED() || AppStatistics.isWORKER_STARTED() || AppStatistics.isSPARK_STARTED());
        assertNull(sparkWrapper.getSparkSession());
        assertTrue(scripts.toString().contains("start-dfs.sh stand-in"));
        assertTrue(scripts.toString().contains("stop-all.sh stand-in"));
        // The captured output must contain no ExecuteException from running the scripts.
        assertFalse(scripts.toString().contains("ExecuteException"));
    }

    @Test
    void killProcessByCommandNameEndsTheProcessOfThatName() throws Exception {
        // nanoTime makes the name unique to this run, so stop cannot match an unrelated process.
        String name = "dice-kill-test-" + System.nanoTime();
        // exec -a replaces bash with sleep and gives it that name as argv[0], so the process's
        // command name is the unique string.
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 300").start();
        try {
            assertTrue(KillProcessByCommandName.stop(name));
            assertTrue(process.waitFor(10, SECONDS));
            // Once no process of that name remains, a second stop answers false.
            assertFalse(KillProcessByCommandName.stop(name));
        } finally {
            end(process);
        }
    }

    private static Stream<ProcessHandle> workerProcesses() {
        // The worker was started by the command, not by this test, so no Process object is at hand
        // and it is found by its command line.
        return ProcessHandle.current().descendants()
                .filter(process -> process.info().commandLine().orElse("").contains("org.apache.spark.deploy.worker.Worker"));
    }

    private static boolean listens(String port) {
        try (Socket ignored = new Socket("127.0.0.1", Integer.parseInt(port))) {
            return true;
        } catch (IOException notYet) {
            return false;
        }
    }

    private static Process awaitProcess(String cacheKey) throws InterruptedException {
        // Fails after three minutes if nothing has been stored under the key.
        await(() -> SparkUtility.getFromCache(cacheKey) != null, cacheKey + " is started");
        return (Process) SparkUtility.getFromCache(cacheKey);
    }
}
