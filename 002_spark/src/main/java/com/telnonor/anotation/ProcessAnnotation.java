/*
 * Dispatches a command name to a method: it scans the target's public methods for a SparkCommands
 * annotation with that value and invokes the first match with no arguments. Unchecked exceptions
 * thrown by the method pass through unchanged, checked ones are logged and rethrown as
 * EfwServiceException, and an unknown command is only logged at debug level.
 */
package com.telnonor.anotation;

import com.telnonor.efw.exceptions.EfwServiceException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the method of an object that is marked with {@link SparkCommands} for a command.
 */
public final class ProcessAnnotation {

    private static final Logger logger = LoggerFactory.getLogger(ProcessAnnotation.class);

    private ProcessAnnotation() {
    }

    /**
     * Invokes the public method of the target whose {@link SparkCommands} value equals the command.
     * Nothing runs when no method carries that command.
     *
     * @param target  the object whose method is invoked
     * @param command the command
     */
    public static void executeAMethod(Object target, String command) {
        // getMethods includes inherited public methods and returns them in no fixed order, so when
        // two methods carry the same command, which one runs is not fixed.
        for (Method method : target.getClass().getMethods()) {
            SparkCommands sparkCommands = method.getAnnotation(SparkCommands.class);
            if (sparkCommands != null && sparkCommands.value().equals(command)) {
                logger.debug("Running the command {} with {}", command, method.getName());
                invoke(target, method, command);
                return;
            }
        }
        logger.debug("No method runs the command {}", command);
    }

    private static void invoke(Object target, Method method, String command) {
        try {
            // No arguments are passed, so an annotated method with parameters fails here with
            // IllegalArgumentException, which is not caught.
            method.invoke(target);
        } catch (InvocationTargetException exception) {
            Throwable cause = exception.getCause();
            // Rethrowing the cause lets callers see the method's own unchecked exception instead
            // of the reflective wrapper.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            logger.error("The command {} failed", command, cause);
            throw new EfwServiceException("The command " + command + " failed: " + cause);
        } catch (IllegalAccessException exception) {
            throw new EfwServiceException("The command " + command + " could not be run: " + exception.getMessage());
        }
    }
}
