/*
 * Runs a named Spark command from a JSON request. The command name comes from the payload. The
 * shared SparkExecutionCommands bean is given the SparkWrapper, the payload and an empty result,
 * and then ProcessAnnotation.executeAMethod runs the matching method. After that call the result
 * is read back.
 */
package com.telnonor.spark;

import com.telnonor.anotation.ProcessAnnotation;
import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.framework.utils.ApplicationContextAccessor;
import com.telnonor.efw.serviceframework.IComponent;

import java.io.Serializable;

import net.sf.json.JSONObject;

/**
 * Component For Spark
 */
public class SparkServiceComponent implements IComponent, Serializable {

	@Override
	public String executeComponent(String content) {

		JSONObject formDataJson = JSONObject.fromObject(content);
		String command = formDataJson.optString("command");
		SparkExecutionCommands sparkExecutionCommands = ApplicationContextAccessor.getBean(SparkExecutionCommands.class);
		sparkExecutionCommands.setSparkWrapper(ApplicationContextAccessor.getBean(SparkWrapper.class));
		sparkExecutionCommands.setFormDataJson(formDataJson);
		// A fresh empty result on every call is what lets the check below treat "still empty" as
		// "no command matched".
		sparkExecutionCommands.setResult(new JSONObject());
		ProcessAnnotation.executeAMethod(sparkExecutionCommands, command);

		JSONObject returnObject = sparkExecutionCommands.getResult();
		// An empty result, whether from an unknown or blank command or a handler that wrote
		// nothing, is reported as an invalid command.
		if (returnObject.isEmpty()) {
			throw new EfwServiceException("Please enter Valid Command");
		}
		return returnObject.toString();
	}

	public boolean isThreadSafeToCache() {
		return true;
	}
}
