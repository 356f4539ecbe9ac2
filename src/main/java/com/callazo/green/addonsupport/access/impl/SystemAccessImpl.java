/*
 * Serves as the entry point that ties one Context to every kind of system access. Session
 * lifecycle calls (commit, cancel, close, audit setup) go straight to the context and its current
 * session. Aspect searches are handed to a finder fetched from the registry for this context.
 * Path, dbid and reference lookups all end the same way: find the CoreNode, pick its tree with
 * determineTree, then build a Location with LocationDefinition.toAnyLocation. Data stores, visits
 * and the manager objects are delegated to helper classes, and each receives this context or this
 * instance.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.DataStore;
import com.callazo.green.addonsupport.access.FieldAccess;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.MissingLocationException;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.WritableSystemAccess;
import com.callazo.green.addonsupport.access.bacnet.BACnetTranslator;
import com.callazo.green.addonsupport.access.bacnet.impl.BACnetTranslatorImpl;
import com.callazo.green.addonsupport.access.eqdef.EquipmentDefinitionManager;
import com.callazo.green.addonsupport.access.eqdef.impl.EquipmentDefinitionManagerImpl;
import com.callazo.green.addonsupport.access.impl.aspect.finder.AspectFinder;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.addonsupport.access.impl.helper.visitor.VisitHelper;
import com.callazo.green.addonsupport.access.impl.helper.visitor.VisitableLocation;
import com.callazo.green.addonsupport.access.schedule.ScheduleManager;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleManagerImpl;
import com.callazo.green.addonsupport.access.util.LocationSort;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.LocationExpressionParser;
import com.callazo.green.directaccess.LocationReference;
import com.callazo.green.directaccess.SystemAccessInternal;

import java.nio.file.Watchable;
import java.util.Collection;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * SystemAccess Implementation class.
 */
public class SystemAccessImpl implements WritableSystemAccess, SystemAccessInternal
{
    /**
     * The only field; every tree, store, finder and manager built here shares it, and equality and
     * hashing depend on it alone.
     */
    private Context context;

    /**
     * Unlike the three-argument constructor, it does not call initForThread, so the context is
     * used in whatever state it already has.
     */
    public SystemAccessImpl(Context context){
        this.context = context;
    }

    /**
     * initForThread runs before the field is set; if it throws, no instance is created.
     */
    public SystemAccessImpl(Context context, boolean writable, FieldAccess fieldAccess) throws CoreDatabaseException {
        context.initForThread(writable, fieldAccess);
        this.context = context;
    }

    @Override
    public void disableAudit(){
        CoreDataSession session = context.getSession();
        session.setAuditEnabled(false);
    }

    /**
     * The audit transaction uses the session's operator and prefixes the statement with the
     * context's audit prefix, then is attached to the session. For example, prefix "A: " with
     * statement "write x" is logged as "A: write x".
     */
    @Override
    public void prepareForAudit(@NotNull String statement, @NotNull String auditTag){
        CoreDataSession session = context.getSession();
        AuditLog auditlog = AuditLog.beginTransaction(session.getOperator(), null, context.getAuditPrefix() + statement, auditTag);
        session.setAuditLog(auditlog);
    }

    /**
     * close, commit and cancelWrite act on the thread state held by the context, not on this
     * object.
     */
    @Override
    public void close(){
        context.closeForThread();
    }

    @Override
    public void commit() throws CommitException {
        context.commitForThread();
    }

    @Override
    public void cancelWrite(){
        context.cancelCommit();
    }

