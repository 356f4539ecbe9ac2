package com.callazo.green.addonsupport.web;

import com.callazo.green.addonsupport.access.Location;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <p>Represents a link to another part of the system.
 * <p>Links can be used anywhere were an HTML {@code href} attribute is otherwise used. The URL for a link is
 * built by the platform for the request in which it is used.</p>
 *
 */
public final class Link {
    /**
     * Shared by every Link. The bean is resolved on the first URL request, not when the class
     * loads, so Links can be created and inspected without the platform.
     */
    private static final BeanReference<ILink> IMPL = new BeanReference<>(ILink.class);
    @NotNull private final UITree tree;
    @NotNull private final String location;
    @Nullable private final String action;
    @Nullable private final String category;
    @Nullable private final String instance;
    @Nullable private final String tab;

    /**
     * Only the createLink factories call this. All fields are final, so a Link never changes after
     * it is built.
     */
    private Link(@NotNull UITree tree, @NotNull String location, @Nullable String action, @Nullable String category, @Nullable String instance, @Nullable String tab) {
        this.tree = tree;
        this.location = location;
        this.action = action;
        this.category = category;
        this.instance = instance;
        this.tab = tab;
    }

    /**
     * Get the UI tree target to be used.
     *
     * @return the UI tree target
     */
    @SuppressWarnings("unused")
    @NotNull
    public UITree getTree() {
        // Returns the tree given at creation; it is never null.
        return tree;
    }

    /**
     * Get the path to the location within the target tree to be navigated to.
     *
     * @return the path to the location to be navigated to
     * @see com.callazo.green.addonsupport.access.Node#getRelativeReferencePath(Node)
     */
    @NotNull
    public String getLocation() {
        return location;
    }

    /**
     * Get the action to be performed when navigating to location.
     *
     * @return the action, or <code>null</code> if no action is to be performed
     */
    @Nullable
    public String getAction() {
        return action;
    }

    /**
     * If the {@link UITree target tree} has categories, the category is used to select which category is to be
     * displayed (selected) for this operation.
     *
     * @return the category for this link, or <code>null</code> if no category selection is require or if the category
     * target tree does not support categories
     */
    @Nullable
    public String getCategory() {
        return category;
    }

    /**
     * If the {@link UITree target tree} allows multiple instances of the tree, this value is used to select the
     * desired instance of the tree is to be displayed to this link.
     *
     * @return the string, or <code>null</code> if the instance is to be determined by the system, or the selected
     * target tree does not support instances
     */
    @Nullable
    public String getInstance() {
        return instance;
    }

    /**
     * Some UI targets allow multi-tab deployments where a specific tab can be selected. If a tab id is specified and
     * that target & location support alternative tabs, then the specified tab will be navigated to instead of the
     * default tab.
     *
     * @return tab id, or <code>null</code> if the default tab (or single tab support) for the target location is to be
     * used
     */
    @Nullable
    public String getTab() {
        return tab;
    }

    /**
     * Get the specific URL associated with this link for the supplied request.
     *
     * @param req the request for which the URL to this target is needed
     * @return the URL associated with this link, as seen from the specified request
     * @throws LinkException if the requested fields cannot be matched to existing user interface elements
     */
    @NotNull
    public String getURL(@NotNull HttpServletRequest req) throws LinkException {
        // The URL is rebuilt on every call from the supplied request and is not cached. The same
        // Link can therefore give different URLs for different requests.
        return IMPL.get().buildURL(req, tree, location, action, category, instance, tab);
    }

    /**
     * Create a new Link object capable of navigating to the desired screen.
     * <p>
     * In most cases, prefer {@link #createLink(UITree, String)} instead of this method, which does not have the
     * {@code category}, {@code instance}, and {@code tab} parameters.
     *
     * @param tree     the UITree target in which the desired node resides
     * @param location the location, specified relative to the tree root
     * @param action   an action to execute, may be {@code null} if no specific action is to be taken
     * @param category the category to display, may be {@code null} if no category is to be selected
     * @param instance an opaque string used to select among multiple instances of the same tree, may be {@code null}
     *                 if any instance may be used
     * @param tab      the tab to select within the target, may be {@code null} for the default tab
     * @return the link object representing the requested node
     */
    @NotNull
    public static Link createLink(@NotNull UITree tree, @NotNull String location, @Nullable String action, @Nullable String category, @Nullable String instance, @Nullable String tab) {
        // The values are stored exactly as given. Nothing is checked here; a bad combination only
        // shows up as a LinkException from getURL.
        return new Link(tree, location, action, category, instance, tab);
    }

    /**
     * Create a new Link object capable of navigating to the desired screen.
     * <p>
     * In most cases, prefer {@link #createLink(UITree, Location)} instead of this method, which does not have the
     * {@code category}, {@code instance}, and {@code tab} parameters.
     *
     * @param tree     the UITree target in which the desired node resides
     * @param location the location to link to
     * @param action   an action to execute, may be {@code null} if no specific action is to be taken
     * @param category the category to display, may be {@code null} if no category is to be selected
     * @param instance an opaque string used to select among multiple instances of the same tree, may be {@code null}
     *                 if any instance may be used
     * @param tab      the tab to select within the target, may be {@code null} for the default tab
     * @return the link object representing the requested node
     */
    @NotNull
    public static Link createLink(@NotNull UITree tree, @NotNull Location location, @Nullable String action, @Nullable String category, @Nullable String instance, @Nullable String tab) {
        // The Location becomes a path string once, here, with null as the base node. Later changes
        // to the node are not reflected in this Link.
        return new Link(tree, location.toNode().getRelativeReferencePath(null), action, category, instance, tab);
    }

