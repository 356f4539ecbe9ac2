package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.web.IncludeContext;
import com.callazo.green.addonsupport.web.Page;
import com.callazo.green.addonsupport.web.URLBase;
import com.callazo.green.addonsupport.web.util.PolledChangeWatcher;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A Graph represents a single graph that a user has created and is associated
 * in some way with a specific Location in the system.
 *
 *
 */
public interface Graph {
    /**
     * Returns the display name of this graph.
     * <p>
     * Note that this name is <b>not necessarily unique</b> and is provided primarily
     * for presentation purposes. For a unique name, use {@link #getReferenceName()}
     *
     * @return  the display name of this graph
     */
    @NotNull
    String getDisplayName();

    /**
     * Returns the reference name of this graph.
     *
     * @return  the reference name for this graph
     */
    @NotNull
    String getReferenceName();

    /**
     * Returns the lookup string for this graph.
     * <p>
     * The actual string is only useful when resolving this graph using
     * {@link GraphManager#resolve(com.callazo.green.addonsupport.web.UserContext, com.callazo.green.directaccess.LocationReference, String)}.
     *
     * @return  the lookup string for this graph
     */
    @NotNull
    String getLookupString();

    /**
     * Returns the alternate location path if specified, otherwise <code>null</code>.
     *
     * @return  the alternate location path or <code>null</code>
     */
    @Nullable
    String getAlternateLocationPath();

    /**
     * Returns the URL for the graph.
     *
     * @param context the IncludeContext instance of the request
     * @return        the URL for the graph
     */
    @NotNull
    URLBase getContentURL(IncludeContext context);

    /**
     * Returns the {@link com.callazo.green.addonsupport.web.graph.TrendCategory category} in which this graph is contained.
     *
     * @return  the Category of this graph.
     */
    TrendCategory getTrendCategory();

    /**
     * Returns the {@link Page} instances which pertain to this graph.
     *
     * @return  a list of all pages associated with the graph.
     */
    @NotNull
    List<Page> getPages();

    /**
     * Polled to learn whether this graph's definition changed; implementations with fixed data may
     * return UnchangingWatcher.INSTANCE.
     */
    @NotNull
    PolledChangeWatcher getWatcher();
}
