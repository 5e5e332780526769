/*
 * JAXB binding of one storageLocation element; its path child is bound by field access and only
 * read through the getter.
 */
package com.telnonor.datasource.managed.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One storage location; path is relative to the system directory, e.g. "files".
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class StorageLocation {

    private String path;

    public String getPath() {
        return path;
    }
}
