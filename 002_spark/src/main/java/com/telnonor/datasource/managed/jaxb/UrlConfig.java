/*
 * JAXB binding of the urlConfig element, whose only field, password, is bound by field access and
 * has both a getter and a setter.
 */
package com.telnonor.datasource.managed.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The endpoint settings of the file middleware; the password is stored encrypted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UrlConfig {

    private String password;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
