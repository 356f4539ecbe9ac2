/*
 * Builds web UI addresses for a place given by tree, location, action, category, instance and tab,
 * either as a full URL for a request or as a path alone, and maps a file to its public URL.
 */
package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;
import java.io.File;
import javax.servlet.http.HttpServletRequest;
import org.jetbrains.annotations.NotNull;

/**
 * A link to a location in the web UI.
 */
public interface ILink {
    String buildURL(@NotNull HttpServletRequest req, UITree tree, String location, String action, String category, String instance, String tab) throws LinkException;

    String buildURL(@NotNull HttpServletRequest req, UITree tree, Location location, String action, String category, String instance, String tab) throws LinkException;

    @NotNull
    String getPublicFileURL(@NotNull File file);

    String getPath(UITree tree, String location, String action, String category, String instance, String tab) throws LinkException;
}
