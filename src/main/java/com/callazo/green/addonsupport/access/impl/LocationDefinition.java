/*
 * Describes each kind of location as a LocationType paired with a prototype LocationBase, together
 * with its allowed parent and child kinds and its built-in aspect definitions. Each instance adds
 * itself to allLocationDefs in its constructor, so the order of the static fields fixes that
 * list's order. The static block runs after all fields are initialized and wires the parent-child
 * graph. Conversion of CoreNodes into locations is handed to LocationHelper, given a list of
 * candidate definitions such as all of them, or a definition's parents or children.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.impl.aspect.AspectDefinition;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Internal Use.
 * Maintains a list of LocationDefinition object. One for each valid type of location.
 *
 */
public class LocationDefinition {
    /**
     * Must be declared before the type fields: static initializers run in textual order, and each
     * constructor below appends to this list.
     */
    public final static List<LocationDefinition> allLocationDefs = new ArrayList<>();

    public final static LocationDefinition systemType = new LocationDefinition(LocationType.System, new SystemImpl());
    public final static LocationDefinition areaType = new LocationDefinition(LocationType.Area, new AreaImpl());
    public final static LocationDefinition equipmentType = new LocationDefinition(LocationType.Equipment, new EquipmentImpl());
    /**
     * Shares LocationType.Equipment with equipmentType but has its own prototype, so the type
     * alone does not identify the definition; custlocType likewise shares Area with areaType.
     */
    public final static LocationDefinition equipmentNotAttachedType = new LocationDefinition(LocationType.Equipment, new EquipmentNotAttachedImpl());
    public final static LocationDefinition siteType = new LocationDefinition(LocationType.Site, new SiteImpl());
    public final static LocationDefinition networkType = new LocationDefinition(LocationType.Network, new NetworkImpl());
    public final static LocationDefinition deviceType = new LocationDefinition(LocationType.Device, new DeviceImpl());
    public final static LocationDefinition driverType = new LocationDefinition(LocationType.Driver, new DriverImpl());
    public final static LocationDefinition groupType = new LocationDefinition(LocationType.Group, new GroupImpl());
    public final static LocationDefinition directoryType = new LocationDefinition(LocationType.Directory, new DirectoryImpl());
    public final static LocationDefinition custlocType = new LocationDefinition(LocationType.Area, new CustlocImpl());
    public final static LocationDefinition microblockType = new LocationDefinition(LocationType.Microblock, new MicroblockImplFactory().create());
    public final static LocationDefinition microblockComponentType = new LocationDefinition(LocationType.MicroblockComponent, new MicroblockComponentImpl());

    public final static List<LocationDefinition> geoTreeLocationDefs = Arrays.asList(systemType, areaType, custlocType, equipmentType, microblockType, microblockComponentType);

    private final List<LocationDefinition> parents;
    /**
     * Not final; it stays null until defineChildren runs for this definition in the static block,
     * which calls it once for each of the 13 definitions.
     */
    private List<LocationDefinition> children;
    private final List<AspectDefinition> aspects;
    private final LocationType type;
    /**
     * Prototype used to test nodes and create locations of this kind; for groupType it is a
     * GroupImpl built with its no-arg constructor.
     */
    private final LocationBase base;
    private final LocationHelper locationHelper;

    protected LocationDefinition(LocationType type, LocationBase base) {
        this.type = type;
        this.base = base;
        this.parents = new ArrayList<>();
        this.aspects = new ArrayList<>();
        this.locationHelper = new LocationHelper();
        allLocationDefs.add(this);
    }

    public static Location toAnyLocation(Context context, TreeBase tree, CoreNode node) {
        return new LocationHelper().toLocationHelper(context, tree, node, allLocationDefs);
    }

    public static Location toGeoTreeLocation(Context context, CoreNode node) {
        return new LocationHelper().toGeoTreeLocation(context, node);
    }
    public static Location toLocation(Context context, TreeBase tree, CoreNode node, LocationDefinition ... types) {
        return new LocationHelper().toLocation(context, tree, node, types);
    }

