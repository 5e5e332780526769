/*
 * Deletes a stored dump on request. It reads the id and type fields from the JSON request and
 * passes both to the null and empty check. It then asks DumpDeleteComponentFactory for the delete
 * handler for that type and runs it with the id as an integer. The handler's boolean becomes a
 * JSON object with a single message field.
 */
package com.telnonor.spark.service;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.telnonor.admin.service.IDumpDeleteHandler;
import com.telnonor.admin.utils.JacksonUtility;
import com.telnonor.efw.controllerutils.ControllerUtils;
import com.telnonor.efw.serviceframework.IComponent;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("dumpDeleteHandler")
public class DumpDeleteHandler implements IComponent {
    public boolean isThreadSafeToCache() {
        return true;
    }

    @Override
    public String executeComponent(String request) {
        ObjectNode requestNode = JacksonUtility.fromObject(request);
        String resourceId = requestNode.path("id").asText();
        String type = requestNode.path("type").asText();

        Map<String, Object> fieldValueMap = new HashMap<>();
        fieldValueMap.put("id", resourceId);
        fieldValueMap.put("type", type);
        ControllerUtils.checkForNullsAndEmptyParameters(fieldValueMap);

        IDumpDeleteHandler dumpDeleteHandler = DumpDeleteComponentFactory.getHandler(type);
        // Integer.valueOf throws NumberFormatException for a non-numeric id, so only numeric ids
        // reach the handler.
        boolean deleted = dumpDeleteHandler.delete(Integer.valueOf(resourceId));

        ObjectNode jsonObjectResponse = JacksonUtility.emptyNode();
        if (deleted) {
            jsonObjectResponse.put("message", "Dump deleted successfully.");
        } else {
            jsonObjectResponse.put("message", "could not delete dump.");
        }
        return jsonObjectResponse.toString();
    }

}
