/*
 * Maps a component type, ignoring case, to its dump-delete handler bean: "metadata" is looked up
 * by class and "cube" by bean name. Any other type throws EfwServiceException.
 */
package com.telnonor.spark.service;

import com.telnonor.admin.service.IDumpDeleteHandler;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;

public class DumpDeleteComponentFactory {
    public static IDumpDeleteHandler getHandler(String componentType) {

        IDumpDeleteHandler handler;
        // A null componentType throws NullPointerException here.
        switch (componentType.toLowerCase()) {
            case "metadata":
                handler = ApplicationContextAccessor.getBean(MetadataDumpDeleteHandler.class);
                break;
            case "cube":
                // The cast throws ClassCastException if the named bean is not an
                // IDumpDeleteHandler.
                handler = (IDumpDeleteHandler) ApplicationContextAccessor.getBean("cubeDumpDeleteComponent");
                break;
            default:
                throw new EfwServiceException("Bean for " + componentType + " not exists in container");
        }

        return handler;

    }
}