    public static LocationDefinition getDefinitionForType(LocationType type) {
        return new LocationHelper().getDefinitionForType(type);
    }

    public LocationType getType() {
        return type;
    }

    public LocationBase getBase() {
        return base;
    }

    public Location toLocation(Context context, TreeBase tree, CoreNode node) {
        return base.toLocation(context, tree, node);
    }

    public Location toParentLocation(Context context, TreeBase tree, CoreNode parentNode) {
        // Candidates are this definition's parents, as recorded by defineChildren and addParent.
        return locationHelper.toLocationHelper(context, tree, parentNode, parents);
    }

    public Location toChildLocation(Context context, TreeBase tree, CoreNode childNode) {
        return locationHelper.toLocationHelper(context, tree, childNode, children);
    }

    public List<Location> toChildrenLocations(Context context, TreeBase tree, List<CoreNode> childrenNodes) {
        List<Location> childrenLocations = new ArrayList<>(childrenNodes.size());
        for (CoreNode node : childrenNodes) {
            Location childLocation = locationHelper.toLocationHelper(context, tree, node, children);
            // Nodes for which the helper returns null are skipped, so the result can be shorter
            // than childrenNodes.
            if(childLocation != null)
                childrenLocations.add(childLocation);
        }
        return childrenLocations;
    }

    @SuppressWarnings("unchecked")
    public <T extends Aspect> T makeAspect(Context context, LocationBase location, Class<T> aspectClass) {
        AspectDefinition defn = RegistrySingleton.getAspectRegistry().getDefinitionFor(context, aspectClass);
        // Returns null unless the aspect's definition is registered for this kind, leaving
        // LocationBase.getAspectIfPresent to try providers.
        if (!aspects.contains(defn)) {
            return null;
        } else {
            return (T) defn.makeAspect(context, location);
        }
    }

    private void addParent(LocationDefinition parent) {
        parents.add(parent);
    }

    private void defineChildren(LocationDefinition ... myChildren) {
        // Each call appends this definition to every child's parents, so a kind listed by several
        // definitions gets several parents; equipmentType, for example, gets systemType, areaType
        // and deviceType.
        children = Arrays.asList(myChildren);
        for (LocationDefinition child: children) {
            child.addParent(this);
        }
    }

    public void addAspect(AspectDefinition defn) {
        aspects.add(defn);
    }

    public List<LocationDefinition> getParents() {
        return Collections.unmodifiableList(parents);
    }

    public String toString() {
        return base.getClass().getSimpleName();
    }

    public boolean hasAspect(Context context, LocationBase locationBase, Class<? extends Aspect> aspectClass) {
        AspectDefinition defn = RegistrySingleton.getAspectRegistry().getDefinitionFor(context, aspectClass);
        if (!aspects.contains(defn)) {
            return false;
        } else {
            // Being listed is not enough: the aspect must also be buildable for this location, so
            // the check builds an aspect and discards it.
            return defn.makeAspect(context, locationBase) != null;
        }
    }

    static {
        // Area, directory and custloc list themselves as children so they can nest; device lists
        // network and network lists device, so the two can alternate.
        systemType.defineChildren(areaType, siteType, groupType, equipmentType, equipmentNotAttachedType, directoryType, custlocType);
        areaType.defineChildren(areaType, equipmentType, equipmentNotAttachedType, custlocType);
        equipmentType.defineChildren(microblockType);
        equipmentNotAttachedType.defineChildren(microblockType);
        microblockType.defineChildren(microblockComponentType);
        microblockComponentType.defineChildren();
        siteType.defineChildren(networkType);
        networkType.defineChildren(deviceType);
        deviceType.defineChildren(driverType, equipmentType, networkType);
        driverType.defineChildren();
        directoryType.defineChildren(groupType, directoryType);
        groupType.defineChildren();
        custlocType.defineChildren(custlocType);
        // Driver becomes a parent of microblock without appearing among driver's children, so a
        // microblock's parent can resolve to a driver while a driver's children never include
        // microblocks.
        microblockType.addParent(driverType);
    }
}
