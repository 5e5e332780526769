/*
 * Contract of a dispatched component: executeComponent answers text, and componentLogic answers
 * rows only for components that override it and fails by default.
 */
package com.telnonor.efw.serviceframework;

import java.sql.ResultSet;

/**
 * A component that the service dispatch runs for one (servlet, method, id) of the registry.
 */
public interface IComponent {

    /**
     * Runs the component.
     *
     * @param json the request as JSON text
     * @return the result, JSON text or a plain message
     */
    String executeComponent(String json);

    /**
     * Runs the component and answers its result as rows. Only components that produce rows
     * override this.
     *
     * @param json the request as JSON text
     * @return the rows of the result
     */
    default ResultSet componentLogic(String json) {
        // The message names the runtime class, so it shows which component lacks the override.
        throw new UnsupportedOperationException(getClass().getName() + " does not answer a result set");
    }
}
