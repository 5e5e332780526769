/*
 * Turns a Velocity template into SQL text and runs each statement on the shared Spark context.
 * Subclasses such as the MongoDB loader fill the template data and call processSync. The injected
 * SparkWrapper must be present, and its context must not be stopped.
 */
package com.telnonor.spark;

import com.telnonor.datasource.nosql.NoSQLLoader;
import com.telnonor.efw.utility.HISparkContext;
import com.telnonor.spark.exception.InMemoryServicesException;
import com.telnonor.spark.exception.MissingParameterException;

import net.sf.json.JSONObject;

import org.apache.spark.sql.SQLContext;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class NoSQLHelper extends NoSQLLoader {

    @Autowired
    protected SparkWrapper sparkWrapper;

    public boolean processSync(JSONObject jsonObject) {
        // The request is rejected before any rendering when there is no wrapper or its context has
        // been stopped.
        if (sparkWrapper == null || sparkWrapper.getSparkContext().isStopped()) {
            throw new InMemoryServicesException("The in-memory service is not started");
        }


        JSONObject emitJsonObject = new JSONObject();

        if (!jsonObject.has("templateFile")) {
            throw new MissingParameterException("The templateFile " + " is missing in the JsonObject");
        }

        emitJsonObject.put("emitString", Boolean.TRUE);
        emitJsonObject.put("templateFile", jsonObject.getString("templateFile"));
        // The caller's whole object, templateFile included, is passed as the data the template
        // reads.
        emitJsonObject.put("templateData", jsonObject);

        VelocityComponent velocityComponent = new VelocityComponent();
        String transformedXml = velocityComponent.executeComponent(emitJsonObject.toString());

        // The configured split character is used as a regular expression by String.split.
        String[] queries = transformedXml.split(HISparkContext.getSplitCharacter());

        // Statements run in order, each on a new SQLContext. show() only prints rows, so no result
        // is returned, and an exception from one statement skips the statements after it.
        for (String query : queries) {
            SQLContext sqlContext = new SQLContext(sparkWrapper.getSparkContext());
            sqlContext.sql(query).show();

        }

        return true;
    }
}
