/*
 * Builds the paths of the admin settings files from the systemDirectory setting. It also reads
 * flat XML settings files into an ordered name-to-text map, which getXmlAsJson copies into a
 * JSONObject and HISparkContext queries by name.
 */
package com.telnonor.efw.utility;

import com.telnonor.efw.ApplicationProperties;
import com.telnonor.efw.exceptions.EfwServiceException;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.json.JSONObject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Paths of the settings files in the system directory, and the reading of the flat settings files
 * (a root element with one element per setting directly under it).
 */
public class JsonUtils {

    private static final String ADMIN_FOLDER = "/admin/";

    /**
     * The in-memory service settings: systemDirectory/admin/noSql.xml.
     */
    public static String noSqlConfigPath() {
        // With a system directory of /opt/app, the path is /opt/app/admin/noSql.xml; the directory
        // setting is read again on every call.
        return systemDirectory() + ADMIN_FOLDER + "noSql.xml";
    }

    /**
     * The file middleware settings: systemDirectory/admin/drillConfig.xml.
     */
    public static String getDrillConfigPath() {
        return systemDirectory() + ADMIN_FOLDER + "drillConfig.xml";
    }

    /**
     * The JDBC connections: systemDirectory/admin/connections.json.
     */
    public static String getConnectionsPath() {
        return systemDirectory() + ADMIN_FOLDER + "connections.json";
    }

    /**
     * The extension of metadata files, without the dot.
     */
    public static String getMetadataExtension() {
        return "metadata";
    }

    /**
     * The driver-class prefix of the product's own file middleware.
     */
    public static String getHiMiddleWareName() {
        return "com.telnonor.middleware";
    }

    /**
     * The child elements of the root of the XML file at path, as element name to text.
     */
    public static JSONObject getXmlAsJson(String path) {
        JSONObject jsonObject = new JSONObject();
        // The map's insertion order carries over, so the JSON keys follow document order.
        for (Map.Entry<String, String> entry : readRootChildren(path).entrySet()) {
            jsonObject.put(entry.getKey(), entry.getValue());
        }
        return jsonObject;
    }

    /**
     * Parses the file with the JDK DOM parser and answers the text of each element directly under
     * the root, in document order.
     */
    static Map<String, String> readRootChildren(String path) {
        Map<String, String> values = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            Document document = factory.newDocumentBuilder().parse(new File(path));
            NodeList children = document.getDocumentElement().getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                // Only element children of the root count; text, whitespace and comment nodes
                // between them are skipped.
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    // getTextContent joins the text of nested elements too. A repeated element
                    // name keeps its first position but takes the last value; for <root><a> 1
                    // </a><b/></root> the map is {a=1, b=}.
                    values.put(child.getNodeName(), child.getTextContent().trim());
                }
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Missing files, unreadable files and malformed XML all end here, and only the cause's
            // message is kept in the new exception.
            throw new EfwServiceException("Could not read the settings file " + path + ": " + e.getMessage());
        }
        return values;
    }

    private static String systemDirectory() {
        return ApplicationProperties.getInstance().getSystemDirectory();
    }
}
