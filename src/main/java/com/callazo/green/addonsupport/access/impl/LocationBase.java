/*
 * Base for locations that wrap a CoreNode within a tree and a Context. Subclasses supply the
 * location definition, the node check and the factory that toLocation, convertToTree and
 * translateToNewEquipment use to build locations of the same kind. Most read accessors first pass
 * the node through context.ensureReadAndConvert and store the result back, so the field holds
 * whatever node the context last returned. Aspects come first from the built-in LocationDefinition
 * and then from a provider map that is filled lazily on first use. Child and descendant lookups go
 * through the tree and are then checked against the node's view privilege.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.impl.aspect.finder.AspectFinder;
import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandler;
import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandlerFactory;
import com.callazo.green.addonsupport.access.impl.aspect.provider.ProvidedAspectHandlerFactorySingleton;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.addonsupport.access.impl.aspect.resolver.LocationBaseAspectResolver;
import com.callazo.green.addonsupport.access.impl.helper.descendant.DescendantHelper;
import com.callazo.green.addonsupport.access.impl.helper.display.DisplayPathHelper;
import com.callazo.green.addonsupport.access.impl.helper.visitor.VisitableLocation;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.AspectResolverMap;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.resolver.map.info.AspectResolverInfo;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.addonsupport.access.node.impl.NodeImpl;
import com.callazo.green.addonsupport.access.util.LocationSort;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.directaccess.CoreNodeLocationInternal;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a location in a Tree.
 */
public abstract class LocationBase implements CoreNodeLocationInternal,  VisitableLocation, DirectAccessLocation {
    /**
     * Performs the read and write ensuring of the node, supplies the user session for locale
     * lookup, and translates nodes into equipment.
     */
    @NotNull
    private Context context;
    @NotNull
    private TreeBase tree;
    /**
     * Overwritten by the node the context returns in each ensure step, so the object referenced
     * here can change over the location's life.
     */
    @NotNull
    private CoreNode node;
    /**
     * Stays null until getAspectResolverMap first runs; after that it holds the provider aspects
     * for this location alone.
     */
    private AspectResolverMap providerAspectResolverMap = null;

    /**
     * Leaves context, tree and node null; used for prototype instances that only serve
     * isValidLocation and create.
     */
    protected LocationBase() {
    }

    public LocationBase(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        this.context = context;
        this.tree = tree;
        this.node = node;
    }

    /**
     * Retrieves the backing tree for this location.
     *
     * @return the backing tree of this location.
     */
    @NotNull
    public Tree getTree() {
        return tree;
    }

    /**
     * Return a read ensured and "convertable" node (eg only read ensured if not yet read or written).
     *
     * @return A read ensured node
     */
    @Override
    @NotNull
    public CoreNode getNode() {
        // The converted node is stored back so that later calls, including those that skip the
        // ensure step, work on it.
        node = context.ensureReadAndConvert(node);
        return node;
    }

    /**
     * Return a write ensured node.
     *
     * @return A write ensured node
     */
    @NotNull
    public CoreNode getNodeForWrite() {
        // Same write-back as getNode, but ensuring write access, so a following getNode works on
        // the write-ensured node.
        node = context.ensureWriteAndConvert(node);
        return node;
    }

    @Override
    public CoreNode getNode(CoreDataSession session) {
        try {
            // Maps the node into the given session instead of going through the context; a missing
            // counterpart is rethrown unchecked.
            return session.getCorrespondingCoreNode(node);
        } catch (CoreNotFoundException e) {
            throw new RuntimeException("Unexpected Exception", e);
        }
    }

    public long getDbid() {
        // Reads the dbid from the stored node without an ensure step.
        return node.getDbid();
    }


    @NotNull
    public String getTransientLookupString() {
        node = context.ensureReadAndConvert(node);
        // Always asks LookupString for the relocatable form, whereas getPersistentLookupString
        // lets the caller choose.
        return LookupString.getString(true, node);
    }

    @NotNull
    public String getPersistentLookupString(boolean relocatable) {
        node = context.ensureReadAndConvert(node);
        return LookupString.getString(relocatable, node);
    }

    @NotNull
    public String getGQLPath() {
        node = context.ensureReadAndConvert(node);
        return node.getPath();
    }

    @NotNull
    public String getDisplayPath() {
        node = context.ensureReadAndConvert(node);
        return node.getDisplayPath();
    }

    @NotNull
    public String getDisplayPath(@NotNull Locale locale) {
        node = context.ensureReadAndConvert(node);
        return node.getDisplayPath(locale);
    }

