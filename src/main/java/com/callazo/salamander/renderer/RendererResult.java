package com.callazo.salamander.renderer;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.salamander.renderer.services.Service;

import java.io.File;

/**
 * This is used to report the status of a rendering request. The id of the request is
 * returned by {@link #getRequestId()}.
 **/
public interface RendererResult {
    /**
     * Get the original request id associated with the rendering request.
     **/
    long getRequestId();

    /**
     * Get the service type requested from the renderer.
     * @return type of service to which the request was directed.
     **/
    Service.Type getType();

    /**
     * Was the rendering request executed successfully.
     * @return true if there were no errors associated with the request
     */
    boolean wasSuccessful();

    /**
     * Get a short summary of this result suitable for displaying to the user
     * @return a localized summary message for this result
     */
    String getUserDisplayableMessage(LanguageInfo language);

    /**
     * Get the exception associated with the error or null if there was no error
     * @return an exception or null
     */
    Exception getException();

    /**
     * Gets the actual destination file that was rendered for the destination file name
     * contained in the request. Note that the service may create multiple files by
     * the end of the request.
     *
     * @return the actual file that was rendered by the service.
     * @see #wasDestinationFileModified()
     * @see #isDestinationFileDefaultVersion()
     * @see #isDestinationFileBundled()
     **/
    File getActualDestinationFile();

    /**
     * Was the destination file that was rendered changed from the one requested.
     *
     * @return true if the file name of the destination file was different from what was
     *         in the original rendering request.
     **/
    boolean wasDestinationFileModified();

    /**
     * Was the {@link #getActualDestinationFile} actually one of the "default" outputs of
     * the renderer rather than the requested version.
     *
     * @return true if the request result is a "default" creation by the renderer, and is
     *         not the requested version.
     **/
    boolean isDestinationFileDefaultVersion();

    /**
     * Was the destination file bundled by the renderer
     *
     * @return true if the request result was bundled by the renderer
     **/
    boolean isDestinationFileBundled();
}
