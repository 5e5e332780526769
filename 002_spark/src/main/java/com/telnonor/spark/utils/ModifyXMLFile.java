package com.telnonor.spark.utils;

import com.telnonor.admin.customauth.DataSourceEncrypt;
import com.telnonor.efw.exceptions.EfwServiceException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.json.JSONObject;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ModifyXMLFile {

    /**
     * Rewrites the file at path in place. Each direct child of the root whose node name matches a
     * key in jsonObject gets that value as its text; all other nodes stay unchanged. A file that
     * cannot be read, parsed or written throws EfwServiceException.
     */
    public static void updateXml(String path, JSONObject jsonObject) {
        try {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities while parsing
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(path);
            Node element = doc.getDocumentElement();
            NodeList list = element.getChildNodes();

            // Only the root's immediate children are matched, so nested elements with the same
            // name are never touched.
            for (int i = 0; i < list.getLength(); i++) {
                Node curr = list.item(i);
                String key = curr.getNodeName();

                if (jsonObject.has(key)) {
                    String value = jsonObject.getString(key);

                    // Only these two keys are encrypted before being stored; every other value is
                    // written as given.
                    if (key.equals("password") || key.equals("metaStorePassword")) {
                        value = DataSourceEncrypt.encrypt(value);
                    }
                    curr.setTextContent(value);
                }
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            // Writing to the same path replaces the file that was just parsed.
            StreamResult result = new StreamResult(new File(path));
            transformer.transform(source, result);
        } catch (ParserConfigurationException | TransformerException | IOException | SAXException e) {
            throw new EfwServiceException("The file " + path + " could not be updated: " + e.getMessage());
        }
    }
}
