/*
 * Writes new noSql settings into the noSql configuration XML. It checks that the file at
 * JsonUtils.noSqlConfigPath exists and is writable, and throws EfwServiceException otherwise. It
 * then passes the request's noSql object to ModifyXMLFile.updateXml and returns a fixed success
 * message.
 */
package com.telnonor.spark.service;

import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.serviceframework.IComponent;
import com.telnonor.efw.utility.JsonUtils;
import com.telnonor.spark.utils.ModifyXMLFile;

import java.io.File;

import net.sf.json.JSONObject;

public class UpdateNoSqlConfig implements IComponent {

	public boolean isThreadSafeToCache() {
		return true;
	}

	@Override
	public String executeComponent(String request) {
		JSONObject requestJSON = JSONObject.fromObject(request);		
		final String noSql = JsonUtils.noSqlConfigPath();	
		File file = new File(noSql);
		//To check the File Exists in the given Path.
		if (!file.exists()) {
			throw new EfwServiceException(
					"The file noSql.xml is not found in the Admin Folder");
		} 
		//To check the File has Write permission
		if (!file.canWrite()) {
			throw new EfwServiceException(
					"The file noSql.xml has no write permission. Please update the permission of the file");
		} 		
		// getJSONObject throws a JSONException when the request has no noSql object, and this
		// happens only after both file checks have passed.
		ModifyXMLFile.updateXml(noSql, requestJSON.getJSONObject("noSql"));
		JSONObject response = new JSONObject();
		response.put("message", "The noSql.xml file updated successfully");
		return response.toString();
	}
}
