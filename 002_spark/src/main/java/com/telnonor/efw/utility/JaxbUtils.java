/*
 * Static JAXB helpers that read an XML file into an object of a given class and write an object
 * back. Every JAXBException is logged and rethrown as an EfwServiceException.
 */
package com.telnonor.efw.utility;

import com.telnonor.efw.exceptions.EfwServiceException;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes JAXB-annotated classes from and to XML files.
 */
public class JaxbUtils {

    private static final Logger LOG = LoggerFactory.getLogger(JaxbUtils.class);

    private JaxbUtils() {
    }

    public static <T> T unMarshal(Class<T> type, File file) {
        try {
            // A new JAXBContext is built from the asked class on every call.
            JAXBContext context = JAXBContext.newInstance(type);
            // A root element bound to a different class makes type.cast throw a
            // ClassCastException, which the catch does not wrap.
            return type.cast(context.createUnmarshaller().unmarshal(file));
        } catch (JAXBException e) {
            LOG.error("Could not read {}", file, e);
            throw new EfwServiceException("Could not read " + file + ": " + e);
        }
    }

    /**
     * Writes the object to the file as formatted XML, replacing the file.
     */
    public static void marshal(Object object, File file) {
        try {
            // The context comes from the object's runtime class, so that class must carry the JAXB
            // annotations.
            JAXBContext context = JAXBContext.newInstance(object.getClass());
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(object, file);
        } catch (JAXBException e) {
            LOG.error("Could not write {}", file, e);
            throw new EfwServiceException("Could not write " + file + ": " + e);
        }
    }
}
