/*
 * A location in the add-on tree with no backing core node, defined by a VirtualLocationDefinition
 * and placed under a parent location. Names, type, aspect factories, resolvers and per-aspect user
 * data come from the definition, and children come from ChildrenAssistant. Descendant lookup,
 * display paths, visiting and lookup strings go through helpers from LocationUtilityFactory, and
 * aspect searches go through a finder created on each call. The GQL path is computed once, from
 * the parent, at construction, and equals and hashCode rely on it alone.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.AspectAcceptor;
import com.callazo.green.addonsupport.access.FindDirection;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.NoSuchAspectException;
import com.callazo.green.addonsupport.access.Tree;
import com.callazo.green.addonsupport.access.TreeVisitor;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.Visitor;
import com.callazo.green.addonsupport.access.aspect.PresentValue;
import com.callazo.green.addonsupport.access.aspect.provider.AspectFactory;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.helper.LocationUtilityFactory;
import com.callazo.green.addonsupport.access.impl.helper.visitor.VisitableLocation;
import com.callazo.green.addonsupport.access.location.DirectAccessLocation;
import com.callazo.green.addonsupport.access.location.impl.aspect.resolver.AspectResolver;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.VirtualLocationAspectFinderFactory;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.ChildrenAssistant;
import com.callazo.green.addonsupport.access.location.impl.virtual.locator.VirtualLocationLookupStringFormatter;
import com.callazo.green.addonsupport.access.location.impl.virtual.node.VirtualNode;
import com.callazo.green.addonsupport.access.node.Node;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.directaccess.LocationInternal;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VirtualLocation implements VisitableLocation, LocationInternal, DirectAccessLocation {

    /**
     * Joins the parent's display path to this name: parent path "Root / Sites" and name "North"
     * give "Root / Sites / North".
     */
    private static final String DISPLAY_PATH_SEPARATOR = " / ";

    @NotNull
    private Context context;
    @NotNull
    private Location parent;
    @NotNull
    private VirtualLocationDefinition definition;
    @NotNull
    private ChildrenAssistant childrenAssistant;
    @NotNull
    private LocationUtilityFactory locationUtilityFactory;
    @NotNull
    private VirtualLocationAspectFinderFactory virtualLocationAspectFinderFactory;
    /**
     * Cached at construction, so getGQLPath, equals, hashCode and toString all see the value the
     * parent reported at that moment.
     */
    @NotNull
    private String gqlPath;

    public VirtualLocation(@NotNull Context context, @NotNull Location parent, @NotNull VirtualLocationDefinition definition,
                           @NotNull ChildrenAssistant childrenAssistant, @NotNull LocationUtilityFactory locationUtilityFactory,
                           @NotNull VirtualLocationAspectFinderFactory virtualLocationAspectFinderFactory) {
        this.context = context;
        this.parent = parent;
        this.definition = definition;
        this.childrenAssistant = childrenAssistant;
        this.locationUtilityFactory = locationUtilityFactory;
        this.virtualLocationAspectFinderFactory = virtualLocationAspectFinderFactory;
        // Must stay after the parent and definition are assigned, because determineGQLPath reads
        // both; moved earlier it would throw NullPointerException.
        this.gqlPath = determineGQLPath();
    }

    public VirtualLocationDefinition getVirtualLocationDefinition() {
        return definition;
    }

    @Override
    @NotNull
    public Context getContext() {
        return context;
    }

    /**
     * getAspect passes this value to the aspect factory's create call.
     */
    @Nullable
    public Object getUserDataForAspect(Class<? extends Aspect> aspectClass) {
        return definition.getUserDataForAspect(aspectClass);
    }

    @Override
    @NotNull
    public Location getChild(@NotNull String referenceName) throws UnresolvableException {
        // Passes this location as the parent of the child it builds. hasChild, below, takes no
        // context.
        return childrenAssistant.getChild(this.context, this, referenceName);
    }

    public boolean hasChild(@NotNull String referenceName) {
        return childrenAssistant.hasChild(this, referenceName);
    }

    @Override
    @NotNull
    public Collection<Location> getChildren() {
        return childrenAssistant.getChildren(this.context, this);
    }

    @Override
    @NotNull
    public Collection<Location> getChildren(LocationSorter locationSorter) {
        // The same collection is returned after sorting, so the result relies on the sorter
        // reordering it in place.
        Collection<Location> children = getChildren();
        locationSorter.sort(children);
        return children;
    }

    @Override
    @NotNull
    public Location getDescendant(@NotNull String path) throws UnresolvableException {
        return locationUtilityFactory.createDescendantHelper().getDescendant(this, path);
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return this.definition.getDisplayNames().getDefaultDisplayName();
    }

    @Override
    @NotNull
    public String getDisplayName(@NotNull Locale locale) {
        return this.definition.getDisplayNames().get(locale);
    }

    @Override
    @NotNull
    public String getDisplayPath() {
        return this.parent.getDisplayPath() + DISPLAY_PATH_SEPARATOR + this.getDisplayName();
    }

    @Override
    @NotNull
    public String getDisplayPath(@NotNull Locale locale) {
        return this.parent.getDisplayPath(locale) + DISPLAY_PATH_SEPARATOR + this.getDisplayName(locale);
    }

    @Override
    @NotNull
    public String getRelativeDisplayPath(@Nullable Location fromLocation) {
        // Uses the locale of the current session's operator.
        return this.getRelativeDisplayPath(fromLocation, this.context.getUserSession().getOperator().getUserLocale());
    }

    @Override
    @NotNull
    public String getRelativeDisplayPath(@Nullable Location fromLocation, @NotNull Locale locale) {
        return locationUtilityFactory.createDisplayPathHelper().getRelativeDisplayPath(this, fromLocation, locale);
    }

    @Override
    @NotNull
    public String getGQLPath() {
        return gqlPath;
    }

    private String determineGQLPath() {
        // Parent path "/root/sites" and reference name "north" give "/root/sites/north".
        return this.parent.getGQLPath() + "/" + this.definition.getReferenceName();
    }

    @Override
    @NotNull
    public Location getParent() throws UnresolvableException {
        return this.parent;
    }

    @Override
    @NotNull
    public String getPersistentLookupString(boolean relocatable) {
        VirtualLocationLookupStringFormatter formatter = locationUtilityFactory.createVirtualLocationLookupStringFormatter();
        // The result depends only on the provider add-on name and the GQL path, so both flag
        // values give the same string, and getTransientLookupString matches it.
        return formatter.convertLocationToLookupString(this.definition.getProviderAddOnName(), this.getGQLPath());
    }

    @Override
    @NotNull
    public String getTransientLookupString() {
        return getPersistentLookupString(false);
    }

    public String getDataStoreId() {
        VirtualLocationLookupStringFormatter formatter = locationUtilityFactory.createVirtualLocationLookupStringFormatter();
        String id = formatter.convertLocationToLookupString(this.definition.getProviderAddOnName(), this.getGQLPath());
        // Each ':', '/' and '\\' becomes '_', so a lookup string "a:b/c" gives "a_b_c".
        id = id.replace(":", "_").replace("/", "_").replace("\\", "_");
        return id;
    }

    @Override
    @NotNull
    public String getReferenceName() {
        return this.definition.getReferenceName();
    }

    @Override
    @NotNull
    public Tree getTree() {
        // Virtual locations share their parent's tree.
        return this.parent.getTree();
    }

    @Override
    @NotNull
    public LocationType getType() {
        return this.definition.getLocationType();
    }

    @Override
    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> aspectAcceptor) {
        // This overload always searches in the DOWN direction.
        return virtualLocationAspectFinderFactory.create(this).find(this.context, aspectClass, aspectAcceptor, FindDirection.DOWN);
    }

    @NotNull
    public <T extends Aspect> Collection<T> find(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> aspectAcceptor, @NotNull FindDirection findDirection) {
        return virtualLocationAspectFinderFactory.create(this).find(this.context, aspectClass, aspectAcceptor, findDirection);
    }

    @NotNull
    @Override
    public <T extends Aspect> T getAspect(@NotNull Class<T> aspectClass) throws NoSuchAspectException {
        final AspectFactory<T, Object> aspectFactory = getAspectFactory(aspectClass);
        // A null factory means the definition has no factory for this class, reported with the
        // class name and this reference name.
        if( aspectFactory == null ) {
            throw new NoSuchAspectException(getNoSuchAspectMessage(aspectClass));
        }
        // The raw AspectFactory cast lets the Object user data be passed without generic checks,
        // and the result is cast back to T unchecked.
        return (T) ((AspectFactory) aspectFactory).create(this, this.getUserDataForAspect(aspectClass));
    }

    @NotNull
    private String getNoSuchAspectMessage(@NotNull Class aspectClass) {
        return "Cannot find aspect " + aspectClass.getName() + " at " + getReferenceName();
    }

    public <T extends Aspect> boolean has(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> aspectAcceptor) {
        // Unlike the three-argument form, this passes neither the context nor a direction to the
        // finder.
        return virtualLocationAspectFinderFactory.create(this).has(aspectClass, aspectAcceptor);
    }

    @Nullable
    @Override
    public <T extends Aspect> T getAspectIfPresent(@NotNull Class<T> aspectClass) {
        return (T) virtualLocationAspectFinderFactory.create(this).getAspectIfPresent(aspectClass);
    }

    public <T extends Aspect> boolean has(@NotNull Class<T> aspectClass, @NotNull AspectAcceptor<? super T> aspectAcceptor, @NotNull FindDirection findDirection) {
        return virtualLocationAspectFinderFactory.create(this).has(this.context, aspectClass, aspectAcceptor, findDirection);
    }

    @Override
    public boolean hasAspect(@NotNull Class<? extends Aspect> aspectClass) {
        // Asks the definition directly instead of going through an aspect finder.
        return this.definition.hasAspect(this, aspectClass);
    }

    @Override
    public boolean hasParent() {
        // A virtual location always has a non-null parent.
        return true;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        locationUtilityFactory.createVisitable(this).accept(visitor);
    }

    @Nullable
    @Override
    public <T> T accept(@Nullable T parent, @NotNull TreeVisitor<T> visitor) {
        return locationUtilityFactory.createVisitable(this).accept(parent, visitor);
    }

    @NotNull
    @Override
    public Node toNode() {
        // Builds a new VirtualNode wrapper on each call.
        return new VirtualNode(this, locationUtilityFactory.createVirtualNodePathHelper());
    }

    @Override
    public boolean hasBackingCoreNode() {
        return false;
    }

    public CoreDataSession getCoreDataSession() {
        return context.getSession();
    }

    public boolean hasPresentValue() {
        // Same answer as hasAspect(PresentValue.class).
        return definition.hasAspect(this, PresentValue.class);
    }

    @NotNull
    public Set<Class<? extends Aspect>> getPotentialAspects() {
        return definition.getAspectClasses(this);
    }

    @Nullable
    @Override
    public <T extends Aspect> AspectFactory<T, Object> getAspectFactory(@NotNull Class<T> aspectClass) {
        return this.definition.getAspectFactory(aspectClass);
    }

    @Override
    public <T extends Aspect> boolean isAspectWritable(@NotNull Class<T> aspectClass) {
        return this.definition.isWritable(aspectClass);
    }

    @Nullable
    @Override
    public <T extends Aspect> AspectResolver<T> getAspectResolver(@NotNull Class<T> aspectClass) {
        return this.definition.getAspectResolver(this, aspectClass);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VirtualLocation that = (VirtualLocation) o;
        // Two instances with the same GQL path are equal even if their definitions differ.
        // hashCode uses the same field to stay consistent with this.
        return gqlPath.equals(that.gqlPath);
    }

    @Override
    public int hashCode() {
        return gqlPath.hashCode();
    }

    @Override
    public String toString() {
        // For example, "/root/sites/north@maps".
        return gqlPath + "@" + this.definition.getProviderAddOnName();
    }
}
