/*
 * Answers graph and trend-category queries for the web layer. Trend categories are read inside a
 * read action on the user's system connection, from the children of the trend-categories node
 * under the session root. Graphs, graph types and link resolution are gathered from each extension
 * in the static "graph-provider" list. A provider that throws is logged through its own extension
 * logger and skipped, so one failing extension does not hide the others. graphsChangedAtLocation
 * notifies each interactive user session that can invalidate its action set, opening and closing a
 * data session for each of those user sessions.
 */
package com.callazo.green.addonsupport.web.graph;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.ReadActionResult;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.web.ActionSetInvalidator;
import com.callazo.green.addonsupport.web.UserContext;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.SystemAccessInternal;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.green.extensionsupport.ExtensionProviderLogger;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GraphManagerImpl implements GraphManager {
    /**
     * Looked up once when the class loads; the iteration order of this list decides which provider
     * resolve asks first.
     */
    private static final ExtensionProviderList<GraphProvider> providers = ExtensionManager.getProviderList("graph-provider", GraphProvider.class);

    @Override
    public TrendCategory getTrendCategory(final UserContext context, final String name) throws UnknownCategoryException {
        try {
            SystemConnection connection = context.getUserSystemConnection();
            return connection.runReadAction(new ReadActionResult<TrendCategory>() {
                @Override
                public TrendCategory execute(@NotNull SystemAccess systemAccess) throws Exception {
                    // The cast exposes the core data session behind the system access; a
                    // ClassCastException here would also end up in the outer catch.
                    CoreNode categoryContainer = ((SystemAccessInternal)systemAccess).getSession().getRoot();
                    CoreNode child = null;
                    try {
                        // Whatever leaves runReadAction, including this exception, is caught by
                        // the outer handler and rethrown as an "Unexpected exception"
                        // UnknownCategoryException with the original as cause.
                        child = categoryContainer.evalToNode(RefName.TREND_CATEGORIES.toString()).getChild(name);
                    } catch (CoreNotFoundException e) {
                        throw new UnknownCategoryException("Can't find trend category of '" + name + "'");
                    }
                    // Built only from the node's display and reference names, read while the read
                    // action is still open.
                    return new SimpleTrendCategory(child.getDisplayName(), child.getReferenceName());
                }
            });
        } catch (Exception e) {
            throw new UnknownCategoryException("Unexpected exception looking up TrendCategory of '" + name + "'", e);
        }
    }

    @Override
    public List<TrendCategory> getTrendCategories(final UserContext context) {
        try {
            SystemConnection connection = context.getUserSystemConnection();
            return connection.runReadAction(new ReadActionResult<List<TrendCategory>>(){
                @Override
                public List<TrendCategory> execute(@NotNull SystemAccess systemAccess) throws Exception {
                    ArrayList<TrendCategory> result = new ArrayList<>();
                    CoreNode categoryContainer = ((SystemAccessInternal)systemAccess).getSession().getRoot();
                    // The returned list keeps the order given by getSortedChildren; a missing
                    // trend-categories node makes evalToNode throw, which ends in the empty-list
                    // fallback below.
                    List<CoreNode> children = categoryContainer.evalToNode(RefName.TREND_CATEGORIES.toString()).getSortedChildren();
                    for (CoreNode child : children) {
                        result.add(new SimpleTrendCategory(child.getDisplayName(), child.getReferenceName()));
                    }
                    return result;
                }
            });
        } catch (Exception e) {
            // log the failure reason into the web log and return no categories
            try {
                // Any failure, including a failed lookup or a failed read action, is reported here
                // with its stack trace, and the caller still gets a result instead of an
                // exception.
                FileLogger logger = FileLogger.getLogger(FileLogger.WEB);
                logger.println("Error determining trend categories");
                //noinspection CallToThreadDumpStack
                e.printStackTrace(new PrintWriter(logger));
            }catch (IOException e1){
                //yes, we tried
            }
            // An immutable empty list, so callers must not add to the result on this path.
            return Collections.emptyList();
        }
    }

    @Override
    public List<Graph> getAllGraphs(UserContext context, LocationReference locationReference){
        final ArrayList<Graph> result = new ArrayList<>();
        // Graphs are wrapped as ExtensionGraph together with the extension that supplied them.
        for (GraphProvider provider : providers){
            final Extension extension = providers.getProviderExtension(provider);
            try{
                List<Graph> graphs = provider.getGraphs(context, locationReference);
                for (Graph graph : graphs) {
                    result.add(new ExtensionGraph(extension, graph));
                }
            }  catch (Throwable th){
                final ExtensionProviderLogger logger = ExtensionProviderLogger.getForProvider(provider);
                logger.println("Error getting graphs from extension", th);
            }
        }
        return result;
    }

    @Override
    public List<GraphType> getAllGraphTypes(UserContext context, LocationReference locationReference){
        final ArrayList<GraphType> result = new ArrayList<>();
        for (GraphProvider provider : providers){
            final Extension extension = providers.getProviderExtension(provider);
            try{
                // Same pattern as getAllGraphs: each type is wrapped with its extension, and a
                // throwing provider is logged and skipped.
                Collection<GraphType> graphTypes = provider.getGraphTypes(context, locationReference);
                for (GraphType graphType : graphTypes) {
                    result.add(new ExtensionGraphType(extension, graphType));
                }
            }  catch (Throwable th){
                final ExtensionProviderLogger logger = ExtensionProviderLogger.getForProvider(provider);
                logger.println("Error getting graph type from extension '", th);
            }
        }
        return result;
    }

    /**
     * Asks providers in list order and returns the first non-null graph as given, not wrapped in
     * ExtensionGraph. A provider that returns null or throws is passed over, and null comes back
     * when none resolves linkRef.
     */
    public Graph resolve(@NotNull UserContext context, @NotNull LocationReference locationReference, @NotNull String linkRef){
        Graph result;
        for (GraphProvider provider : providers) {
            try {
                result = provider.resolve(context, locationReference, linkRef);
                if (result == null) {
                    continue;
                }
                return result;
            } catch (Throwable th) {
                final ExtensionProviderLogger logger = ExtensionProviderLogger.getForProvider(provider);
                logger.println("Error resolving a Graph from extension '", th);
            }
        }
        return null;
    }

    @Override
    public void graphsChangedAtLocation(@NotNull Location location){
        // Only sessions that implement ActionSetInvalidator are notified; others are ignored.
        List<UserSession> sessions = UserSession.getAllInteractiveUserSessions();
        if (!sessions.isEmpty()){
            for (UserSession session : sessions) {
                if (session instanceof ActionSetInvalidator) {
                    CoreDataSession cds = null;
                    try {
                        // A data session is opened for each user session so the location's node is
                        // fetched as that session sees it. If opening fails, the fault is logged
                        // and only that user session is skipped.
                        cds = CoreDataSession.open(session);
                        ActionSetInvalidator invalidator = (ActionSetInvalidator) session;
                        invalidator.actionSetChanged(((CoreNodeLocationInternal) location).getNode(cds));
                    }catch (CoreDatabaseException e){
                        CoreProduct.logFault("Error creating core data session", e);
                    } finally {
                        // cds is still null when open failed, so close is only called on a session
                        // that was actually opened.
                        if (cds != null) {
                            cds.close();
                        }
                    }
                }
            }
        }
    }

}
