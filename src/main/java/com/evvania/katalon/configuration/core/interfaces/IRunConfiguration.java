package com.evvania.katalon.configuration.core.interfaces;

import com.evvania.katalon.entity.file.IFileEntity;

import java.util.Map;

/**
 * What a run is made with: handed to the test engine in the execution settings of the run.
 */
public interface IRunConfiguration {

    /**
     * The name of the configuration, e.g. the browser it drives.
     */
    String getName();

    String getProjectDir();

    /**
     * The general execution properties that the test engine reads.
     */
    Map<String, Object> getProperties();

    /**
     * The execution profile whose variables the run uses; null when it names none.
     */
    IFileEntity getExecutionProfile();
}
