package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.web.UserContext;
import com.callazo.green.directaccess.LocationReference;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This interface is implemented by extensions which provide custom graphs to the consumer.
 *
 *
 */
public interface GraphProvider {
    /**
     * Returns the collection of {@link GraphType} for a Location.
     *
     * @param ctx The UserContext of the caller
     * @param locationReference The locationReference for which to retrieve the GraphTypes.
     * @return  A collection of GraphType instances, should be empty if the location has no associated GraphTypes
     */
    Collection<GraphType> getGraphTypes(@NotNull UserContext ctx,
                                        @NotNull LocationReference locationReference);

    /**
     * Returns the collection of {@link Graph} instances for a Location.
     *
     * @param ctx The UserContext of the caller
     * @param locationReference The locationReference for which to retrieve the Graphs.
     * @return  A collection of Graph instances, should be empty if the location has no associated Graphs
     */
    @NotNull
    List<Graph> getGraphs (@NotNull UserContext ctx,
                          @NotNull LocationReference locationReference) throws SystemException, ActionExecutionException;

    /**
     * Resolves a lookup string for a Graph.
     *
     * @param ctx the UserContext of the caller
     * @param locationReference The locationReference with which to resolve the graph
     * @param lookupString the lookup string containing data necessary to resolve the graph
     * @return the Graph instance corresponding to the lookupString, null if the string does not correspond to
     * any known Graph.
     */
    @Nullable
    Graph resolve(@NotNull UserContext ctx,
                         @NotNull LocationReference locationReference,
                         @NotNull String lookupString);

}
