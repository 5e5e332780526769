/*
 * Loads a class by name, calls its no-argument constructor and casts the object to the asked type,
 * turning every failure into a logged EfwServiceException.
 */
package com.telnonor.efw.framework;

import com.telnonor.efw.exceptions.EfwServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes objects of classes named at run time.
 */
public final class FactoryMethodWrapper {

    private static final Logger logger = LoggerFactory.getLogger(FactoryMethodWrapper.class);

    private FactoryMethodWrapper() {
    }

    /**
     * Makes an object of the named class with its no-argument constructor.
     *
     * @param className the fully qualified name of the class
     * @param type      the type the object is answered as
     * @param <T>       that type
     * @return the new object
     * @throws EfwServiceException when the class is missing, cannot be made or is not of the type
     */
    public static <T> T getTypedInstance(String className, Class<T> type) {
        try {
            // Class.forName(String) looks in the class loader that loaded FactoryMethodWrapper and
            // runs the class's static initialisers, so a failing initialiser shows up as a
            // LinkageError below.
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.getDeclaredConstructor().newInstance();
            return type.cast(instance);
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            logger.error("Could not make an instance of {}", className, exception);
            throw new EfwServiceException("Could not make an instance of " + className + " as "
                    + type.getName() + ": " + exception);
        }
    }
}