    /**
     * The overloads without a direction search DOWN from the start location.
     */
    @Override
    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor) {
        return find(start, aspectClass, acceptor, FindDirection.DOWN);
    }

    @Override
    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection)
    {
        // A finder is looked up on every call, keyed by this context and the aspect class.
        AspectFinder<T> finder = RegistrySingleton.getAspectRegistry().getFinder(context, aspectClass);
        return finder.find(start, acceptor, searchDirection);
    }

    @Override
    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Collection<Location> start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor) {
        return find(start, aspectClass, acceptor, FindDirection.DOWN);
    }

    @Override
    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Collection<Location> start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection)
    {
        AspectFinder<T> finder = RegistrySingleton.getAspectRegistry().getFinder(context, aspectClass);
        return finder.find(start, acceptor, searchDirection);
    }

    /**
     * Uses the same registry finder as find, but returns its yes/no answer instead of a
     * collection.
     */
    @Override
    public <T extends Aspect> boolean has(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor) {
        return has(start, aspectClass, acceptor, FindDirection.DOWN);
    }

    @Override
    public <T extends Aspect> boolean has(@NotNull Location start, @NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection)
    {
        AspectFinder<T> finder = RegistrySingleton.getAspectRegistry().getFinder(context, aspectClass);
        return finder.has(start, acceptor, searchDirection);
    }

    // SystemAccess methods
    @Override
    @NotNull
    public Tree getTree(@NotNull SystemTree systemTree)
    {
        // Builds a new tree object on each call. A tree that cannot resolve its own nodes becomes
        // an InternalError, so callers need not handle UnresolvableException. Any SystemTree value
        // without a case gets IllegalArgumentException.
        try {
            switch(systemTree){
                case Geographic: return new GeoTree(this);
                case Network: return new NetTree(this);
                case Schedule_Group: return new GrpTree(this);
                default: throw new IllegalArgumentException("Cannot find tree for "+systemTree);
            }
        } catch (UnresolvableException e) {
            // if it can't find its own nodes there is a problem
            throw new InternalError("Cannot create " + systemTree + " tree!");
        }
    }

    /**
     * Each call constructs a fresh Geographic tree to take its root.
     */
    @Override
    @NotNull
    public Location getGeoRoot()
    {
        return getTree(SystemTree.Geographic).getRoot();
    }

    @Override
    @NotNull
    public Location getNetRoot()
    {
        return getTree(SystemTree.Network).getRoot();
    }

    /**
     * Tree membership is tested in the order Geographic, Network, Schedule_Group. A node in more
     * than one tree gets the first match, and a node in none is unresolvable.
     */
    @NotNull
    private Tree determineTree(CoreNode node) throws UnresolvableException {
        // tree ids: 1 = geographic, 2 = network, 4 = schedule groups
        if (node.isInTree(1)){
            return getTree(SystemTree.Geographic);
        }
        if (node.isInTree(2)){
            return getTree(SystemTree.Network);
        }
        if (node.isInTree(4)){
            return getTree(SystemTree.Schedule_Group);
        }
        throw new UnresolvableException("Location not in known tree");
    }

    @Override
    @NotNull
    public Location resolveDbidRelativePath(final long dbidRoot, @NotNull String expression)
        throws UnresolvableException
    {
        CoreDataSession cds = context.ensureRead();
        // Declared before the try so the expression-error handler can include its path.
        CoreNode dbidNode = null;
        try {
            // Finds the node by dbid, then evaluates the expression relative to it.
            dbidNode = cds.getNode(dbidRoot);
            CoreNode node = dbidNode.evalToNode(expression);
            Tree tree = determineTree(node);
            Location location = LocationDefinition.toAnyLocation(context, (TreeBase)tree, node);
            // A null from toAnyLocation is turned into an UnresolvableException naming the node
            // and the tree.
            if (location == null) {
                throw new UnresolvableException("Can't resolve " + node
                        + " to a Location object in the " + tree + " tree");
            }
            return location;
        } catch (CoreExpressionException e) {
            throw new MissingLocationException(dbidNode.getPath() + "/" + expression, "Can't resolve path", e);
        } catch (CoreNotFoundException e) {
            // The missing node's path is unknown here, so the message uses a placeholder prefix.
            throw new MissingLocationException("[missing part]/" + expression, "Can't resolve path", e);
        }
    }

    /**
     * Returns whatever context.ensureRead supplies; the resolve methods call the same method
     * before touching nodes.
     */
    @NotNull
    @Override
    public CoreDataSession getSession() {
        return context.ensureRead();
    }

    @Override
    @NotNull
    public Location resolveReference(@NotNull LocationReference locationReference) throws UnresolvableException {
        CoreDataSession cds = context.ensureRead();
        try {
            // Only CoreNodeLocationReferenceImpl references are accepted; any other implementation
            // fails the cast with ClassCastException.
            CoreNode node = ((CoreNodeLocationReferenceImpl) locationReference).getNode(cds);
            Tree tree = determineTree(node);
            Location location = LocationDefinition.toAnyLocation(context, (TreeBase) tree, node);
            if (location == null) {
                throw new UnresolvableException("Can't resolve " + node
                        + " to a Location object in the " + tree + " tree");
            }
            return location;
        } catch (CoreNotFoundException e) {
            throw new UnresolvableException("Can't resolve location reference", e);
        }
    }

    @Override
    @NotNull
    public Location resolveGQLPath(@NotNull String gqlPath)
        throws UnresolvableException
    {
        CoreDataSession cds = context.ensureRead();
        try {
            LocationExpressionParser.LocExpInfo expInfo = new LocationExpressionParser.LocExpInfo();
            // The parser fills expInfo, giving either a ready-made altLocation or a node to
            // resolve.
            new LocationExpressionParser(this, cds.getRoot(), gqlPath).parse(expInfo);
            // An alternate location is returned as-is and skips tree determination and
            // toAnyLocation.
            if (expInfo.altLocation != null)
                return expInfo.altLocation;
            CoreNode node = expInfo.expInfo.node;
            Tree tree = determineTree(node);
            Location location = LocationDefinition.toAnyLocation(context, (TreeBase)tree, node);
            if (location == null) {
                throw new UnresolvableException("Can't resolve " + node
                        + " to a Location object in the " + tree + " tree");
            }
            return location;
        } catch (CoreExpressionException e) {
            throw new UnresolvableException("Can't resolve GQL path of " + gqlPath, e);
        }
    }

    public Context getContext()
    {
        return context;
    }

    /**
     * The data store methods pass the context through to DataStoreImpl's static helpers and hold
     * no state here.
     */
    @Override
    @NotNull
    public DataStore getDataStore(@NotNull Location location, @NotNull String name)
    {
        return DataStoreImpl.getStore(location, name, context);
    }

    @Override
    @NotNull
    public Collection<Location> getDataStoreLocations()
    {
        return DataStoreImpl.getStoreLocations(context);
    }

    @Override
    @NotNull
    public Collection<DataStore> getDataStores(@NotNull Location location)
    {
        return DataStoreImpl.getStores(location, context);
    }

    @Override
    @NotNull
    public Watchable getDataStoresWatchable(@NotNull Location location)
    {
        return DataStoreImpl.getWatchable(location, context);
    }

    @Override
    @NotNull
    public DataStore getSystemDataStore(@NotNull String name)
    {
        return DataStoreImpl.getSystemStore(name, context);
    }

    @Override
    @NotNull
    public Collection<DataStore> getSystemDataStores()
    {
        return DataStoreImpl.getSystemStores(context);
    }

    @Override
    @NotNull
    public Watchable getSystemDataStoresWatchable()
    {
        return DataStoreImpl.getSystemWatchable(context);
    }

    /**
     * Visits without a sorter use LocationSort.UNSORTED.
     */
    @Override
    public void visit(@NotNull Location start, @NotNull Visitor visitor)
    {
        visit(start, LocationSort.UNSORTED, visitor);
    }

    @Override
    public void visit(@NotNull Location start, @NotNull LocationSorter sort, @NotNull Visitor visitor)
    {
        visitInternal(start, sort, visitor);
    }

    /**
     * Static and independent of any instance. The start location must be a VisitableLocation, and
     * a new VisitHelper is used per call.
     */
    public static void visitInternal(@NotNull Location start, @NotNull LocationSorter sort, @NotNull Visitor visitor)
    {
        new VisitHelper().visit((VisitableLocation)start, sort, visitor);
    }

    @Override
    public <T> T visit(@NotNull Location start, @NotNull TreeVisitor<T> visitor)
    {
        return visit(start, LocationSort.UNSORTED, visitor);
    }

    @Override
    public <T> T visit(@NotNull Location start, @NotNull LocationSorter sort, @NotNull TreeVisitor<T> visitor)
    {
        return new VisitHelper().visitWithResult((VisitableLocation)start, sort, visitor);
    }


    /**
     * A new manager is created on each call, sharing this context.
     */
    @Override
    @NotNull
    public ScheduleManager getScheduleManager() {
        return new ScheduleManagerImpl(context);
    }

    @NotNull
    @Override
    public EquipmentDefinitionManager getEquipmentDefinitionManager() {
        return new EquipmentDefinitionManagerImpl(context);
    }

    @NotNull
    @Override
    public BACnetTranslator getBACnetTranslator() {
        // The translator receives this access object rather than the bare context.
        return new BACnetTranslatorImpl(this);
    }

    @Override
    public boolean equals(Object that)
    {
        // Compares field values by reflection. With context as the only field, two instances are
        // equal when their contexts are equal, and hashCode follows the same rule.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