    @NotNull
    public String getRelativeDisplayPath(@Nullable Location fromLocation) {
        // Uses the locale of the operator of the context's user session.
        return getRelativeDisplayPath(fromLocation, context.getUserSession().getOperator().getUserLocale());
    }

    @NotNull
    public String getRelativeDisplayPath(@Nullable Location fromLocation, @NotNull Locale locale) {
        return new DisplayPathHelper().getRelativeDisplayPath(this, fromLocation, locale);
    }

    public boolean hasParent() {
        return tree.hasParent(this);
    }

    @NotNull
    public LocationType getType() {
        // Comes from the definition, so kinds sharing a LocationType, such as the two equipment
        // definitions, report the same type.
        return getLocationDefinition().getType();
    }

    @NotNull
    public Node toNode() {
        // Wraps the stored node as it is, without an ensure step.
        return new NodeImpl(context, node);
    }

    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor) {
        // Searches DOWN when no direction is given; the has overloads below follow the same rule.
        return find(aspectClass, acceptor, FindDirection.DOWN);
    }

    @SuppressWarnings("WeakerAccess")
    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection) {
        // The finder is fetched from the registry again on every call.
        final AspectFinder<T> finder = RegistrySingleton.getAspectRegistry().getFinder(context, aspectClass);
        return finder.find(this, acceptor, searchDirection);
    }

    public <T extends Aspect> boolean has(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor) {
        return has(aspectClass, acceptor, FindDirection.DOWN);
    }

    public <T extends Aspect> boolean has(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> acceptor, @NotNull FindDirection searchDirection) {
        final AspectFinder<T> finder = RegistrySingleton.getAspectRegistry().getFinder(context, aspectClass);
        return finder.has(this, acceptor, searchDirection);
    }

    @NotNull
    protected abstract LocationDefinition getLocationDefinition();

    /**
     * Return the parent of this location.
     * @return The parent location
     * @throws UnresolvableException if the parent node cannot be resolved
     */
    @NotNull
    public Location getParent() throws UnresolvableException {
        // Casts the tree to CoreNodeTreeBase, so a tree of any other class makes this call throw
        // ClassCastException.
        return ((CoreNodeTreeBase) tree).getCoreNodeParent(this);
    }

    @NotNull
    public Collection<Location> getChildren() {
        return getChildren(LocationSort.UNSORTED);
    }

    @NotNull
    public Collection<Location> getChildren(LocationSorter sort) {
        if (tree instanceof GrpTree) {
            // For Group tree, treat LocationSort.PRESENTATION as if the caller requested LocationSort.DISPLAY_NAME
            if (sort == LocationSort.PRESENTATION) {
                sort = LocationSort.DISPLAY_NAME;
            }
        }
        // Only presentation order is swapped for group trees; every other sorter reaches the tree
        // unchanged.
        return tree.getChildren(this, sort);
    }

    public boolean hasChild(@NotNull String refName) {
        // Unlike getChild, this performs no view-privilege check.
        return tree.hasChild(this, refName);
    }

    @NotNull
    public Location getChildNoPrivCheck(@NotNull String refName) throws UnresolvableException {
        return tree.getChild(this, refName);
    }

    @NotNull
    public Location getChild(@NotNull String refName) throws UnresolvableException {
        // Resolves the child without a privilege check, then rejects it if its node lacks view
        // privilege, reporting refName in the error.
        return assertViewPriv(getChildNoPrivCheck(refName), refName);
    }

    @NotNull
    public Location getDescendant(@NotNull String path) throws UnresolvableException {
        // assertViewPriv checks only the location the helper returns, not the locations passed
        // through on the way.
        return assertViewPriv(new DescendantHelper().getDescendant(this, path), path);
    }

    /**
     * Only LocationBase results are checked, by reading their node field directly; other Location
     * implementations pass through. A denied location raises the same not-found style exception as
     * a missing child.
     */
    private Location assertViewPriv(Location loc, String errorPath) throws UnresolvableException {
        if (loc instanceof LocationBase) {
            if (!((LocationBase) loc).node.hasViewPriv()) {
                throw new UnresolvableException("Cannot find child of " + this + " for '" + errorPath + "'");
            }
        }
        return loc;
    }

    @NotNull
    public String getDisplayName() {
        node = context.ensureReadAndConvert(node);
        final String dispName = node.getDisplayName();
        // Falls back to the reference name when no display name is set.
        return (dispName == null ? node.getReferenceName() : dispName);
    }

    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        node = context.ensureReadAndConvert(node);
        final String dispName = node.getDisplayName(locale);
        // With no localized name, falls back to getDisplayName(), which in turn may fall back to
        // the reference name.
        return (dispName == null ? getDisplayName() : dispName);
    }

    @NotNull
    public String getReferenceName() {
        // Reads the stored node without an ensure step.
        return node.getReferenceName();
    }

    /**
     * Builds an id that fromId can parse. A node outside equipment with dbid 42 gives "42". A node
     * inside equipment with dbid 100, at relative path a\b, gives "100.a.b".
     */
    public String getId() {
        node = context.ensureReadAndConvert(node);
        if (!node.isInEquipment()) {
            return Long.toString(node.getDbid());
        }
        try {
            final CoreNode eqNode = node.findMyEquipment();
            // Backslashes in the relative path become dots so the whole id uses one separator.
            String modifiedPath = node.getRelativePath(eqNode).replace('\\', '.');
            return Long.toString(eqNode.getDbid()) + "." + modifiedPath;
        } catch (CoreNotFoundException e) {
            // A node that reports being in equipment must be able to find that equipment; if it
            // cannot, this is treated as an integrity error.
            throw new CoreIntegrityException("Can't find equipment node for a child of an equipment:" + node);
        }
    }

    @Nullable
    public static Location fromId(@NotNull SystemAccessImpl systemAccess, @NotNull String id) {
        try {
            final int dotIndex = id.indexOf('.');
            // Without a dot the whole id is a dbid, resolved with an empty relative path.
            if (dotIndex == -1) {
                return systemAccess.resolveDbidRelativePath(Long.parseLong(id), "");
            }
            // Splits at the first dot only: "100.a.b" gives dbid 100 and, after turning dots back
            // into backslashes, the relative path a\b.
            final long dbid = Long.parseLong(id.substring(0, dotIndex));
            final String relativePath = id.substring(dotIndex + 1).replace('.', '\\');
            return systemAccess.resolveDbidRelativePath(dbid, relativePath);
        } catch (NumberFormatException | UnresolvableException e) {
            // A non-numeric dbid or a path that cannot be resolved yields null instead of an
            // exception.
            return null;
        }
    }

    public boolean hasAspect(@NotNull Class<? extends Aspect> aspectClass) {
        // True when the definition both lists the aspect and can build it here, or when the
        // provider map has a factory for it; the second check may trigger the map's lazy
        // population.
        return getLocationDefinition().hasAspect(context, this, aspectClass) || doesProviderHaveAspect(aspectClass);
    }

    @NotNull
    public <T extends Aspect> T getAspect(@NotNull Class<T> aspectClass) throws NoSuchAspectException {
        final T aspect = getAspectIfPresent(aspectClass);
        if (aspect == null) {
            throw new NoSuchAspectException("Cannot find aspect " + aspectClass.getName() + " at " + toString());
        }
        return aspect;
    }

    @Nullable
    @SuppressWarnings("WeakerAccess")
    public <T extends Aspect> T getAspectIfPresent(@NotNull Class<T> aspectClass) {
        final T buildInAspect = getLocationDefinition().makeAspect(context, this, aspectClass);
        // Built-in aspects take precedence; the provider is asked only when the definition returns
        // null.
        return buildInAspect != null ? buildInAspect : this.<T>getAspectFromProvider(aspectClass);
    }

    private <T extends Aspect> boolean doesProviderHaveAspect(@NotNull Class<T> aspectClass) {
        return getAspectResolverMap().getAspectFactory(aspectClass) != null;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private <T extends Aspect> T getAspectFromProvider(@NotNull Class<T> aspectClass) {
        final AspectResolverInfo aspectResolverInfo = getAspectResolverMap().getAspectResolverInfo(aspectClass);
        if (aspectResolverInfo != null  &&  aspectResolverInfo.getAspectFactory() != null) {
            // The cast is unchecked, so the factory registered for aspectClass must produce that
            // type; it receives this location plus the user data stored with it.
            return (T) aspectResolverInfo.getAspectFactory().create(this, aspectResolverInfo.getUserData());
        }
        return null;
    }

    private AspectResolverMap getAspectResolverMap() {
        // The map is assigned before it is populated because populateProvidedAspects hands the
        // field itself to the handler; populating first would pass null. Any re-entrant call
        // during population also sees the map instead of starting again.
        if (providerAspectResolverMap == null) {
            providerAspectResolverMap = new AspectResolverMap();
            populateProvidedAspects();
        }
        return providerAspectResolverMap;
    }

    private void populateProvidedAspects() {
        final ProvidedAspectHandlerFactory providedAspectHandlerFactory = ProvidedAspectHandlerFactorySingleton.getProvidedAspectHandlerFactory();
        // The handler fills providerAspectResolverMap in place when requestProvidedAspects runs.
        final ProvidedAspectHandler providedAspectHandler = providedAspectHandlerFactory.create(this, providerAspectResolverMap);
        providedAspectHandler.requestProvidedAspects();
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    protected LocationBase toLocation(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node) {
        // Returns null when the subclass rejects the node; otherwise the subclass's factory builds
        // the location.
        return isValidLocation(tree, node) ? create(context, tree, node) : null;
    }

    protected abstract boolean isValidLocation(@NotNull TreeBase tree, @NotNull CoreNode node);

    @NotNull
    protected abstract LocationBase create(@NotNull Context context, @NotNull TreeBase tree, @NotNull CoreNode node);

    @Nullable
    public static Location convertToTree(Location loc, TreeBase tree) {
        // The cast requires loc to be a LocationBase. The new location is built by loc's own
        // subclass with loc's context and node, so the kind stays the same while the tree changes;
        // it is null if that kind rejects the node.
        final LocationBase base = (LocationBase) loc;
        return base.toLocation(base.context, tree, base.node);
    }

    public LocationBase translateToNewEquipment(EquipmentImpl equipment) {
        // An equipment location maps to the target equipment itself; other kinds keep their
        // context and tree but get their node translated into that equipment.
        if (getLocationDefinition() == LocationDefinition.equipmentType) {
            return equipment;
        }
        return create(context, tree, context.translateNodeToEquipment(node, equipment));
    }

    /**
     * Does this location have a backing CoreNode.
     *
     * @return true always
     */
    public boolean hasBackingCoreNode() {
        return true;
    }

    /**
     * Returns the Set of classes for aspects that this Location might be able to support.
     * <p>
     * Because of the dynamic nature of some aspects (particularly those which point to channels), the
     * actual aspect may or may not actually be convertible to those classes in the returned Set.
     *
     * @return set of aspect classes
     */
    @NotNull
    public Set<Class<? extends Aspect>> getPotentialAspects() {
        final Set<Class<? extends Aspect>> potentialAspects = RegistrySingleton.getAspectRegistry().getPotentialAspects(getLocationDefinition());
        // Provider aspects are added to the set the registry returned, and that same set object is
        // returned.
        potentialAspects.addAll(getAspectResolverMap().getAspects());
        return potentialAspects;
    }

    /**
     * Get the AspectResolver for the requested aspect.
     * <p>
     * The resolver registered for the aspect is returned if there is one, otherwise a resolver backed by
     * this location is returned.
     *
     * @param aspectClass the class of the aspect to find the AspectResolver for
     * @param <T> the return type of the aspect class
     * @return the appropriate AspectResolver
     */
    @Nullable
    public <T extends Aspect> AspectResolver<T> getAspectResolver(@NotNull Class<T> aspectClass) {
        final AspectResolver<T> resolver = getAspectResolverMap().get(aspectClass);
        // When the provider map has no resolver for the class, a resolver backed by this location
        // is returned.
        return resolver != null ? resolver : new LocationBaseAspectResolver<>(this, aspectClass);
    }

    /**
     * Determines whether or not the specified aspect is writable.
     *
     * @param aspectClass the class of the aspect to check if it is writable
     * @param <T> the return type of the aspect class
     * @return true if the aspect is writable, otherwise false
     */
    public <T extends Aspect> boolean isAspectWritable(@NotNull Class<T> aspectClass) {
        // Only the provider map is consulted, so built-in aspects are not reported as writable
        // here.
        return getAspectResolverMap().isWritable(aspectClass);
    }

    /**
     * Returns the Context that this location is a part of.
     *
     * @return the context this location belongs to
     */
    @NotNull
    public Context getContext() {
        return context;
    }

    /**
     * Returns the appropriate aspect factory for the requested aspect class.
     * <p>
     * If the class is not supported by this Location, then null is returned.
     *
     * @param aspectClass the aspect class to return the associated AspectFactory for
     * @return the requested AspectFactory or null if the aspect is not known for this Location
     */
    @Nullable
    public <T extends Aspect> AspectFactory<T, Object> getAspectFactory(@NotNull Class<T> aspectClass) {
        // Returns null for aspects this location cannot supply, so no factory exists for them.
        if (!hasAspect(aspectClass)) {
            return null;
        }
        return new AspectFactory<T, Object>() {
            @Override
            public T create(Location location, Object userData) {
                try {
                    return getAspect(aspectClass);
                } catch (NoSuchAspectException e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    @NotNull
    public String toString() {
        // Uses the stored node without an ensure step.
        return node.toString();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        // Locations are equal when they are the same concrete class and their nodes have the same
        // dbid, even if the node objects differ.
        return node.getDbid() == ((LocationBase)o).node.getDbid();
    }

    public int hashCode() {
        return node.hashCode();
    }
}
