package com.callazo.green.core.field;

/**
 * Interface that defines an object that can have statistics about its progress
 * reported.
 */
public interface IProgressReporting 
{   
    /**
     * Register a progress reporter.
     * @param reporter the progress reporter to register
     */
    void registerProgressReporter(ProgressReporter reporter);
    
    /**
     * Removes a reporter that was registered with registerProgressReporter.
     */
    void unregisterProgressReporter(ProgressReporter reporter);

}
