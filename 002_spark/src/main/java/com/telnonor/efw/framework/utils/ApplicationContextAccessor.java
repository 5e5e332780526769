/*
 * Spring calls setApplicationContext when it creates this component, which stores the context in a
 * static field. The static getBean methods then serve beans to code outside Spring.
 */
package com.telnonor.efw.framework.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Holds the Spring context so that objects not made by Spring can ask it for beans.
 */
@Component
public class ApplicationContextAccessor implements ApplicationContextAware {

    /**
     * Volatile so that a context set on Spring's start-up thread is seen by the threads that later
     * call getBean.
     */
    private static volatile ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    public static Object getBean(String name) {
        return context().getBean(name);
    }

    private static ApplicationContext context() {
        // Read once into a local so that the null check and the use see the same value.
        ApplicationContext context = applicationContext;
        if (context == null) {
            throw new IllegalStateException("The Spring application context is not started");
        }
        return context;
    }
}