    /**
     * Create a new Link object capable of navigating to the desired screen.
     *
     * @param tree     the UITree target in which the desired node resides
     * @param location the location, specified relative to the tree root
     * @return the link object representing the requested node
     */
    @SuppressWarnings("unused")
    @NotNull
    public static Link createLink(@NotNull UITree tree, @NotNull String location) {
        // All optional parts are null: no action, category, instance or tab. This is the same as
        // the six-argument form with four nulls.
        return new Link(tree, location, null, null, null, null);
    }

    /**
     * Create a new Link object capable of navigating to the desired screen.
     *
     * @param tree     the UITree target in which the desired node resides
     * @param location the location to link to
     * @return the link object representing the requested node
     */
    @SuppressWarnings("unused")
    @NotNull
    public static Link createLink(@NotNull UITree tree, @NotNull Location location) {
        // The path is built the same way as in the six-argument Location overload.
        return new Link(tree, location.toNode().getRelativeReferencePath(null), null, null, null, null);
    }

    /**
     * Convenience method to create a Link and immediately get its value. Static links can be used in any place that
     * would normally allow an HTML href attribute to be placed.
     *
     * @param req      the request for which the URL to this target is needed
     * @param tree     the UI tree to which to link
     * @param location the tree location to link
     * @param action   the action, usually a right mouse menu action, to perform on this linked node
     * @param category the category tree on which to focus
     * @param instance the opaque instance for this link
     * @param tab      the tab number for a multi-tab link target
     * @return the URL of the node and operation specified by this link
     * @throws LinkException if the requested fields cannot be matched to existing user interface elements
     */
    @NotNull
    public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree tree, @NotNull String location, @NotNull String action, @NotNull String category, @NotNull String instance, @NotNull String tab) throws LinkException {
        // Gives the same result as createLink(...).getURL(req) but never creates a Link object.
        return IMPL.get().buildURL(req, tree, location, action, category, instance, tab);
    }

    /**
     * Convenience method to create a Link and immediately get its value. Static links can be used in any place that
     * would normally allow an HTML href attribute to be placed.
     *
     * @param req      the request for which the URL to this target is needed
     * @param tree     the UI tree to which to link
     * @param location the tree location to link
     * @param action   the action, usually a right mouse menu action, to perform on this linked node
     * @param category the category tree on which to focus
     * @param instance the opaque instance for this link
     * @param tab      the tab number for a multi-tab link target
     * @return the URL of the node and operation specified by this link
     * @throws LinkException if the requested fields cannot be matched to existing user interface elements
     */
    @NotNull
    public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree tree, @NotNull Location location, @NotNull String action, @NotNull String category, @NotNull String instance, @NotNull String tab) throws LinkException {
        // Unlike createLink with a Location, this passes the Location straight to the
        // implementation. It is not turned into a path string first.
        return IMPL.get().buildURL(req, tree, location, action, category, instance, tab);
    }

    /**
     * Convenience method to create a Link and immediately get its value. Static links can be used in any place that
     * would normally allow an HTML href attribute to be placed.
     *
     * @param req      the request for which the URL to this target is needed
     * @param tree     the UI tree to which to link
     * @param location the tree location to link
     * @return the URL of the node and operation specified by this link
     * @throws LinkException if the requested fields cannot be matched to existing user interface elements
     */
    @SuppressWarnings("unused")
    @NotNull
    public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree tree, @NotNull String location) throws LinkException {
        // Same as createLink(tree, location).getURL(req): all optional parts are null.
        return IMPL.get().buildURL(req, tree, location, null, null, null, null);
    }

    /**
     * Convenience method to create a Link and immediately get its value. Static links can be used in any place that
     * would normally allow an HTML href attribute to be placed.
     *
     * @param req      the request for which the URL to this target is needed
     * @param tree     the UI tree to which to link
     * @param location the tree location to link
     * @return the URL of the node and operation specified by this link
     * @throws LinkException if the requested fields cannot be matched to existing user interface elements
     */
    @SuppressWarnings("unused")
    @NotNull
    public static String getURL(@NotNull HttpServletRequest req, @NotNull UITree tree, @NotNull Location location) throws LinkException {
        // The Location goes to the implementation unconverted, with all optional parts null.
        return IMPL.get().buildURL(req, tree, location, null, null, null, null);
    }

    /**
     * Generate a URL for a file in an add-ons public directory.
     *
     * @param file file in the public directory of an add-on
     * @return the URI String
     */
    @SuppressWarnings("unused")
    @NotNull
    public static String getPublicFileURL(@NotNull File file)
    {
        // Unlike the other URL methods, this one takes no request, so the result depends only on
        // the file.
        return IMPL.get().getPublicFileURL(file);
    }
}
