package com.callazo.salamander.common;

/**
 * One step of reading or writing a project (PDD) file, e.g. the readers and writers of its
 * sections: it runs with execute, and names itself and its failure for the caller's report.
 */
public interface Command
{
    /**
     * Runs the step.
     * @throws Exception when the step fails; getErrorMessage then describes the failure
     */
    void execute() throws Exception;

    /**
     * @return a short name of the step
     */
    String getName();

    /**
     * @return a title of the step for display
     */
    String getTitle();

    /**
     * @return the message of the last failure, or null/empty when none
     */
    String getErrorMessage();
}
