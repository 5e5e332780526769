// Query template of the in-memory sync, in its plainest working form: for each table of the
// metadata, a Spark table over JDBC in a database named after the metadata's database, cached
// when the request asks so. Answers {"query": [...]}; the queries run on the in-memory endpoint.
import com.telnonor.admin.customauth.CipherUtils
import com.telnonor.resourcedb.processor.DBProcessor
import net.sf.json.JSONArray
import net.sf.json.JSONObject

def request = JSONObject.fromObject(requestJson)
def database = DBProcessor.checkAndReplaceSpecialChars(request.getString("databaseName"))
def quote = { String value -> "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'" }
def queries = new JSONArray()
queries.add("CREATE DATABASE IF NOT EXISTS " + database)
request.getJSONArray("tables").each { table ->
    def name = database + "." + DBProcessor.checkAndReplaceSpecialChars(table)
    queries.add("CREATE TABLE IF NOT EXISTS " + name + " USING org.apache.spark.sql.jdbc OPTIONS (url "
            + quote(request.getString("url")) + ", dbtable " + quote(table) + ", driver "
            + quote(request.getString("driverClassName")) + ", user " + quote(request.optString("userName"))
            + ", password " + quote(CipherUtils.decrypt(request.optString("password"))) + ")")
    if ("true" == request.getJSONObject("formData").optString("cache")) {
        queries.add("CACHE TABLE " + name)
    }
}
def result = new JSONObject()
result.put("query", queries)
return result
