/*
 * Answers two kinds of request. If the JSON request has an appStat key, whatever its value, it
 * returns the state of the master, worker and Spark, the computation status, the three web UI
 * ports and the resource memory. Otherwise it returns the noSql configuration XML converted to
 * JSON.
 */
package com.telnonor.spark.service;

import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.serviceframework.IComponent;
import com.telnonor.efw.utility.JsonUtils;

import net.sf.json.JSONObject;

public class NoSqlFileProvider implements IComponent{

	public boolean isThreadSafeToCache() {
		return true;
	}

	@Override
	public String executeComponent(String request) {
		JSONObject jsonObject=JSONObject.fromObject(request);
		if (jsonObject.has("appStat")){
			JSONObject appStat=new JSONObject();
			appStat.put("master", AppStatistics.isMASTER_STARTED());
			appStat.put("worker", AppStatistics.isWORKER_STARTED());
			appStat.put("spark", AppStatistics.isSPARK_STARTED());
			appStat.put("computation",AppStatistics.getAllStatus());
			appStat.put("WEB_UI_PORT_MASTER", AppStatistics.getWEB_UI_PORT_MASTER());
			appStat.put("WEB_UI_PORT_WORKER", AppStatistics.getWEB_UI_PORT_WORKER());
			appStat.put("WEB_UI_PORT_SPARK", AppStatistics.getWEB_UI_PORT_SPARK());
			appStat.put("RESOURCE_MEMORY", AppStatistics.getRESOURCE_MEMORY());

			return appStat.toString();
		}
		else{
			
			JSONObject response = new JSONObject();
			// The converted JSON is stored as a string, so clients must parse the noSqldata value
			// a second time.
			response.put("noSqldata",
					JsonUtils.getXmlAsJson(JsonUtils.noSqlConfigPath()).toString());
			return response.toString();
		}
	}

}
