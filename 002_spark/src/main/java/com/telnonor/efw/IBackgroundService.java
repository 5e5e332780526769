/*
 * Lifecycle contract for background services: setUp and cleanUp answer booleans for readiness and
 * release, while start and stop answer nothing.
 */
package com.telnonor.efw;

/**
 * A service that runs in the background of the application. {@link BackgroundServiceStarter} calls
 * {@link #setUp()} then {@link #start()} once the Spring context is up, and {@link #stop()} then
 * {@link #cleanUp()} when it closes.
 */
public interface IBackgroundService {

    void start();

    void stop();

    /**
     * @return true when the service is ready to start
     */
    boolean setUp();

    /**
     * @return true when the service released what it held
     */
    boolean cleanUp();
}
