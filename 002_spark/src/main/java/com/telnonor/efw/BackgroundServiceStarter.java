/*
 * Listens to Spring context events. A refresh hands the class names to a new HIManagedThread,
 * which resolves, sets up and starts each service in turn. A close sets the closing flag and
 * drains the list of started services to stop them. The closing flag and the synchronized
 * startedServices list are the only state the two threads share. The names default to the
 * backgroundServices setting and can be replaced through setServiceNames before the refresh.
 */
package com.telnonor.efw;

import com.telnonor.efw.framework.FactoryMethodWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Starts the background services named in the setting {@code backgroundServices} once the Spring
 * context is up, and stops them when it closes.
 * <p>
 * The services are set up and started one after another, in the order of the setting, in one
 * {@link HIManagedThread}, so the start of the context does not wait for them. A service is the bean
 * of its class when the context has one, else an object made by reflection. At close they are
 * stopped and cleaned up in the reverse order; a failure is logged and the others are still stopped.
 * The stop runs on the close event of the context, before its beans are destroyed.
 */
@Component
public class BackgroundServiceStarter implements ApplicationListener<ApplicationContextEvent> {

    private static final Logger logger = LoggerFactory.getLogger(BackgroundServiceStarter.class);

    /**
     * Synchronized because the starter thread adds to it while the close handler copies and clears
     * it on another thread.
     */
    private final List<IBackgroundService> startedServices = Collections.synchronizedList(new ArrayList<>());
    /**
     * Written once at close and read by the starter thread before each service; volatile makes
     * that write visible there.
     */
    private volatile boolean closing;
    private List<String> serviceNames = ApplicationProperties.getInstance().getBackgroundServices();

    /**
     * @param serviceNames the class names of the services to start instead of those of the setting
     *                     (a bean property, e.g. of a context of its own)
     */
    public void setServiceNames(List<String> serviceNames) {
        this.serviceNames = serviceNames;
    }

    @Override
    public void onApplicationEvent(ApplicationContextEvent event) {
        // Other context events, such as start or stop, are ignored.
        if (event instanceof ContextRefreshedEvent) {
            start(event.getApplicationContext());
        } else if (event instanceof ContextClosedEvent) {
            stop();
        }
    }

    private void start(ApplicationContext context) {
        if (serviceNames.isEmpty()) {
            return;
        }
        HIManagedThread starterThread = new HIManagedThread(() -> startServices(context, serviceNames));
        starterThread.setName("Background services start");
        starterThread.start();
    }

    private void startServices(ApplicationContext context, List<String> serviceNames) {
        for (String className : serviceNames) {
            if (closing) {
                logger.info("The context is closing; {} and the services after it are not started", className);
                return;
            }
            try {
                IBackgroundService service = findService(context, className);
                // A false setUp skips only this service; it is never added, so it is not stopped
                // at close.
                if (!service.setUp()) {
                    logger.warn("The background service {} could not be set up and is not started", className);
                    continue;
                }
                // Added before start is called, so that a service whose start is still running, or
                // has thrown, is still stopped at close.
                startedServices.add(service);
                logger.info("Starting the background service {}", className);
                service.start();
            } catch (Exception exception) {
                logger.error("The background service {} could not be started", className, exception);
            }
        }
    }

    private static IBackgroundService findService(ApplicationContext context, String className)
            throws ClassNotFoundException {
        Class<?> serviceClass = Class.forName(className);
        // A bean of the class or a subclass is preferred; when there are several, the first name
        // returned is used.
        String[] beanNames = context.getBeanNamesForType(serviceClass);
        if (beanNames.length > 0) {
            return context.getBean(beanNames[0], IBackgroundService.class);
        }
        // Without a matching bean, FactoryMethodWrapper builds the instance from the class name,
        // outside the context.
        return FactoryMethodWrapper.getTypedInstance(className, IBackgroundService.class);
    }

    private void stop() {
        closing = true;
        List<IBackgroundService> services;
        // Copying and clearing in one locked step means a repeated close finds an empty list and
        // stops nothing a second time.
        synchronized (startedServices) {
            services = new ArrayList<>(startedServices);
            startedServices.clear();
        }
        // The last service started stops first, e.g. services started as A, B, C stop as C, B, A.
        Collections.reverse(services);
        for (IBackgroundService service : services) {
            String className = service.getClass().getName();
            try {
                logger.info("Stopping the background service {}", className);
                service.stop();
            } catch (Exception exception) {
                logger.error("The background service {} could not be stopped", className, exception);
            }
            // cleanUp runs even when stop threw, because each call has its own try.
            try {
                service.cleanUp();
            } catch (Exception exception) {
                logger.error("The background service {} could not be cleaned up", className, exception);
            }
        }
    }
}
