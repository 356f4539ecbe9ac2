/*
 * Exposes core nodes as a tree of DataEntry objects for the BACnet discovery view. createEntry
 * wraps each node as a device, network or site entry, or else as a plain CoreDataEntry. Entries
 * matched by the transparency filter are never shown: child listings put their descendants in
 * their place, and parent lookups climb past them. The public static predicates then pick routers,
 * controllers, imported devices, networks and sites from the visible entries. All reads use one
 * CoreDataSession, which is either opened by reset with a change watcher attached, or supplied by
 * the caller and then left open by close.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.commissioningtree.utility.DeleteNetworkNode;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcherGlobal;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetNetwork;
import com.callazo.green.core.data.CoreCMnetEquipmentNode;
import com.callazo.green.core.data.CoreCMnetHWDevice;
import com.callazo.green.core.data.CoreCMnetNetwork;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.data.CoreDataEntry;
import com.callazo.green.web.data.DataAccessLayer;
import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.DataEntry;
import com.callazo.green.web.data.DataEntryAddException;
import com.callazo.green.web.data.DataEntryDeleteException;
import com.callazo.green.web.data.DataEntryNotFoundException;
import com.callazo.green.web.data.GenericDataAttribute;
import com.callazo.green.web.servlets.lvl5.WebBrowserSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.TruePredicate;

public class BacnetDiscoveryDataAccessLayer implements DataAccessLayer {
    /**
     * Matches every entry that is not a device, network or site entry; such entries are hidden, so
     * listings and parent lookups pass through them to the visible nodes below or above.
     */
    private static Predicate TRANSPARENCY_FILTER = (o) -> !(o instanceof DeviceDataEntry)
            && !(o instanceof DiscoveryNetworkDataEntry)
            && !(o instanceof DiscoverySiteDataEntry);

    /**
     * Matches every virtual entry, whatever its class.
     */
    public static Predicate EQUIPMENT = (o) -> {
        DataEntry entry = (DataEntry) o;
        return entry.isVirtual();
    };

    /**
     * Like EQUIPMENT, but the wrapped core node must also be in category 1048576; a missing
     * CoreNode attribute makes the result false instead of throwing.
     */
    public static Predicate DRIVER = (o) -> {
        DataEntry entry = (DataEntry) o;
        CoreNode node = (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
        return entry.isVirtual() && (node != null && node.isInCategory(1048576));
    };

    //filter for bacnet devices (controllers and routers) in the discovery tool
    public static Predicate DEVICES = (o) -> BacnetDiscoveryDataAccessLayer.ROUTERS.evaluate(o)
            || BacnetDiscoveryDataAccessLayer.CONTROLLERS.evaluate(o);

    //filter for routers in the discovery tool
    public static Predicate ROUTERS = (o) -> {
        // DEVICES, declared above, reads this field only when it is evaluated, so the forward
        // reference is already set by then.
        DataEntry entry = (DataEntry) o;
        // The comparison is by reference, so only the canonical Boolean.TRUE instance matches; a
        // null or absent attribute gives false.
        return !entry.isVirtual() && entry.getAttribute(DiscoveryDataAttribute.IsRouter.attr()) == Boolean.TRUE;
    };

    //filter for controllers in the discovery tool
    public static Predicate CONTROLLERS = (o) -> {
        DataEntry entry = (DataEntry) o;
        return !entry.isVirtual() && entry.getAttribute(DiscoveryDataAttribute.IsController.attr()) == Boolean.TRUE;
    };

    public static Predicate IMPORTED = (o) -> {
        DataEntry entry = (DataEntry) o;
        return entry.getAttribute(DiscoveryDataAttribute.IsImported.attr()) == Boolean.TRUE;
    };

    /**
     * Passes only non-virtual routers or controllers that also carry the imported flag.
     */
    public static Predicate IMPORTED_DEVICES = (o) -> DEVICES.evaluate(o) && IMPORTED.evaluate(o);

    public static Predicate NETWORKS = (o) -> {
        DataEntry entry = (DataEntry) o;
        return entry.getAttribute(DiscoveryDataAttribute.IsNetwork.attr()) == Boolean.TRUE;
    };

    public static Predicate SITES = (o) -> {
        DataEntry entry = (DataEntry) o;
        return entry.getAttribute(DiscoveryDataAttribute.IsSite.attr()) == Boolean.TRUE;
    };

    /**
     * Session used by every read; opened by reset or handed in by the caller.
     */
    CoreDataSession cds;
    WebBrowserSession wbs;
    ChangeWatcherGlobal dataListener;
    ChangeWatchContext notifier;
    /**
     * False when the caller supplied the session: close then leaves it open and reset refuses to
     * run.
     */
    boolean closeSession = true;

    /**
     * Carries out deletes together with their audit records; used by delete.
     */
    protected DeleteNetworkNode cleanDelete = new DeleteNetworkNode();

    public BacnetDiscoveryDataAccessLayer(final WebBrowserSession session, final ChangeWatcherGlobal listener) {
        wbs = session;
        dataListener = listener;
        // reset opens this layer's own session and registers listener with its watch context.
        reset();
        // The returned cache manager is not stored; getDiscoveryCacheManager asks the session
        // again each time.
        session.getDiscoveryCacheManager();
    }

    /**
     * Use this c'tor to open a data access layer on which all read operations run within the given
     * CoreDataSession. This contructor does not set up a change watcher.
     * @param session the CoreDataSession to use.
     */
    public BacnetDiscoveryDataAccessLayer(CoreDataSession session){
        // Set first so that close never closes a session this layer does not own and reset throws
        // instead of replacing it.
        closeSession = false;
        cds = session;
        // No watch context exists here, and registered, unregister and unregisterAll dereference
        // notifier, so they need the other constructor.
        notifier = null;
        if (session.getUserSession() instanceof WebBrowserSession){
            this.wbs = (WebBrowserSession) session.getUserSession();
        }
    }

    @Override
    public Predicate bindFilter(Predicate filter) {
        return filter;
    }

    @Override
    public void commit() {
        cds.commit();
    }

    @Override
    public void reset() {
        if (!closeSession) {
            throw new IllegalStateException("Can't reset a BACnetDiscoveryDataAccessLayer with an unclosable session");
        }
        try {
            // Replaces cds and notifier with a newly opened session and its watch context.
            cds = CoreDataSession.open(wbs, 9);
            notifier = ChangeWatchContext.getWatchContext(cds);

            //watch for changes to the discovery data
            HashSet<ChangeProperty> properties = new HashSet<ChangeProperty>();
            properties.add(ChangeProperty.USB_COMM_ENABLED);
            properties.add(ChangeProperty.USB_ROUTER_ENABLED);
            notifier.addGlobalWatchForAllAttributes(dataListener, properties, true);

            // A listener that also implements ChangeSetWatcher is registered a second time to
            // receive change sets.
            if(dataListener instanceof ChangeSetWatcher)
                notifier.addChangeSetWatcher((ChangeSetWatcher)dataListener);
        } catch (CoreDatabaseException e) {
        }
    }

    @Override
    public DataAttribute getAttributeConstant(String id) {
        return GenericDataAttribute.create(id);
    }

    @Override
    public DataEntry queryById(Object id) throws DataEntryNotFoundException {
        try {
            // The id must be a Long node id; any other type fails with ClassCastException.
            CoreNode node = cds.getNode((Long) id);
            return createQueryEntry(node);
        } catch (CoreNotFoundException cnfe) {
            throw new DataEntryNotFoundException("Failed to find DataEntry " + id, cnfe);
        }
        catch (CoreDataSession.ZombieException e) {
            // A closed session is reported to callers as a missing entry.
            throw new DataEntryNotFoundException("Location closed ", e);
        }
    }

    @Override
    public DataEntry queryByPath(String path) throws DataEntryNotFoundException {
        try {
            // The path is evaluated from the session root.
            CoreNode node = cds.getRoot().evalToNode(path);
            return createQueryEntry(node);
        } catch (CoreExpressionException cnfe) {
            throw new DataEntryNotFoundException("Failed to find DataEntry " + path, cnfe);
        }
        catch (CoreDataSession.ZombieException e) {
            throw new DataEntryNotFoundException("Location closed ", e);
        }
    }

    @Override
    public DataEntry queryByRelativePath(DataEntry startEntry, String relativePath) throws DataEntryNotFoundException {
        try {
            CoreNode startNode = getCoreNode(startEntry);
            // For a virtual entry, the search starts from the node of its linked entry instead.
            if (startEntry.isVirtual()) {
                startNode = getCoreNode(startEntry.getVirtualEntry());
            }
            CoreNode node = startNode.evalToNode(relativePath);
            return createQueryEntry(node);
        } catch (CoreExpressionException e) {
            throw new DataEntryNotFoundException("Failed to find DataEntry " + relativePath + " at " + startEntry.getPath(), e);
        }
        catch (CoreDataSession.ZombieException e) {
            throw new DataEntryNotFoundException("Location closed ", e);
        }
    }

    /**
     * Example: a node that maps to a plain CoreDataEntry resolves to the nearest device, network
     * or site entry above it; if getParent finds none, the lookup fails.
     */
    private DataEntry createQueryEntry(CoreNode node) throws DataEntryNotFoundException {
        DataEntry entry = createEntry(node);
        if (isTransparent(entry)) {
            entry = getParent(entry);
            if (entry == null) {
                throw new DataEntryNotFoundException("DataEntry " + node + " is not an equipment or device or a child of one");
            }
        }
        return entry;
    }

    /**
     * Cases are tested in order and the first match wins, so a link node is classified by its
     * target rather than by itself.
     */
    protected DataEntry createEntry(CoreNode node) throws DataEntryNotFoundException {

        // equipment link nodes are resolved to their target
        if (node.isInCategory(268435456)) {
            try {
                node = node.getCoreNodeAttribute(CoreNode.TARGET);
            } catch(CoreNotFoundException e) {
                throw new DataEntryNotFoundException("Could not find the target of an equipment link node", e);
            }
        }

        if(node.isDiscovered()){
            throw new DataEntryNotFoundException(node.getPath() + " we don't use the old bacnet discovery nodes in the new discovery");
        }

        if(node instanceof CoreBACnetHWDevice){
            return new BacnetDeviceDataEntry((CoreBACnetHWDevice) node, this);
        }

        // An equipment node in either category counts as a device only when getVirtualEntry finds
        // its linked entry; otherwise the lookup fails.
        if(node instanceof CoreBACnetEquipmentNode && ( node.isInCategory(2105344) || node.isInCategory(3145728))) {
            DeviceDataEntry entry = new BacnetDeviceDataEntry((CoreBACnetEquipmentNode) node, this);
            if (entry.getVirtualEntry() == null){
                throw new DataEntryNotFoundException(node.getPath() + " is not attached to a device");
            } else {
                return entry;
            }
        }

        if (node instanceof CoreCMnetHWDevice) {
            return new CmnetDeviceDataEntry((CoreCMnetHWDevice) node, this);
        }

        // The CMnet branch accepts only the first of the two categories used for BACnet.
        if(node instanceof CoreCMnetEquipmentNode && (node.isInCategory(2105344))) {
            DeviceDataEntry entry = new CmnetDeviceDataEntry((CoreCMnetEquipmentNode) node, this);
            if (entry.getVirtualEntry() == null){
                throw new DataEntryNotFoundException(node.getPath() + " is not attached to a device");
            } else {
                return entry;
            }
        }

        // Both network types share one entry class.
        if (node instanceof CoreBACnetNetwork || node instanceof CoreCMnetNetwork){
            return new DiscoveryNetworkDataEntry((CoreNetwork)node, this);
        }

        if (node instanceof CoreSiteNode) {
            return new DiscoverySiteDataEntry((CoreSiteNode) node, this);
        }

        // Anything else becomes a plain entry, which the transparency filter then hides.
        return new CoreDataEntry(node, null);
    }

    private CoreNode getCoreNode(DataEntry entry) {
        // Core entries hold their node directly; other entries carry it as the CoreNode attribute,
        // which may be null.
        if (entry instanceof CoreDataEntry) {
            return ((CoreDataEntry) entry).getCoreNode();
        }
        return (CoreNode) entry.getAttribute(DiscoveryDataAttribute.CoreNode.attr());
    }

    @Override
    public List<DataEntry> getVirtualReferences(DataEntry entry) {
        // Only non-virtual entries whose node is a hardware device have references; every other
        // case returns an empty list.
        if (!entry.isVirtual()) {
            try {
                CoreNode node = cds.getNode((Long) entry.getId());
                if (node instanceof CoreHWDevice) {
                    CoreHWDevice device = (CoreHWDevice) node;
                    List<DataEntry> entries = new ArrayList<DataEntry>();
                    List<CoreEquipmentNode> equipmentChildren = device.getEquipment(true);
                    if (!equipmentChildren.isEmpty()) {
                        // Each equipment child becomes a CMnet or a BACnet device entry, depending
                        // on the node's class.
                        for (CoreEquipmentNode equipment : equipmentChildren) {
                            if (equipment instanceof CoreCMnetEquipmentNode) {
                                entries.add(new CmnetDeviceDataEntry((CoreCMnetEquipmentNode) equipment, this));
                            } else {
                                entries.add(new BacnetDeviceDataEntry((CoreBACnetEquipmentNode) equipment, this));
                            }
                        }
                    }
                    return entries;
                }
            } catch (CoreNotFoundException e) {
                // no such node; fall through to an empty list
            }
        }
        return Collections.emptyList();
    }

    @Override
    public List<DataEntry> getChildren(DataEntry parent) {
        // A null filter is later replaced by one that accepts everything.
        return getFilteredChildren(parent, null, false);
    }

    /**
     * This method does the appropriate filtering of bad entries.
     */
    @Override
    public boolean hasFilteredChildren(DataEntry parent, Predicate filter) {
        // Stops at the first matching child, so the full list is never built.
        return getFilteredChildren(parent, filter, true).size()>0;
    }

    /**
     * This method does the appropriate filtering of bad entries.
     */
    @Override
    public List<DataEntry> getFilteredChildren(DataEntry parent, Predicate filter) {
        return getFilteredChildren(parent, filter, false);
    }

    /**
     * When bailOnFirstChild is true, the method returns as soon as at least one child has passed
     * the filter, so hasFilteredChildren need not collect every matching child.
     */
    protected List<DataEntry> getFilteredChildren(DataEntry parent, Predicate filter, boolean bailOnFirstChild) {
        List<DataEntry> children = new ArrayList<DataEntry>();
        CoreNode node;
        if (parent == null) {
            // With no parent, the listing starts at the network tree under trees.
            node = cds.getRoot().getExpectedChild("trees").getExpectedChild("network");
        }
        else
        {
            // Virtual device entries are leaves and list no children.
            if(parent.isVirtual() && parent instanceof DeviceDataEntry) {
                return children;
            }
            node = getCoreNode(parent);
        }
        // The core children keep their sorted order, and the descendants of a hidden child appear
        // at that child's position.
        Iterator<CoreNode> coreChildren = node.getSortedChildren().iterator();
        while (coreChildren.hasNext()) {
            try {
                CoreNode coreNode = coreChildren.next();
                if (filter == null) {
                    filter = TruePredicate.INSTANCE;
                }
                DataEntry childEntry = createEntry(coreNode);
                // Hidden entries are not listed; their children are listed in their place,
                // recursively and with the same filter. Example: network, then plain node, then
                // device gives the device as a direct child of the network.
                if (isTransparent(childEntry)) {
                    children.addAll(getFilteredChildren(childEntry, filter, bailOnFirstChild));
                } else if (filter.evaluate(childEntry)) {
                    children.add(childEntry);
                }
                // Checked after every child, including hidden children whose descendants matched.
                if (bailOnFirstChild && !children.isEmpty()) {
                    return children;
                }

            } catch (CJException e) {
                // skip children that have no discovery entry
            }
        }
        return children;
    }

    protected boolean isTransparent(DataEntry entry) {
        // Protected, so subclasses can change which entries are hidden.
        return TRANSPARENCY_FILTER != null && TRANSPARENCY_FILTER.evaluate(entry);
    }

    @Override
    public DataEntry getParent(DataEntry child) {
        // A virtual entry takes the parent of its linked entry.
        if(child.isVirtual()) {
            return getParent(child.getVirtualEntry());
        } else {
            try {
                CoreNode node = getCoreNode(child);
                // A root node or a node of type 5 has no parent entry; the null lets
                // createQueryEntry report the node as not found.
                if (node.getParent() == null || node.getNodeType() == 5) {
                    return null;
                }
                DataEntry entry = createEntry(node.getParent());
                // Recursion skips every hidden parent until it reaches a device, network or site
                // entry, or null.
                if (isTransparent(entry)) {
                    entry = getParent(entry);
                }
                return entry;
            } catch (CJException e) {
                // Failures are rethrown unchecked, with the entry path in the message.
                throw new CJRuntimeException( "Could not get parent for " + child.getPath() + ": " + e.getMessage());
            }
        }
    }

    @Override
    public void delete(DataEntry entry) throws DataEntryDeleteException {
        // Deletion is refused while any descendant is busy; the message key and path are passed on
        // for the caller to format.
        if(new NetworkStatus().isDescendantBusy(getCoreNode(entry))) {
            throw new DataEntryDeleteException("Node_has_busy_descendents_cant_delete", new String[]{entry.getPath()});
        }

        try {
            CoreNode node = getCoreNode(entry);
            cleanDelete.deleteWithAudit(node);
        } catch (CJException e) {
            throw new DataEntryDeleteException("Failed_to_delete_node", new String[] { entry.getPath()});
        }
    }

    /**
     * Opens an audit transaction for the session's operator, stores it on the session, then
     * disables auditing on that session.
     */
    private void startAudit(CoreNode node, String summary)
    {
        AuditLog auditlog = AuditLog.beginTransaction(node.getSession().getOperator(), node , summary);
        node.getSession().setAuditLog(auditlog);
        node.getSession().setAuditEnabled(false);
    }

    @Override
    public DataEntry add(DataEntry parent, Object type) throws DataEntryAddException {
        /*call createChildByClone here*/
        String pathDiscoveredNetwork = "/defs/master/bacnet/new_equipment";
        // The clone is placed under the geographic tree, found from the session root.
        CoreNode parentNode = cds.getRoot().getExpectedChild("trees").getExpectedChild("geographic");
        // Started before cloning, so the clone is made inside the audit transaction.
        startAudit(parentNode, "Configuring System");
        // Clones the template at pathDiscoveredNetwork; the result is cast to a BACnet equipment
        // node.
        CoreBACnetEquipmentNode node = (CoreBACnetEquipmentNode) CloneNodeHelper.createChildByClone(parentNode, pathDiscoveredNetwork, true);
        try {
            // If setting the definition fails, the clone stays in place and the failure is
            // ignored.
            node.setDefinition("temporary_definition");
        } catch(CJException e) {
            //not something we care about
        }
        // Returned as a plain entry, not a device entry.
        return new CoreDataEntry(node, null);
    }

    @Override
    public void register(Object key, DataEntry registerMe, Set attributes, boolean structural) {
    }

    @Override
    public boolean registered(Object key, Object entryId) {
        // Delegates to the watch context opened by reset; the id must be a Long.
        return notifier.isWatched(key, (Long) entryId);
    }

    @Override
    public void unregister(Object key, Object entryId) {
        notifier.removeWatch(key, (Long) entryId);
    }

    @Override
    public void unregisterAll() {
        notifier.removeAllWatches();
    }

    protected DeviceDiscoveryCacheManager getDiscoveryCacheManager() {
        if(wbs != null) {
            return wbs.getDiscoveryCacheManager();
        } else {
            /*wbs is null when the session's user session is not a WebBrowserSession.
            */
            return null;
        }
    }

    @Override
	public void close() {
        // Only a session this layer opened is closed; a supplied session stays with its owner.
        if (closeSession && cds != null) {
            cds.close();
        }
        // Closed separately; a layer built on a supplied session has no watch context, so this
        // step is skipped.
        if (notifier != null) {
            notifier.close();
        }
	}
}
