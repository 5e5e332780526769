/*
 * Cancels every Spark job running under the "metadataDump" group on the shared session and replies
 * with a JSON confirmation message. DeepStoragePhase.executePhase assigns that group to its dump
 * work.
 */
package com.telnonor.spark.service;

import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.serviceframework.IComponent;
import com.telnonor.spark.SparkWrapper;

import net.sf.json.JSONObject;

import org.apache.spark.sql.SparkSession;

public class CancelDump implements IComponent {

	@Override
	public String executeComponent(String request) {
		JSONObject requestJson = JSONObject.fromObject(request);
		JSONObject responseJson = new JSONObject();
		SparkWrapper sparkWrapper = ApplicationContextAccessor.getBean(SparkWrapper.class);
		SparkSession sparkSession = sparkWrapper.getSparkSession();
		sparkSession.sparkContext().cancelJobGroup("metadataDump");
		responseJson.put("message", "Dump Cancel Request Submitted Successfully");
		return responseJson.toString();
	}

	/**
	 * The class holds no fields, so one instance can serve concurrent requests.
	 */
	public boolean isThreadSafeToCache() {
		return true;
	}

}
