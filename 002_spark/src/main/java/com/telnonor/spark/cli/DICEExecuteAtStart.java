/*
 * Drives the Spark lifecycle through one component looked up by class name, sending it JSON
 * strings of the form {"command": ...}. start sends the master, worker and service start commands
 * in that order, pausing ten seconds after each of the first two so that each later step is asked
 * for only after the earlier one has had time to come up. stop sends the three stop commands back
 * to back with no pauses and then logs. setUp reports true and cleanUp reports false.
 */
package com.telnonor.spark.cli;

import com.telnonor.efw.IBackgroundService;
import com.telnonor.efw.framework.FactoryMethodWrapper;
import com.telnonor.efw.serviceframework.IComponent;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/*
Starts the Spark master, worker and service in the background and stops them again.
 */
@Component
public class DICEExecuteAtStart implements IBackgroundService {

    private static final Logger logger = LoggerFactory.getLogger(DICEExecuteAtStart.class);

    @Override
    public void start() {
        IComponent iComponent = FactoryMethodWrapper.getTypedInstance("com.telnonor.spark.SparkServiceComponent", IComponent.class);
        // The one JSONObject is reused; each put replaces the "command" key, so every call sends a
        // single-key object holding only the current command.
        JSONObject json = new JSONObject();
        json.put("command", "START_MASTER");
        iComponent.executeComponent(json.toString());
        try {
            // 10000 ms pause; if the thread is interrupted, the stack trace is printed and start
            // carries on with the next command.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        json.put("command", "START_WORKER");
        iComponent.executeComponent(json.toString());
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
         json.put("command", "START_SPARK");
        iComponent.executeComponent(json.toString());
    }

    @Override
    public void stop() {
        IComponent iComponent = FactoryMethodWrapper.getTypedInstance("com.telnonor.spark.SparkServiceComponent", IComponent.class);
        JSONObject json = new JSONObject();
        json.put("command", "STOP_MASTER");
        iComponent.executeComponent(json.toString());
         json.put("command", "STOP_WORKER");
        iComponent.executeComponent(json.toString());
         json.put("command", "STOP_SPARK");
        iComponent.executeComponent(json.toString());
        logger.info("Stop process triggered in DICEExecuteAtStart class");
    }

    @Override
    public boolean setUp() {
        return true;
    }

    @Override
    public boolean cleanUp() {
        return false;
    }
}
