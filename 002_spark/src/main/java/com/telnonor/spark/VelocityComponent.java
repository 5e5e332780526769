/*
 * Renders Velocity templates for JSON requests, from a file in HISparkContext's template directory
 * or from a template string in the request. The entries of the templateData object become template
 * variables. Inline strings are parsed with one shared RuntimeInstance built at class load, while
 * file rendering builds a new VelocityEngine on each call. Both use SecureUberspector to restrict
 * what templates may introspect. The result is wrapped as templateContent in a JSON object, or
 * returned as raw text when emitString is present.
 */
package com.telnonor.spark;

import com.telnonor.efw.exceptions.EfwServiceException;
import com.telnonor.efw.serviceframework.IComponent;
import com.telnonor.efw.utility.HISparkContext;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.RuntimeInstance;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.parser.ParseException;
import org.apache.velocity.runtime.parser.node.SimpleNode;
import org.apache.velocity.util.introspection.SecureUberspector;

public class VelocityComponent implements IComponent {
	/**
	 * Built once during class initialisation. An init failure becomes an IllegalStateException,
	 * which the JVM reports as ExceptionInInitializerError.
	 */
	private static final RuntimeServices TEMPLATE_RUNTIME = createRuntimeServices();

	private static RuntimeServices createRuntimeServices() {
		RuntimeInstance runtimeInstance = new RuntimeInstance();
		runtimeInstance.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, SecureUberspector.class.getName());
		try {
			runtimeInstance.init();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return runtimeInstance;
	}

	/**
	 * Parses the reader into a node tree and attaches it to a fresh Template named templateName,
	 * then merges it with velocityContext. Parse or write errors become EfwServiceException
	 * carrying that name.
	 */
	public StringWriter executeTemplate(StringReader stringReader, String templateName, JSONObject velocityContext) {
		StringWriter stringWriter = new StringWriter();
		try {
			RuntimeServices runtimeServices = TEMPLATE_RUNTIME;
			Template template = new Template();
			template.setName(templateName);
			// Parsing must come first, because setData and initDocument work on the resulting node
			// tree.
			SimpleNode node = runtimeServices.parse(stringReader, template);
			template.setRuntimeServices(runtimeServices);
			template.setData(node);
			template.initDocument();
			merge(velocityContext, stringWriter, template);
		} catch (ParseException | IOException e) {
			throw new EfwServiceException("The template " + templateName + " could not be rendered: " + e.getMessage());
		}
		return stringWriter;
	}

	/**
	 * Copies every top-level key of the JSON object into a new VelocityContext. Nested values stay
	 * json-lib objects.
	 */
	private static void merge(JSONObject o, StringWriter stringWriter, Template t) throws IOException {
		VelocityContext vc = new VelocityContext();
		Iterator keys=o.keys();
		while(keys.hasNext()){
			String currentKey= (String) keys.next();
			vc.put(currentKey,o.get(currentKey));
		}
		t.merge(vc, stringWriter);
	}

	private String renderTemplateFile(JSONObject formDataJson) {
		// Both keys are read before the try block, so a missing one raises json-lib's exception
		// rather than EfwServiceException.
		String fileName = formDataJson.getString("templateFile");
		JSONObject templateData = formDataJson.getJSONObject("templateData");
		StringWriter stringWriter = null;
		try {
			VelocityEngine velocityEngine = new VelocityEngine();
			Properties properties = new Properties();
			// Template file names are resolved under this directory.
			properties.put("file.resource.loader.path", HISparkContext.getTemplateDirectory());
			properties.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
			properties.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, SecureUberspector.class.getName());
			velocityEngine.init(properties);
			Template t = velocityEngine.getTemplate(fileName);
			stringWriter = new StringWriter();
			merge(templateData, stringWriter, t);
			return stringWriter.toString();
		} catch (Exception e) {
			throw new EfwServiceException("The template " + fileName + " could not be rendered: " + e.getMessage());
		}
	}

	@Override
	public String executeComponent(String content) {
		JSONObject formDataJson = JSONObject.fromObject(content);
		JSONObject jsonObject = new JSONObject();
		// templateFile wins: when both templateFile and templateString are given, the string is
		// ignored.
		if(formDataJson.has("templateFile")){
			jsonObject.put("templateContent",renderTemplateFile(formDataJson));
		}
		else {
			// A missing templateString is read as empty text, which renders to an empty string.
			StringReader stringReader = new StringReader(formDataJson.optString("templateString"));
			String templateName = formDataJson.optString("templateName");
			// Example: an absent or empty templateName gives the name HITemplate.
			templateName = "".equals(templateName) ? "HITemplate" : templateName;
			StringWriter stringWriter = executeTemplate(stringReader,
					templateName,
					formDataJson.getJSONObject("templateData"));
			jsonObject.put("templateContent",stringWriter.toString());
		}
		// Only the presence of emitString matters, not its value.
		if(formDataJson.has("emitString")){
			return jsonObject.getString("templateContent");
		}
		return jsonObject.toString();
	}

	public boolean isThreadSafeToCache() {
		return true;
	}
}
