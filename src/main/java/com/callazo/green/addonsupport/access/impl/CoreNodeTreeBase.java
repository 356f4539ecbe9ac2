package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationSorter;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.navigation.CMnetEquipmentNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.CMnetMicroblockComponentNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.CMnetMicroblockNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.CoreNodeNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.ExecBMicroblockComponentNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.ExecBMicroblockNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.NormalCoreNodeNavigationStrategy;
import com.callazo.green.addonsupport.access.location.impl.ProvidedLocationManagerImpl;
import com.callazo.green.addonsupport.access.location.impl.ProvidedLocationManagerImplSingleton;
import com.callazo.green.addonsupport.access.location.impl.virtual.children.ChildrenAssistant;
import com.callazo.green.addonsupport.access.util.LocationSortProcessor;
import com.callazo.green.common.CJProduct;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.directaccess.CoreNodeLocationInternal;
import com.callazo.green.directaccess.LocationInternal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal base class for trees that contain locations and subclasses of the
 * {@link LocationBase} class.
 */
public abstract class CoreNodeTreeBase extends TreeBase
{
    private final Context context;
    private final LocationSortProcessor locationSortProcessor;

    private final CoreNodeNavigationStrategy normalNavigation;
    private final CoreNodeNavigationStrategy cmnetEqupimentNavigation;
    private final CoreNodeNavigationStrategy execBMicroblockNavigation;
    private final CoreNodeNavigationStrategy cmnetMicroblockNavigation;
    private final CoreNodeNavigationStrategy execBSubMicroblockNavigation;
    private final CoreNodeNavigationStrategy cmnetSubMicroblockNavigation;

    public CoreNodeTreeBase(SystemAccess access, String rootPath) throws UnresolvableException
    {
        this(access, rootPath, false);
    }

    public CoreNodeTreeBase(SystemAccess access, String rootPath, boolean isNetTree) throws UnresolvableException
    {
        super(access, rootPath);
        this.context = ((SystemAccessImpl) access).getContext();
        this.locationSortProcessor = new LocationSortProcessor();
        this.normalNavigation = new NormalCoreNodeNavigationStrategy(isNetTree);
        this.cmnetEqupimentNavigation = new CMnetEquipmentNavigationStrategy();
        this.execBMicroblockNavigation = new ExecBMicroblockNavigationStrategy();
        this.cmnetMicroblockNavigation = new CMnetMicroblockNavigationStrategy();
        this.execBSubMicroblockNavigation = new ExecBMicroblockComponentNavigationStrategy();
        this.cmnetSubMicroblockNavigation = new CMnetMicroblockComponentNavigationStrategy();
    }

    CoreNodeTreeBase(SystemAccess access, Location root, boolean isNetTree, LocationSortProcessor locationSortProcessor) throws UnresolvableException
    {
        super(access, root);
        this.context = ((SystemAccessImpl)access).getContext();
        this.locationSortProcessor = locationSortProcessor;
        this.normalNavigation = new NormalCoreNodeNavigationStrategy(isNetTree);
        this.cmnetEqupimentNavigation = new CMnetEquipmentNavigationStrategy();
        this.execBMicroblockNavigation = new ExecBMicroblockNavigationStrategy();
        this.cmnetMicroblockNavigation = new CMnetMicroblockNavigationStrategy();
        this.execBSubMicroblockNavigation = new ExecBMicroblockComponentNavigationStrategy();
        this.cmnetSubMicroblockNavigation = new CMnetMicroblockComponentNavigationStrategy();
    }

    @Override
    public boolean hasParent(@NotNull Location location)
    {
        try
        {
            // Parent existence is tested by attempting the lookup, so this costs a full parent
            // resolution.
            getParent(location);
            return true;
        }
        catch (UnresolvableException ignore)
        {
            return false;
        }
    }

    @NotNull
    public Location getParent(@NotNull Location location) throws UnresolvableException
    {
        return location.getParent();
    }

    /**
     * This should NOT return a View Descriptor!
     * Return only REAL locations.  Locations that have their own view descriptors.
     */
    public Location getCoreNodeParent(LocationBase location) throws UnresolvableException
    {
        try
        {
            // The parent node found may not itself map to a location; toParentLocation returning
            // null is turned into an exception below.
            CoreNode parentNode = getParentNode(location.getNode(), location.getType());

            Location retLocation = location.getLocationDefinition().toParentLocation(context, this, parentNode);

            if(retLocation != null) return retLocation;

            throw new UnresolvableException("Cannot get parent of " + location);
        }
        catch (CoreNotFoundException e)
        {
            throw new UnresolvableException("Cannot get parent of " + location, e);
        }
    }

