/*
 * Parses the request body as a JSON object, which throws on anything else, and passes it back as a
 * string to ServiceUtils.execute with servlet, method and id unchanged.
 */
package com.telnonor.spark;

import com.telnonor.efw.serviceframework.IService;
import com.telnonor.efw.serviceframework.ServiceUtils;

import net.sf.json.JSONObject;

public class SparkMetadataService implements IService {

    @Override
    public String doService(String servlet, String method, String id, String jsonString) {
        JSONObject json = JSONObject.fromObject(jsonString);
        return ServiceUtils.execute(servlet, method, id, json.toString());
    }

    @Override
    public boolean isThreadSafeToCache() {
        return true;
    }
}
