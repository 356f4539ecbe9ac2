package com.callazo.salamander.renderer.services;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.salamander.renderer.RendererResult;

import java.io.File;

/**
 * A simple bean that contains the information returned by the renderer upon callback.
 *
 */

public class ServiceResult implements RendererResult {
    /**
     * Only the two- and three-argument constructors set the success flag; with the type-only
     * constructor it stays false until setWasSuccessful is called.
     */
    private boolean wasSuccessful;
    /**
     * Starts as an empty string, so the message is non-null unless a caller passes null.
     */
    private String userDisplayableMessage = "";
    private Exception exception;
    private File actualDestinationFile;
    private boolean isModified;
    private boolean isDefaultVersion;
    private boolean isBundled;
    private long requestId;
    private Service.Type type;
    private LanguageInfo languageInfo;

    public ServiceResult(Service.Type type) {
        this.type = type;
    }

    /**
     * Failure constructor: wasSuccessful is false and the message and exception describe the
     * problem.
     */
    public ServiceResult(Service.Type type, String userDisplayableMessage, Exception exception) {
        wasSuccessful = false;
        this.userDisplayableMessage = userDisplayableMessage;
        this.exception = exception;
        this.type = type;
    }

    /**
     * Success constructor: records where the output was written.
     */
    public ServiceResult(Service.Type type, File actualDestinationFile) {
        wasSuccessful = true;
        this.actualDestinationFile = actualDestinationFile;
        this.type = type;
    }

    /**
     * Was the report rendering process successful
     *
     * @return true if everything worked.
     */
    @Override
    public boolean wasSuccessful() {
        return wasSuccessful;
    }

    public void setWasSuccessful(boolean wasSuccessful) {
        this.wasSuccessful = wasSuccessful;
    }

    /**
     * Get a user displayable result dependent on whether or not the request was successful
     *
     * @param languageInfo Language the message should be returned in
     * @return The success or failure message
     */
    @Override
    public String getUserDisplayableMessage(LanguageInfo languageInfo) {
        // The language argument is ignored; the stored message is returned as it is.
        return userDisplayableMessage;
    }

    public void setUserDisplayableMessage(String userDisplayableMessage) {
        this.userDisplayableMessage = userDisplayableMessage;
    }

    /**
     * Return the exception that occurred or null.
     *
     * @return the exception caught during the rendering process
     */
    @Override
    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public File getActualDestinationFile() {
        return actualDestinationFile;
    }

    public void setActualDestinationFile(File destinationFile) {
        this.actualDestinationFile = destinationFile;
    }

    /**
     * These three flags and requestId have no setters, so they always report false and 0.
     */
    @Override
    public boolean wasDestinationFileModified() {
        return isModified;
    }

    @Override
    public boolean isDestinationFileDefaultVersion() {
        return isDefaultVersion;
    }

    @Override
    public boolean isDestinationFileBundled() {
        return isBundled;
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public Service.Type getType() {
        return type;
    }
}
