package com.telnonor;

import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.serviceframework.ServiceUtils;

import net.sf.json.JSONObject;

import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The program as the tests reach it, behind the licence: the Spring context of
 * applicationContext.xml and the service dispatch. As an extension it starts the computation
 * (master, worker, Spark) once for the whole test run and stops it at the end.
 */
public class TestSupport implements BeforeAllCallback, ExtensionContext.Store.CloseableResource {

    private static ClassPathXmlApplicationContext context;

    public static synchronized ClassPathXmlApplicationContext context() {
        if (context == null) {
            context = new ClassPathXmlApplicationContext("applicationContext.xml");
        }
        return context;
    }

    /** Runs the registered component through ServiceUtils and answers its "response". */
    public static Object dispatch(String servlet, String method, String id, JSONObject request) {
        context();
        return JSONObject.fromObject(ServiceUtils.execute(servlet, method, id, request.toString())).get("response");
    }

    public static JSONObject command(String command) {
        JSONObject request = new JSONObject();
        request.put("command", command);
        return (JSONObject) dispatch("dice", "spark", "command", request);
    }

    @Override
    public void beforeAll(ExtensionContext extensionContext) {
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
        if (!"Computation Stopped successfully".equals(message) || AppStatistics.isMASTER_STARTED()
                || AppStatistics.isWORKER_STARTED() || AppStatistics.isSPARK_STARTED()) {
            throw new IllegalStateException("The computation did not stop: " + message);
        }
    }
}
