/*
 * Gives the tests one lazily built Spring context and thin wrappers over ServiceUtils.execute.
 * dispatch builds the context, sends the request as JSON text and unwraps the "response" field,
 * and command routes through it to the dice.spark.command component. As a JUnit extension,
 * beforeAll stores one instance in the root store, so the computation starts once for the whole
 * run. JUnit closes that stored resource when the root context ends, which stops the computation.
 * await and end serve asynchronous starts and child processes.
 */
package com.telnonor;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.fail;

import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.serviceframework.ServiceUtils;
import com.telnonor.spark.SparkWrapper;

import java.util.function.BooleanSupplier;

import net.sf.json.JSONObject;

import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The program as the tests reach it, behind the licence: the Spring context of
 * applicationContext.xml and the service dispatch. As an extension it starts the computation
 * (master, worker, Spark) once for the whole test run and stops it at the end.
 */
public class TestSupport implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

    /**
     * Shared by every test class in the JVM; it is built once and never closed here.
     */
    private static ClassPathXmlApplicationContext context;

    /**
     * Synchronized, so two concurrent first calls cannot each build a context.
     */
    public static synchronized ClassPathXmlApplicationContext context() {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("applicationContext.xml");
        }
        return context;
    }

    /** Runs the registered component through ServiceUtils and answers its "response". */
    public static Object dispatch(String servlet, String method, String id, JSONObject request) {
        context();
        // Refusals surface as exceptions from ServiceUtils.execute, as the tests assert, so only
        // successful answers reach the unwrap of "response".
        return JSONObject.fromObject(ServiceUtils.execute(servlet, method, id, request.toString())).get("response");
    }

    public static JSONObject command(String command) {
        JSONObject request = new JSONObject();
        request.put("command", command);
        return command(request);
    }

    /** Runs a request of the SparkServiceComponent ({"command": ..., and its values}). */
    public static JSONObject command(JSONObject request) {
        return (JSONObject) dispatch("dice", "spark", "command", request);
    }

    /** The Spark session of the SparkWrapper bean. */
    public static SparkSession spark() {
        return context().getBean(SparkWrapper.class).getSparkSession();
    }

    /** Waits, three minutes at most, until the condition holds. */
    public static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // The condition is checked before every sleep, so a condition that already holds returns
        // at once. Otherwise the loop polls every 250 ms and fails once 180000 ms have passed
        // since the start.
        for (long end = System.currentTimeMillis() + 180000; !condition.getAsBoolean(); Thread.sleep(250)) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting until " + what);
            }
        }
    }

    /**
     * Ends a process the test started, and what it forked, by their ids. (Process.destroy would also
     * close the streams its launcher still reads.)
     */
    public static void end(Process process) throws InterruptedException {
        if (process == null) {
            return;
        }
        // Descendants are signalled first, while the parent is still alive and they can still be
        // found through it.
        process.descendants().forEach(ProcessHandle::destroy);
        process.toHandle().destroy();
        // Forcible kills are used only if the process has not exited within 30 s; the second 30 s
        // wait's result is not checked.
        if (!process.waitFor(30, SECONDS)) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.toHandle().destroyForcibly();
            process.waitFor(30, SECONDS);
        }
    }

    @Override
    public void beforeAll(ExtensionContext extensionContext) {
        // getOrComputeIfAbsent runs the lambda only for the first extended class of the run, so
        // START_COMPUTATION is sent once. The stored TestSupport is the resource whose close JUnit
        // calls at the end.
        extensionContext.getRoot().getStore(ExtensionContext.Namespace.GLOBAL)
                .getOrComputeIfAbsent(TestSupport.class, key -> {
                    command("START_COMPUTATION");
                    return new TestSupport();
                });
    }

    /** Stops the computation; a failed stop fails the test run. */
    @Override
    public void close() {
        String message = command("STOP_COMPUTATION").getString("message");
        // Both the message and all three started flags are checked, so a stop that reports success
        // but leaves the master, worker or Spark flagged as running still fails.
        if (!"Computation Stopped successfully".equals(message) || AppStatistics.isMASTER_STARTED()
                || AppStatistics.isWORKER_STARTED() || AppStatistics.isSPARK_STARTED()) {
            throw new IllegalStateException("The computation did not stop: " + message);
        }
    }
}
