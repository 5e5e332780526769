/*
 * Holds a SparkSession with its SparkContext and SQLContext, and swaps the thread's context class
 * loader so JDBC drivers can load from plugins. startSparkNew builds or reuses a Hive-enabled
 * session against the standalone master on this host. Executor, core, warehouse and metastore
 * settings come from HISparkContext, and the driver jar path from ApplicationProperties. The
 * context getters return null until startSparkNew or the setters have run.
 */
package com.telnonor.spark;

import com.telnonor.adhoc.metadata.jaxb.ConnectionDetails;
import com.telnonor.adhoc.metadata.jaxb.DriverClass;
import com.telnonor.efw.AppStatistics;
import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.exceptions.EfwdServiceException;
import com.telnonor.efw.framework.ParentLastClassLoader;
import com.telnonor.efw.framework.PluginFinder;
import com.telnonor.efw.utility.HISparkContext;

import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.SparkSession;
import org.springframework.stereotype.Component;

@Component
public class SparkWrapper {
	private SparkSession sparkSession;
	private SparkContext sparkContext;
	private SQLContext sqlContext;

	public Dataset<Row> getSampleDataSet() {
		return null;
	}

	public SparkSession getSparkSession() {
		return sparkSession;
	}

	public void setSparkSession(SparkSession sparkSession) {
		this.sparkSession = sparkSession;
	}

	public SparkContext getSparkContext() {
		return sparkContext;
	}

	public void setSparkContext(SparkContext sparkContext) {
		this.sparkContext = sparkContext;
	}

	public void startSparkNew() {

		// getOrCreate returns an already active session in this JVM if there is one, and static
		// settings such as the master are not changed on it. The master port here comes from
		// AppStatistics, while the launchers build their URL from HISparkContext.getMasterPort.
		sparkSession = SparkSession
				.builder()
				.master("spark://" + SparkUtility.getIpAddress() + ":"
						+ AppStatistics.getPORT_MASTER())
				.appName(HISparkContext.getAppName())
				.enableHiveSupport()
				.config("spark.executor.instances",
						HISparkContext.getExecutorInstances())
				.config("spark.executor.cores",
						HISparkContext.getExecutorCores())
				.config("spark.cores.max", HISparkContext.getMaxCore())
				.config("spark.sql.warehouse.dir",
						HISparkContext.getWareHousePath())
				.config("javax.jdo.option.ConnectionURL",
						HISparkContext.getMetaStoreJdbcUrl())
				.config("javax.jdo.option.ConnectionUserName",
						HISparkContext.getMetaStoreUserName())
				.config("javax.jdo.option.ConnectionPassword",
						HISparkContext.getMetaStorePassword())
				.config("javax.jdo.option.ConnectionDriverName",
						HISparkContext.getMetaStoreDriver())
				.config("hive.exec.dynamic.partition", "true")
				.config("hive.metastore.schema.verification", "false")
				.config("datanucleus.schema.autoCreateTables", "true")
				.config("datanucleus.fixedDatastore", "false")
				.config("hive.exec.dynamic.partition.mode", "nonstrict")
				.config("spark.executor.extraClassPath", ApplicationProperties.getInstance().getDriverPath()+"/*.jar")
				.config("spark.yarn.dist.jars", ApplicationProperties.getInstance().getDriverPath()+"/*.jar")
				.getOrCreate();

		// Both contexts are taken from the session just built, so getSparkContext and getSql
		// always refer to that same session.
		sparkContext = sparkSession.sparkContext();
		sqlContext = sparkSession.sqlContext();
	}

	public SQLContext getSql() {
		return sqlContext;
	}

	public void setSql(SQLContext sql) {
		this.sqlContext = sql;
	}

	/**
	 * Loader that was in effect before the most recent loadDriver call. It is one field per
	 * instance, so each loadDriver should be followed by resetDriver before the next loadDriver.
	 */
	private ClassLoader originalClassLoader = null;

	public void loadDriver(String className) {
		// Saved before switching so that resetDriver can restore it.
		originalClassLoader = Thread.currentThread().getContextClassLoader();

		try {
			PluginFinder pluginFinder = new PluginFinder();
			ParentLastClassLoader pluginClassLoader = pluginFinder
					.getPluginClassLoader(className);
			// This exception is caught by the handler below and wrapped again, so callers only
			// ever see EfwdServiceException from this method.
			if (pluginClassLoader == null) {
				throw new EfwdServiceException(
						"Failed to find the driver class definition in plugins");
			}
			Thread.currentThread().setContextClassLoader(pluginClassLoader);
		} catch (Exception ex) {
			throw new EfwdServiceException(ex);
		}
	}

	public void resetDriver() {
		try {
			// Null means loadDriver has never run, so the current loader is left untouched.
			if (originalClassLoader != null) {
				Thread.currentThread().setContextClassLoader(
						originalClassLoader);
			}

		} catch (Exception ex) {
			throw new EfwdServiceException(ex);
		}
	}
	/**
	 * Overwrites whatever driver class the connection held with the Drill JDBC driver, changing
	 * the passed object in place.
	 */
	public void updateDrillDriver(ConnectionDetails connectionDetails){
		DriverClass driverClass=new DriverClass();
		driverClass.setDriverClass("org.apache.drill.jdbc.Driver");
		connectionDetails.setDriverClass(driverClass);
	}
}
