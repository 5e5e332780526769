/*
 * Registers a Spring component that receives the application context through the
 * ApplicationContextAware callback. The callback's empty body keeps no reference to the context.
 */
package com.telnonor.spark.listener;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SparkServices implements ApplicationContextAware {

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    }
}
