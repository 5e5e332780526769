/*
 * Looks up the class name registered under servlet.method.id, makes the component by reflection
 * and runs it with the request JSON. Its text result is wrapped in a response object, embedded raw
 * when it parses as JSON and quoted otherwise.
 */
package com.telnonor.efw.serviceframework;

import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.FactoryMethodWrapper;
import com.telnonor.efw.utility.PropertiesFileReader;

import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service dispatch: finds the component registered for (servlet, method, id) in
 * {@code services.properties} and runs it.
 */
public final class ServiceUtils {

    private static final Logger logger = LoggerFactory.getLogger(ServiceUtils.class);

    private static final String REGISTRY = "services.properties";

    private ServiceUtils() {
    }

    /**
     * Holder class: the registry file is read when execute first touches COMPONENTS, once per
     * class loader, and the JVM's class initialisation guards concurrent first calls.
     */
    private static final class Registry {
        private static final Map<String, String> COMPONENTS = new PropertiesFileReader().read(REGISTRY);
    }

    /**
     * Runs the component registered under "servlet.method.id".
     *
     * @return {"response": result}, where the result is JSON when it is a JSON object or array, else
     *         the plain string
     * @throws EfwServiceException when no component is registered for the three values
     */
    public static String execute(String servlet, String method, String id, String json) {
        // Servlet "report", method "get" and id "1" give the key "report.get.1".
        String key = servlet + "." + method + "." + id;
        String className = Registry.COMPONENTS.get(key);
        if (className == null) {
            throw new EfwServiceException("No component is registered for " + key);
        }
        logger.debug("Running {} for {}", className, key);
        // A new component is made on every call, so components keep no state between requests.
        IComponent component = FactoryMethodWrapper.getTypedInstance(className, IComponent.class);
        String result = component.executeComponent(json);

        // The result is written into the answer as it is: json-lib would change texts such as
        // "null" inside it if the answer were built as a JSONObject.
        return "{\"response\":" + toJsonOrString(result) + "}";
    }

    /**
     * For " [1,2] " the trimmed text parses and is embedded, giving {"response":[1,2]}. "done"
     * fails both bracket tests and is quoted as "done", and text that only looks bracketed but
     * fails to parse is quoted too.
     */
    private static String toJsonOrString(String result) {
        if (result == null) {
            return "null";
        }
        String trimmed = result.trim();
        try {
            if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
                JSONObject.fromObject(trimmed);
                return trimmed;
            }
            if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
                JSONArray.fromObject(trimmed);
                return trimmed;
            }
        } catch (JSONException notJson) {
            logger.debug("The result is not JSON, it is answered as text");
        }
        return JSONUtils.quote(result);
    }
}
