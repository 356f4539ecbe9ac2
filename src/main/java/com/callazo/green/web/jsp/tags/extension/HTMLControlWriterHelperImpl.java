/*
 * Binds one control description, web context, output writer and resource bundler together, so an
 * extension can render its control with a single call. writeIFrame gets a fresh
 * IFrameHTMLControlWriter from the injected factory on each call, while writeWidget constructs a
 * WidgetHtmlWriter directly. Both first turn the requested resource keys into a JSON map of
 * translations through ResourceBundler. They then hand everything to their writer, which writes to
 * the shared output.
 */
package com.callazo.green.web.jsp.tags.extension;

import com.callazo.green.addonsupport.web.WebContext;
import com.callazo.green.addonsupport.web.control.ControlDescription;
import com.callazo.green.addonsupport.web.control.HTMLControlWriterHelper;
import com.callazo.green.web.jsp.tags.extension.widgets.WidgetHtmlWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HTMLControlWriterHelperImpl implements HTMLControlWriterHelper {
    @NotNull
    private final String contextPath;
    @NotNull
    private final Writer outputWriter;
    @NotNull
    private final ControlDescription controlDescription;
    @NotNull
    private final WebContext context;
    @NotNull
    private final ResourceBundler resourceBundler;
    @NotNull
    private final IFrameHTMLControlWriterFactory iFrameHTMLControlWriterFactory;

    public HTMLControlWriterHelperImpl(@NotNull String contextPath, @NotNull Writer outputWriter, @NotNull ControlDescription controlDescription, @NotNull WebContext context, @NotNull ResourceBundler resourceBundler, @NotNull IFrameHTMLControlWriterFactory iFrameHTMLControlWriterFactory) {
        this.contextPath = contextPath;
        this.outputWriter = outputWriter;
        this.controlDescription = controlDescription;
        this.resourceBundler = resourceBundler;
        this.context = context;
        this.iFrameHTMLControlWriterFactory = iFrameHTMLControlWriterFactory;
    }

    @NotNull
    public ControlDescription getControlDescription() {
        return controlDescription;
    }

    @NotNull
    public WebContext getContext() {
        return context;
    }

    public void writeIFrame(@NotNull String onLoadFunction, @NotNull String srcUrl, @Nullable String... resourceKeys) throws IOException {
        // The factory is a constructor argument, so a different writer can be supplied. Each call
        // gets a new writer bound to the same context path and output.
        IFrameHTMLControlWriter controlWriter = iFrameHTMLControlWriterFactory.create(contextPath, outputWriter);
        // With no keys the bundler returns null, and that null is passed on unchanged, so the
        // iframe script assigns null to its resources variable.
        String translationsAsJson = resourceBundler.extractResources(resourceKeys);
        controlWriter.writeIFrame(controlDescription, onLoadFunction , srcUrl, context, resourceBundler.getLocale(), translationsAsJson);
    }

    public void writeWidget(@NotNull String name, @NotNull String innerHtml, @NotNull Map<String, String> attributes, @Nullable String... resourceKeys) throws IOException {
        WidgetHtmlWriter controlWriter = new WidgetHtmlWriter(contextPath, outputWriter);
        String translationsAsJson = resourceBundler.extractResources(resourceKeys);
        // Unlike the iframe path, a null translation map is replaced here by an empty JSON object
        // before the widget is written.
        if (translationsAsJson == null) {
            translationsAsJson = "{}";
        }
        controlWriter.writeWidget(name, innerHtml, attributes, controlDescription, translationsAsJson);
    }

}
