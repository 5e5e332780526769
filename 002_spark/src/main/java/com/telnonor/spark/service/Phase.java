package com.telnonor.spark.service;

/**
 * This Interface is responsible to execute a Phase.
 */
public interface Phase {

    /**
     * This method represents each phase which can be triggered from the
     * controller.
     *
     * @return boolean True if the phase was performed successfully,false if the
     * phase has failed.
     */
    Boolean executePhase();
}