    /**
     * This returns a CoreNode whose corresponding Location is supposed to be the "parent" of the location being sought for the specified child node in the GEO tree.
     * It may NOT be a node whose LocationType would match the LocationType of the desired child Location!
     * It may not even be a node that can be translated into a Location!
     * This case must be handled by the caller.
     *
     * @param child the child node in the GEO tree.
     * @param desiredChildLocationType the LocationType of the Location that actually represents the desired child.
     * @return the CoreNode that can reliably be used to locate the parent of the child.
     * @throws CoreNotFoundException if the parent node cannot be found for this child.
     */
    @NotNull
    protected CoreNode getParentNode(@NotNull CoreNode child, @NotNull LocationType desiredChildLocationType) throws CoreNotFoundException
    {
        CoreNodeNavigationStrategy strategy = getNavigationStrategy(child, desiredChildLocationType);
        return strategy.getParentNode(child);
    }

    /**
     * Gets a bool indicating if this location is allowed.  For instance, if this is the GEO subtree then
     * anything under an equipment shouldn't be allowed, and if this is the NET subtree then anything under custloc
     * shouldn't be allowed
     * @return true if the location is allowed in this subtree
     */
    protected boolean isLocationAllowed(@NotNull Location location)
    {
        return getAllowedLocationTypes().contains(location.getType());
    }
//===================================================================================================================
//                              GET CHILDREN: COMBINING CORE NODE AND PROVIDED CHILDREN (USING SORTING)
//===================================================================================================================

    @Override
    @NotNull
    public Collection<Location> getChildren(@NotNull Location location, @NotNull LocationSorter sort)
    {
        // Core node children come first and provided children are appended, then the combined list
        // is sorted unless the sorter is core node aware.
        Collection<Location> children = new ArrayList<Location>();

        //we need to know if we are operating on a virtual node xor a backed by core node
        //  virtual nodes must only return custom children.
        //  Non virtual nodes first get the locations that really exist in the core node
        //      and then add any custom children that are virtual

        if(((LocationInternal)location).hasBackingCoreNode())
        {
            children.addAll(getCoreNodeChildren(location, sort));
        }

        addProvidedChildren(location, children, sort);
        return children;
    }

    /**
     * This returns all of the Locations that are backed by actual CoreNodes in the data model
     */
    public Collection<Location> getCoreNodeChildren(@NotNull Location location, @NotNull LocationSorter sort)
    {
        LocationBase locationBase = (LocationBase)location;
        CoreNode coreNode = locationBase.getNode();

        CoreNodeNavigationStrategy strategy = getNavigationStrategy(coreNode, location.getType());
        List<CoreNode> nodes = strategy.getChildrenNodes(coreNode);

        if(locationSortProcessor.isCoreNodeAware(sort))
        {
            //core node aware sorters sort the nodes BEFORE the locations are constructed

            return locationBase.getLocationDefinition().toChildrenLocations(context, this, locationSortProcessor.doCoreNodeAwareSort(sort, nodes, isNetworkTree()));
        }
        else
        {
            //otherwise the constructed locations are sorted

            return locationSortProcessor.doSort(sort, locationBase.getLocationDefinition().toChildrenLocations(context, this, nodes));
        }
    }

    public boolean isNetworkTree()
    {
        // 32 is the network tree category, as documented on getTreeCategory.
        return getTreeCategory() == 32;
    }

    /**
     * Adds the provided (virtual) children of this Location to the given collection.
     * Unless the sorter is core node aware, the combined collection is then sorted.
     *
     * @param location to get the provided children of
     */
    private void addProvidedChildren(@NotNull Location location, Collection<Location> children, @NotNull LocationSorter sorter)
    {
        ChildrenAssistant childrenAssistant = getChildrenAssistant();
        List<Location> providedLocations = childrenAssistant.getChildren(context, location);
        if(providedLocations.isEmpty()) return;

        children.addAll(providedLocations);

        //Now that we constructed some custom locations that we don't actually call back into methods on
        // the context for, we need to do some custom sorting.
        //For people using the ComparatorLocationSorter, all of the Virtual Locations will be given a "0"
        // comparison when compared and sorted.
        //
        //The default behavior here is to sort the combined list, so since the pre-filled list has some virtuals
        // with a 0 value, they will get mixed into the list
        if(!locationSortProcessor.isCoreNodeAware(sorter))
        {
            locationSortProcessor.doSort(sorter, children);
        }
    }

    @Override
    @NotNull
    public Location getChild(@NotNull Location location, @NotNull String referenceName) throws UnresolvableException
    {
        //some child might exist both in the core node, AND as a provided thing, need to handle that case.

        //if we get the child by the reference name from the ProvidedChildren, and when re-constructing to an anyLocation,
        // it will be reported as the wrong type...  that isn't prevented at the moment

        try
        {
            // Core node children take precedence over provided children with the same reference
            // name.
            return getCoreNodeChildLocation(location, referenceName);
        }
        catch (UnresolvableException e)
        {
            ChildrenAssistant childrenAssistant = getChildrenAssistant();
            return childrenAssistant.getChild(context, location, referenceName);
        }
    }

    private ChildrenAssistant getChildrenAssistant()
    {
        ProvidedLocationManagerImpl providedLocationManager = ProvidedLocationManagerImplSingleton.getProvidedLocationManager();
        return providedLocationManager.getChildrenAssistant();
    }

