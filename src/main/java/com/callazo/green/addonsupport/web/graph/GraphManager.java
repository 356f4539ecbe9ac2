package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.web.UserContext;
import com.callazo.green.directaccess.LocationReference;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * GraphManager instances manage access to most quantities related to graphs.
 *
 *
 */
public interface GraphManager {
    /**
     * Returns the specific Category identified by the given reference name.
     * <p>
     * <b>There is no guarantee that this Category will appear in any or all
     * of the actual graph instances.</b>
     *
     * @param ictx the associated {@link UserContext}
     * @param referenceName The reference name is a well-formed string unique to the extension
     *                      to identify this Category.
     * @return the Category identified
     * @throws UnknownCategoryException if the Category is no longer available.
     */
    @NotNull
    TrendCategory getTrendCategory(@NotNull UserContext ictx, @NotNull String referenceName)
            throws UnknownCategoryException;

    /**
     * Returns the current list of TrendCategory instances from all registered
     * {@link GraphProvider} instances.
     *
     * @param ictx the associated {@link UserContext}
     * @return  a list of all defined TrendCategory instances
     */
    @NotNull
    List<TrendCategory> getTrendCategories(@NotNull UserContext ictx);

    /**
     * Returns all graphs associated with the {@link LocationReference}, the list may
     * be empty if none are found.
     *
     * @param ictx the associated {@link UserContext}
     * @param locationReference the location one needs to enumerate graphs for.
     * @return  the full list of graphs, which may be empty if a location has no associated graphs.
     */
    @NotNull
    List<Graph> getAllGraphs(@NotNull UserContext ictx, @NotNull LocationReference locationReference);

    /**
     * Returns all the graph types associated with the {@link LocationReference}; the list may
     * be empty if there are none.
     *
     * @param ictx the associated {@link UserContext}
     * @param locationReference The location to enumerate
     * @return  A list GraphTypes associated with the Location
     */
    @NotNull
    List<GraphType> getAllGraphTypes(@NotNull UserContext ictx, @NotNull LocationReference locationReference);

    /**
     * Resolves the lookup string previously obtained by calling {@link Graph#getLookupString()} in
     * the context of the given {@link UserContext}.
     *
     * @param ictx the associated {@link UserContext}
     * @param locationReference the locationReference used to lookup this graph, usually the Location instance
     *                          on which the Graph instance was obtained
     * @param lookupString  the string previously obtained from another Graph instance
     * @return  a new instance of the graph or <code>null</code> if the given locationReference LocationType
     *          does not support graph or the string is unknown.
     */
    @Nullable
    Graph resolve(@NotNull UserContext ictx, @NotNull LocationReference locationReference,
                  @NotNull String lookupString);

    /**
     * Notifies listeners that the graphs for a location may have changed.
     *
     * @param location   the location whose graphs are determined to have potentially changed.
     */
    void graphsChangedAtLocation(@NotNull Location location);
}
