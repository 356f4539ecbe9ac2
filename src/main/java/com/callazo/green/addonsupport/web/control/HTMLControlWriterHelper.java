package com.callazo.green.addonsupport.web.control;

import com.callazo.green.addonsupport.web.WebContext;

import java.io.IOException;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is provided to {@link HTMLControlProvider} implementations in order to facilitate the generation
 * of the HTML output of the control.
 *
 */
public interface HTMLControlWriterHelper {
    /**
     * Writes an iframe HTML element with the given name and URL parameters.
     *
     * @param iframeName          the iframe name
     * @param iframeURL           the URL
     * @param iframeURLParameters parameters for the URL
     * @throws IOException if the frame cannot be written
     */
    void writeIFrame(@NotNull String iframeName, @NotNull String iframeURL,
                     @Nullable String... iframeURLParameters) throws IOException;

    /**
     * Writes a WebWidget with the given name.
     *
     * @param widgetName      the widget name
     * @param uniqueWidgetID  an id that is associated with the specific instance on the HTML. If a widget
     *                        is always or may be on the page at the same time, the ID provided must be unique
     * @param widgetAttributes  list of attributes to associate with the widget
     * @param widgetParameters  parameters for the widget
     * @throws IOException  if the widget cannot be written
     */
    void writeWidget(@NotNull String widgetName, @NotNull String uniqueWidgetID, @NotNull Map<String,String> widgetAttributes,
                     @Nullable String... widgetParameters) throws IOException;

    /**
     * Returns a description of the control to render.
     *
     * @return  the {@link ControlDescription}
     */
    @NotNull
    ControlDescription getControlDescription();

    /**
     * Return the WebContext instance associated with the user request
     *
     * @return        the WebContext instance
     */
    @NotNull
    WebContext getContext();
}