    @NotNull
    public Location getCoreNodeChildLocation(@NotNull Location location, @NotNull String referenceName) throws UnresolvableException
    {
        CoreNode coreNode = null;
        try
        {
            coreNode = getChildNode(location, referenceName);
        }
        catch (CoreNotFoundException e)
        {
            throw new UnresolvableException("Cannot find child of " + location + " with reference name " + referenceName);
        }

        LocationBase lb = (LocationBase)location;
        Location ret = lb.getLocationDefinition().toChildLocation(context, this, coreNode);

        if(ret != null) return ret;

        throw new UnresolvableException("Cannot convert child of " + location + " with reference name " + referenceName + " into a Location");
    }

    @Nullable
    private CoreNode getChildNode(@NotNull Location location, @NotNull String referenceName) throws CoreNotFoundException
    {
        LocationBase locationBase = (LocationBase) location;
        CoreNode coreNode = locationBase.getNode();
        LocationType type = locationBase.getType();

        CoreNodeNavigationStrategy strategy = getNavigationStrategy(coreNode, type);
        return strategy.getChildNode(coreNode, referenceName);
    }

    @Override
    public boolean hasChild(@NotNull Location location, @NotNull String referenceName)
    {
        try
        {
            getChildNode(location, referenceName);
            return true;
        }
        catch (CoreNotFoundException ignore)
        {
            return false;
        }
    }

    private CoreNodeNavigationStrategy getNavigationStrategy(@NotNull CoreNode node, @NotNull LocationType locationType)
    {
        switch (locationType)
        {
            case Equipment:
                // The CMnet test throws an integrity exception when the node has no equipment, so
                // every Equipment, Microblock and MicroblockComponent location must resolve to
                // one.
                return CoreEquipmentHelper.isCMnet(node) ? cmnetEqupimentNavigation : normalNavigation;

            case Microblock:
                return CoreEquipmentHelper.isCMnet(node) ? cmnetMicroblockNavigation : execBMicroblockNavigation;

            case MicroblockComponent:
                return CoreEquipmentHelper.isCMnet(node) ? cmnetSubMicroblockNavigation : execBSubMicroblockNavigation;

        }
        // Every other location type uses the normal strategy, built with this tree's network flag.
        return normalNavigation;
    }

    /**
     * Gets the tree category being used by this tree.
     * @return 16 for the geographic tree or 32 for the network tree
     */
    protected abstract int getTreeCategory();

    /**
     * Gets the list of allowed locations for this type of tree.
     * Do <strong>NOT</strong> include what the subtree might consider to be locations here.  There are only
     * the main classes of locations (Area, Equipment, Microblock, etc).
     *
     * @return the list of location types that this tree supports calling getChildren on
     */
    @NotNull
    protected abstract List<LocationType> getAllowedLocationTypes();

    /**
     * Gets the root roots for all of the accessible hierarchies under this root
     *
     * @return the accessible roots of this tree.
     */
    @NotNull
    public List<Location> getAccesssibleRoots()
    {
        final Location root = getRoot();
        // Without security domains, or for trees other than the geographic and network ones, no
        // walk is done; the geographic tree returns the system location instead of its root.
        if(!Operator.securityDomainsEnabled() || !(this instanceof GeoTree || this instanceof NetTree))
        {
            if(this instanceof GeoTree)
            {
                final CoreNode systemLocation = ((CoreNodeLocationInternal)root).getNode().getSession().getSystemLocation();
                return List.of(LocationDefinition.toAnyLocation(context, this, systemLocation));
            }
            return List.of(root);
        }

        final CoreNode rootNode = ((CoreNodeLocationInternal)root).getNode();

        final List<Location> results = new ArrayList<>();
        final int cat = this instanceof GeoTree ? 16 : 32;
        final TreeBase thisTree = this;

        try
        {
            new TreeWalker(true)
            {
                @Override
                protected void process(CoreNode node) throws Exception
                {
                    if(isAccessibleRoot(node))
                    {
                        results.add(LocationDefinition.toAnyLocation(context, thisTree, node));
                    }

                    // The walk stops descending at equipment and the second category, so nothing
                    // below them is reported as a root.
                    if(node.isInCategory(2105344) || node.isInCategory(3145728))
                    {
                        return;
                    }

                    // Children are restricted to this tree's category and sorted, so the results
                    // come out in a stable order.
                    walkChildrenList(CoreNodeUtility.sort(node.getChildrenByCategory(cat)));
                }

                private static boolean isAccessibleRoot(CoreNode node)
                {
                    if(node.hasViewPriv())
                    {
                        // A viewable node counts as a root when its parent is not viewable, or
                        // when it is node type 5 regardless of the parent.
                        return node.getNodeType() == 5 || !node.getParent().hasViewPriv();
                    }
                    else
                    {
                        return false;
                    }
                }
            }.start(rootNode);
        }
        catch (TreeWalkerException e)
        {
            // A walk failure is logged, and whatever roots were collected before it is still
            // returned.
            CJProduct.logFault("Unexpected exception", e);
        }

        return results;
    }
}
