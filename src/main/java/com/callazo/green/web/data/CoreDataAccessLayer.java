/*
 * Adapts a CoreDataSession node tree to the DataAccessLayer interface: lookups, parent and child
 * navigation, virtual references, add, delete, commit and reset all work on CoreNode objects,
 * which createCoreDataEntry wraps in the matching entry subclass. Paths starting with "-pointset",
 * and ids that are PointSetDataEntry objects, stand for simulated point-set entries that sit
 * between real nodes and are served by PointSetDataEntry rather than by the session. Visibility
 * comes from an AccessibilityMapper when one is set, either taken from a PlatformUserSession or
 * built by setOperator, and otherwise from the node's own privileges. Watches go to the session's
 * ChangeWatchContext using the watcher from setWatcher. Schedule-group deletes queue Change
 * notifications that commit publishes after the session commits.
 */
package com.callazo.green.web.data;

import com.callazo.green.ccn.discovery.CcnEquipmentBuilderData;
import com.callazo.green.ccn.util.CcnDeviceDataRetriever;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.Change;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.ChangeWatcher;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.NodeTypeSort;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.pagebuilders.ActionSetFileManager;
import com.callazo.green.core.sched.ScheduleGroupAuditor;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.utility.CloneNodeHelper;
import com.callazo.green.web.AccessibilityMapper;
import com.callazo.green.web.PlatformUserSession;
import com.callazo.green.web.discovery.bacnet.BacnetDiscoveryDataAccessLayer;
import com.callazo.green.web.util.SemanticTagEvalToNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.functors.TruePredicate;

/**
 * This DataAccessLayer implementation uses the CoreDataSession for access to the data.
 */
public class CoreDataAccessLayer implements DataAccessLayer {
    /**
     * The verbose flag of this trace decides whether a child that fails to convert is logged by
     * getFilteredChildren.
     */
    private final static CJTrace trace = new CJTrace(CoreDataAccessLayer.class);

    /**
     * reset replaces this session, and close closes it; every node lookup, audit log and commit
     * goes through it.
     */
    CoreDataSession session;
    /**
     * The watch context is bound to the current session, so reset discards it and fetches a new
     * one together with the new session.
     */
    ChangeWatchContext notifier;
    /**
     * The watcher handed to each addWatch call in register. Because it is read when register runs,
     * setWatcher must come first, or the watches are added with a null watcher.
     */
    ChangeWatcher watcher;
    /**
     * Stays null unless the session belongs to a PlatformUserSession or setOperator has run. While
     * it is null, accessibility falls back to CoreNode privilege checks.
     */
    AccessibilityMapper mapper;
    /**
     * Only setOperator sets this flag. A mapper borrowed from the PlatformUserSession is therefore
     * never closed by this layer; only one it built itself is closed.
     */
    boolean closeMapper = false;

    public CoreDataAccessLayer(CoreDataSession session) {
        this.session = session;
        notifier = ChangeWatchContext.getWatchContext(this.session);

        // have mapper loaded if we're the platform user session
        if (session.getUserSession() instanceof PlatformUserSession) {
            // The mapper is borrowed, not owned, which is why closeMapper stays false here.
            mapper = ((PlatformUserSession) session.getUserSession()).getAccessibilityMapper();
        }

    }
    
    /**
     * Replaces the accessibility mapper of this data layer with one built for the given operator.
     */
    public void setOperator(Operator operator) throws CJException {

        // A mapper taken from the platform session is left open, because closeMapper is still
        // false until the first setOperator call. Later calls close the mapper this layer built
        // the time before.
        if (closeMapper && mapper != null) {
            mapper.close();
        }

        mapper = new AccessibilityMapper(session.getUserSession(), operator);
        // The accessible trees are loaded at once, so later isNodeAccessible and isNodePrivileged
        // calls answer from the loaded mapper.
        mapper.loadAccessibleTrees();
        closeMapper = true;
    }

    /**
     * Opens a new session with the same mode argument that reset uses when it reopens, so both
     * paths get a session configured the same way.
     */
    public CoreDataAccessLayer(UserSession userSession) throws CJException {
        this(CoreDataSession.open(userSession, 13));
    }

    /**
     * Registers a watch with notifier that matches an entry and its children listening to the given properties.
     *
     * @param source       the source of change notifications
     * @param entry        the DataEntry being watched
     * @param properties   a set of properties being watched
     * @param structural   true if any structural change to the children should triggers callback
     */
    @Override
    public void register(Object source, DataEntry entry, Set properties, boolean structural) {
        // Simulated point-set entries have no node of their own, so the watch is placed on the id
        // of their real parent node.
        if (entry instanceof PointSetDataEntry) {
            notifier.addWatch(source, (Long) ((PointSetDataEntry) entry).getTrueParent().getId(), properties, watcher, structural);
        } else {
            notifier.addWatch(source, (Long)entry.getId(), properties, watcher, structural);
        }
    }

    /**
     * Unregisters the watch specified by source and id
     *
     * @param source the source of change notifications
     * @param id     the DataEntry's id being watched
     */
    @Override
    public void unregister(Object source, Object id) {
        // Callers may pass the simulated entry object itself as the id. It is mapped to its true
        // parent's id so that it matches the key used by register.
        if (id instanceof PointSetDataEntry) {
            notifier.removeWatch(source, (Long) ((PointSetDataEntry) id).getTrueParent().getId());
        } else {
            notifier.removeWatch(source, (Long)id);
        }
    }

    @Override
    public void unregisterAll() {
        // Clears every watch on the current context, not only those added by one source.
        notifier.removeAllWatches();
    }

    /**
     * @return true if the watch specified by source and entry has been registered
     */
    @Override
    public boolean registered(Object source, Object id) {
        if(id instanceof PointSetDataEntry) {
            return true; // not applicable to simulated entries (no nodes behind them anyway)
        }
        return notifier.isWatched(source, (Long)id);
    }

    public void setWatcher(ChangeWatcher watcher) {
        // A ChangeSetWatcher is also added to the context as a change-set listener. Any other
        // watcher is only stored and then used by later register calls.
        this.watcher = watcher;
        if (watcher instanceof ChangeSetWatcher) {
            notifier.addChangeSetWatcher((ChangeSetWatcher) watcher);
        }
    }

    @Override
    public DataEntry queryByPath(String filter) throws DataEntryNotFoundException {
        // Simulated point-set paths are resolved by PointSetDataEntry without touching the session
        // tree.
        if (filter.startsWith("-pointset")) {
            return PointSetDataEntry.getSimulatedEntry(filter, this);
        }

        try {
            // Absolute expressions are evaluated from the session root. Expression failures are
            // reported as not found, so callers see a single exception type.
            CoreNode coreNode = SemanticTagEvalToNode.evalToNodeWithTags(session.getRoot(), filter);
            return createCoreDataEntry(coreNode);
        } catch (CoreExpressionException e) {
            throw new DataEntryNotFoundException("Failed to queryByPath", e);
        }
    }

    @Override
    public DataEntry queryByRelativePath(DataEntry start, String filter) throws DataEntryNotFoundException {
        if (filter.startsWith("-pointset"))
            return PointSetDataEntry.getSimulatedEntry(filter, this);
        // Relative evaluation needs a real CoreNode to start from. A simulated start entry with a
        // path that is not a point-set path cannot be resolved.
        if (!(start instanceof CoreDataEntry))
            throw new DataEntryNotFoundException("Failed to queryByRelativePath");
        CoreDataEntry real = (CoreDataEntry) start;

        CoreNode evalFrom = real.getCoreNode();
        // "~prime" and "~color" are only allowed from a node in category 8192. The thrown messages
        // describe that as being on the equipment itself rather than on one of its points.
        if ("~prime".equals(filter) && !evalFrom.isInCategory(8192)) {
            throw new DataEntryNotFoundException("When using a CoreDataAccessLayer ~prime only works when actually ON an equipment, not for the points below it");
        } else if ("~color".equals(filter) && !evalFrom.isInCategory(8192)) {
            throw new DataEntryNotFoundException("When using a CoreDataAccessLayer ~color only works when actually ON an equipment, not for the points below it");
        }
        try {
            return createCoreDataEntry(SemanticTagEvalToNode.evalToNodeWithTags(evalFrom, filter));
        } catch (CoreExpressionException e) {
            throw new DataEntryNotFoundException("Failed to queryByRelativePath", e);
        }
    }

    @Override
    public DataEntry queryById(Object id) throws DataEntryNotFoundException {
        // A simulated entry serves as its own id, so it is handed back unchanged.
        if(id instanceof PointSetDataEntry)
            return (PointSetDataEntry)id;

        try {
            // Real ids must be Long node ids. Any other id type raises ClassCastException, which
            // the second catch turns into a not-found error that names the class.
            CoreNode coreNode = session.getNode((Long)id);
            return createCoreDataEntry(coreNode);
        } catch (CoreNotFoundException e) {
            throw new DataEntryNotFoundException(e.getMessage());
        } catch (ClassCastException e){
            throw new DataEntryNotFoundException("Invalid class "+id.getClass()+" for a CoreDataEntry id " + id);
        }
    }

    /**
     * Get optional list of virtual references conntected to the passed node.
     * If there are no virtual references, or if virtual references are not supported, return an empty list.
     * @param node The data entry to get the virtual list from.
     * @return A list (possibly empty) of virtual references associated with the passed node.
     */
    @Override
    public List<DataEntry> getVirtualReferences(DataEntry node) {
        List<DataEntry> virtuals = new ArrayList<>();

        if(node instanceof CoreDataEntry) {
            CoreNode coreNode = ((CoreDataEntry)node).getCoreNode();
            // Only one branch runs. A type-603 node gets CCN table references and a type-39 node
            // in tree 4 gets its schedule group. Any other node is probed in trees 1, 2, 4 and 8,
            // and each tree adds an entry only where a linked node exists.
            if(coreNode.getNodeType()==603) { // add a virtual reference to Ccn tables
                addVirtualCCNTablesToList(virtuals, coreNode);
            } else if(coreNode.getNodeType()==39 && coreNode.isInTree(4)) {
                 addVirtualScheduleGroupToList(virtuals, coreNode);
            } else { // try the virtual trees off the node itself
                addVirtualToList(virtuals, coreNode, 1);
                addVirtualToList(virtuals, coreNode, 2);
                addVirtualToList(virtuals, coreNode, 4);
                addVirtualToList(virtuals, coreNode, 8);
            }
        }

        return virtuals;
    }

    /**
     * For each type-71 child of the node's device, the counterpart of that child in tree 1 is
     * found, and its type-73 child is added. A CJException stops the loop, but entries already
     * added stay in the list.
     */
    protected void addVirtualCCNTablesToList(List<DataEntry> virtuals, CoreNode node) {
        try {
            List<CoreNode> equipmentWithTables = node.findMyDevice().getChildrenByType((short) 71);
            for(CoreNode equipmentWithTable : equipmentWithTables) {
                CoreNode equNode = equipmentWithTable.findInTree(1);
                virtuals.add(createCoreDataEntry(equNode.getChildByType((short) 73)));
            }
        } catch (CJException ignored) {
        }
    }

    protected void addVirtualScheduleGroupToList(List<DataEntry> virtuals, CoreNode node) {
        try {
            // The "$geo" expression is evaluated from the node, and the type-620 child of the
            // result becomes the virtual reference. Any lookup failure leaves the list unchanged.
            CoreNode virtualSchedule = node.evalToNode("$geo").getChildByType((short) 620);
            virtuals.add(createCoreDataEntry(virtualSchedule));
        } catch (CJException ignored) {
        }
    }

    protected void addVirtualToList(List<DataEntry> virtuals, CoreNode node, int treeType) {
        try {
            CoreNode virtNode = node.findInTree(treeType);
            // Only nodes in category 268435456 are added. createCoreDataEntry wraps them as
            // CoreLinkedNodeDataEntry, so the reference resolves to the link's target.
            if(virtNode.isInCategory(268435456)) {
                virtuals.add(createCoreDataEntry(virtNode));

            }
        } catch (CJException ignored) {
        }
    }

    @Override
    public DataEntry getParent(DataEntry child) {
        // A virtual entry is resolved through the entry it stands for, so parents always come from
        // the real tree.
        if(child.isVirtual()) {
            return getParent(child.getVirtualEntry());
        }

        if(child instanceof PointSetDataEntry) {
            return ((PointSetDataEntry)child).getTrueParent();
        }

        if(child instanceof CoreDataEntry) {
            try {
                CoreDataEntry coreChild = (CoreDataEntry)child;
                CoreNode node = coreChild.getCoreNode();
                // A node with no parent, or a type-5 node, counts as top level and gets a null
                // parent, even if type 5 has a parent in the session.
                if(node.getParent() == null || node.getNodeType()==5) {
                    return null;
                }

                CoreDataEntry entry = createCoreDataEntry(node.getParent());
                // When the parent holds simulated point sets, the returned parent is the simulated
                // set that contains this child, not the real node above it.
                if(!PointSetDataEntry.hasSimulatedChildren(entry)) {
                    return entry;
                }

                return PointSetDataEntry.getSimulatedParent(createCoreDataEntry(node), entry);
            } catch (DataEntryNotFoundException e) {
                throw new CJRuntimeException("Could not get parent for "+child.getPath()+": "+e.getMessage());
            }
        }

        throw new CJRuntimeException("Child "+child.getPath()+" is a "+child.getClass()+" it should be a CoreDataEntry");
    }

    @Override
    public List getChildren(DataEntry parent) {
        // TruePredicate keeps every child. No accessibility check is made here; that check only
        // comes from a predicate built by bindFilter.
        return getFilteredChildren(parent, TruePredicate.INSTANCE);
    }

    @Override
    public boolean hasFilteredChildren(DataEntry entry, Predicate predicate) {
        // With bailOnFirstChild set, the scan stops at the first child that passes, so the size
        // check never converts the whole child list.
        return getFilteredChildren(entry, predicate, true).size() > 0;
    }

    @Override
    public List getFilteredChildren(DataEntry parent, Predicate predicate) {
        return getFilteredChildren(parent, predicate, false);
    }

    public boolean isAccessible(CoreDataEntry entry){
        return isAccessible(entry.getCoreNode());
    }

    /**
     * Mirrors isAccessible but asks the mapper about privilege, not accessibility. Without a
     * mapper, the node's view privilege decides.
     */
    public boolean isPrivileged(CoreDataEntry entry){
        if (mapper == null){
            return entry.getCoreNode().hasViewPriv();
        }else{
            return mapper.isNodePrivileged(entry.getCoreNode());
        }
    }

    /**
     * A null parent stands for the level above the root and yields a list holding only the root
     * entry. A parent with simulated children is answered entirely by PointSetDataEntry. Otherwise
     * the real children, in sorted order or as given by the point set, are converted and filtered.
     * If bailOnFirstChild is set, at most one entry is returned.
     */
    protected List getFilteredChildren(DataEntry parent, Predicate predicate, boolean bailOnFirstChild) {
        List<DataEntry> children = new ArrayList<>();
        List<CoreNode> coreChildren = null;

        if(parent == null) {
            try {
                children.add(createCoreDataEntry(session.getRoot()));
            } catch (DataEntryNotFoundException ignored) { // this should never happen in core world
            }
            return children;
        }

        if(PointSetDataEntry.hasSimulatedChildren(parent)) {
            return PointSetDataEntry.getSimulatedChildren(parent, bailOnFirstChild);
        }

        if(parent instanceof CoreDataEntry) {
            CoreNode parentNode = ((CoreDataEntry) parent).getCoreNode();
            // Wrapped as unmodifiable, so the loop below cannot change the node's own sorted list.
            coreChildren = Collections.unmodifiableList(parentNode.getSortedChildren());
        } else if(parent instanceof PointSetDataEntry){
            PointSetDataEntry pointSet = (PointSetDataEntry)parent;
            coreChildren = pointSet.getTrueChildren();
        }

        if (coreChildren != null){
            for(CoreNode childNode : coreChildren) {
                try {
                    // A child that fails to convert, for example a link with no target, is
                    // dropped, and the remaining children are still returned.
                    DataEntry entry = createCoreDataEntry(childNode);
                    if (!predicate.evaluate(entry)) {
                        continue;
                    }
                    children.add(entry);
                    if(bailOnFirstChild) {
                        return children;
                    }
                } catch (CJException e) {
                    if (trace.verbose) {
                        // yes, I intend to display the stack trace here since this is bad
                        trace.error(e.getMessage(), e);
                    }
                    // when catching an exception here let it go, skip the DataEntry and move along
                }
            }
        }

        return children;
    }

    /**
     * Without a mapper, the node's view privilege decides. One exception applies: a type-5 node
     * named "geographic" that fails the normal check but has a "schedulegroups" child is
     * accessible if function privilege 4 is held. That lets schedule groups be reached without
     * full view rights on the node.
     */
    protected boolean isAccessible(CoreNode node){
        boolean accessable;
        if(mapper == null) {
            accessable =  node.hasViewPriv();
        } else {
            accessable = mapper.isNodeAccessible(node);
        }
        if (!accessable && node.getNodeType() == 5 && node.getReferenceName().equals("geographic")){
            if (node.hasChild("schedulegroups")){
                return node.hasFuncPriv(4);
            }
        }

        return accessable;
    }

    protected CoreDataEntry createCoreDataEntry(CoreNode coreNode) throws DataEntryNotFoundException {
        // The order of the checks matters: a node in category 268435456 becomes a linked entry
        // even if it would also match a later case. Example: a link node whose TARGET attribute
        // cannot be resolved raises DataEntryNotFoundException instead of falling back to a plain
        // entry.
        if (coreNode.isInCategory(268435456)){
            // The link node's own entry is kept inside the linked entry together with the resolved
            // target.
            CoreDataEntry entry = new CoreDataEntry(coreNode, this);
            try {
                CoreNode target = coreNode.getCoreNodeAttribute(CoreNodeConstants.TARGET);
                return new CoreLinkedNodeDataEntry(target, this, entry);
            } catch (CoreNotFoundException e) {
                throw new DataEntryNotFoundException("Could not find the target of a CoreLinkedNodeDataEntry", e);
            }
        } else if(coreNode.isInCategory(64)) {
            return new CoreMicroblockDataEntry(coreNode, this);
        } else if (coreNode.getNodeType() == 342 ||
                coreNode.getNodeType() == 343 ||
                coreNode.getNodeType() == 344 ||
                coreNode.getNodeType() == 345){
            return new CmnetTrendDataEntry(coreNode, this);
        }

        return new CoreDataEntry(coreNode, this);
    }

    @Override
    public DataAttribute getAttributeConstant(String attribute) {
        return CoreDataAttribute.create(attribute);
    }

    @Override
    public Predicate bindFilter(final Predicate filter) {
        // Accessibility is checked only after the caller's filter passes, because && stops at the
        // first false. Simulated point-set entries always pass without the filter being called,
        // and any other entry type is always rejected.
        return new Predicate() {
            @Override
            public boolean evaluate(Object child) {
                if(child instanceof CoreDataEntry) {
                    CoreNode coreNode = ((CoreDataEntry) child).getCoreNode();
                    return filter.evaluate(child) && isAccessible(coreNode);
                } else if(child instanceof PointSetDataEntry) {
                    return true;
                } else {
                    return false;
                }
            }
        };
    }

    @Override
    public void close() {
        // The mapper is only closed when this layer built it in setOperator. A mapper from the
        // platform session belongs to that session.
        if (session != null) {
        	if (closeMapper && mapper != null){
        		mapper.close();
        	}
            session.close();
        }
        if (notifier != null) {
            notifier.close();
        }
    }

    /**
     * Filled by addScheduleGroupDeleteNotifications while deletes run. commit publishes the list
     * and then clears it, so the notifications only go out after the session has committed.
     */
    List<Change> changeNotifications = new ArrayList<>();

    @Override
    public void delete(DataEntry child_in) throws DataEntryDeleteException {
        // todo should we somehow validate that this node (and the subtree under it) are accessible (not virtual via trees)?
        try {
            CoreNode nodeToDelete = ((CoreDataEntry) child_in).getCoreNode();
            // For a virtual entry, the node it stands for is deleted, not the reference node that
            // was passed in.
            if(child_in.isVirtual()) {
                nodeToDelete = ((CoreDataEntry) child_in.getVirtualEntry()).getCoreNode();
            }

            // Discovered nodes skip the type switch below, and the parent is not re-sorted.
            if(nodeToDelete.isDiscovered()) { // let the CoreNode deal with security and other issues
                nodeToDelete.delete();
                return;
            }

            // The parent is read before any delete, because it can no longer be read from the
            // deleted node, and the final sort needs it.
            CoreNode parent = nodeToDelete.getParent(); // need this for sorting and possible auditing

            // Only simple nodes are allowed here.
            switch (nodeToDelete.getNodeType()) {
                // A type-2 node is replaced by its TARGET. With no break, control falls through
                // into the 207/302 handling, so it is the target that gets deleted.
                case 2:
                    // check to see if its a discovered delete
                    nodeToDelete = nodeToDelete.getCoreNodeAttribute(CoreNode.TARGET);

                case 207:
                case 302:

                    try {
                        // The BACnet discovery layer is tried first by the original entry id. Only
                        // when it cannot find the entry is the node deleted here, with its own
                        // audit entry.
                        BacnetDiscoveryDataAccessLayer layer = new BacnetDiscoveryDataAccessLayer(session);
                        DataEntry deleteMe = layer.queryById(child_in.getId());
                        layer.delete(deleteMe);
                    } catch(DataEntryNotFoundException ignored) { // cannot find the parent, try a plain delete

                        startAudit(nodeToDelete.getParent(), "Configuring System");
                        addAuditDetail("Deleting " + nodeToDelete.getDisplayPath());

                        nodeToDelete.delete();
                    }
                    break;
                case 9:
                    // When either feature is supported, nested type-9 children and category-8192
                    // children are deleted first, each through this same method, so each gets its
                    // own type-specific handling and audit entry.
                    if (Feature.OpenDiscovery.isSupported() || Feature.CcnProtocol.isSupported()) {
                        for (final CoreNode child : nodeToDelete.getChildrenByType((short) 9)){
                            this.delete(createCoreDataEntry(child));
                        }
                        for (final CoreNode child : nodeToDelete.getChildrenByCategory(8192)){
                            this.delete(createCoreDataEntry(child));
                        }
                    }
                    startAudit(nodeToDelete.getParent(), "Configuring System");
                    addAuditDetail("Deleting " + nodeToDelete.getDisplayPath());
                    nodeToDelete.delete();
                    break;
                case 31:
                    // Members have to be read while the group still exists, so their notifications
                    // are queued before the delete.
                    addScheduleGroupDeleteNotifications(nodeToDelete);
                    nodeToDelete.delete();

                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation())).appendDeleteDetail(nodeToDelete);
                    break;

                case 75:
                    // Each type-31 child gets its member notifications queued before the parent
                    // and its subtree are deleted.
                    for (CoreNode notifyMe : nodeToDelete.getChildrenByType((short) 31)){
                        addScheduleGroupDeleteNotifications(notifyMe);
                    }
                    nodeToDelete.delete();

                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation())).appendDeleteDetail(nodeToDelete);
                    break;
                case 105:
                    // A type-105 node can only be deleted when it carries LAST_SCAN. Without it,
                    // the node is reported as not deletable.
                    if(nodeToDelete.hasAttribute(CoreNode.LAST_SCAN)) {
                        startAudit(nodeToDelete.getParent(), "Edited Discovered Networks Site");
                        addAuditDetail("Deleted Site " + nodeToDelete.getDisplayName() + " (" + nodeToDelete.getReferenceName() + ") ");
                        nodeToDelete.delete();
                        break;
                    }
                    throw new DataEntryDeleteException("Failed_to_delete_node_not_deletable", new String[]{nodeToDelete.getDisplayPath()});
                case 202:
                case 204:
                case 233:
                case 300:
                case 301:
                case 305:
                    // These types can only be deleted through the BACnet discovery layer. If it
                    // cannot find the entry, nothing is deleted and no error is raised.
                    try {
                        BacnetDiscoveryDataAccessLayer layer = new BacnetDiscoveryDataAccessLayer(session);
                        DataEntry deleteMe = layer.queryById(child_in.getId());
                        layer.delete(deleteMe);
                    } catch (DataEntryNotFoundException ignored) {
                    }
                    break;
                default:
                    throw new DataEntryDeleteException("Failed_to_delete_node_not_deletable", new String[]{nodeToDelete.getDisplayPath()});
            }

            // Runs after every handled type except discovered nodes, which returned early. The
            // remaining siblings are re-sorted under the captured parent.
            NodeTypeSort.sortMyChildren(parent);
        } catch (DataEntryDeleteException e) {
            // Caught before CJException, so a delete error from the branches above keeps its own
            // message instead of becoming the generic failure.
            throw e;
        } catch (CJException e) {
            throw new DataEntryDeleteException("Failed_to_delete_node", new String[]{child_in.getPath()});
        }
    }

    public void addScheduleGroupDeleteNotifications(CoreNode node) {
        ScheduleGroupBase parent = new ScheduleGroupBase(node.getSession());
        // Each current member gets a HAS_GROUP_REFERENCE change keyed by its database id. The
        // changes stay queued until commit.
        List<CoreNode> members = parent.getMembers(node);
        for (CoreNode member : members){
            changeNotifications.add(new Change(member.getDbidObject(), ChangeProperty.HAS_GROUP_REFERENCE));
        }
    }
    
    /**
     * An audit log already open on the session is reused, so several deletes or adds in one
     * transaction add details to one log. The summary only applies when a new log is started here.
     */
    private AuditLog startAudit(CoreNode node, String summary) {
        AuditLog auditlog = session.getAuditLog();
        if(auditlog == null) {
        	auditlog = AuditLog.beginTransaction(session.getOperator(), node, summary);
        	session.setAuditLog(auditlog);
        }
        session.setAuditEnabled(true);
        return auditlog;
    }

    /**
     * Like startAudit, but it also turns off automatic node addition, deletion and change
     * auditing. ScheduleGroupAuditor then writes the details itself.
     */
    private AuditLog createSchedGroupAuditor(CoreNode node) {
        AuditLog auditLog = session.getAuditLog();
        if (auditLog == null){
            auditLog = AuditLog.beginTransaction(session.getOperator(), node, "Edited Schedule Groups");
            session.setAuditLog(auditLog);
        }
        session.setAuditEnabled(true);
        session.setAuditNodeAdditions(false); //addition auditing and deletion auditing are handled directly!
        session.setAuditNodeDeletions(false);
        session.setAuditNodeChanges(false);
        return auditLog;
    }
    
    private void addAuditDetail(String auditDetails) {
        // Without an open audit log, the detail is silently dropped.
        if(session.getAuditLog() != null) {
            session.getAuditLog().addDetail(auditDetails);
       }
    }

    @Override
    public DataEntry add(DataEntry parentEntry, Object value) throws DataEntryAddException {
    	try {
    		// The parent must be a CoreDataEntry. For "bacnet_equipment" it is only used for the
    		// audit, because addBacnetEquipment lets the discovery layer choose the placement.
    		CoreNode parentNode = ((CoreDataEntry)parentEntry).getCoreNode(); 
    		CoreNode node;
    		
    		if (value.equals("area")) {
    			// The audit starts after the clone, so the detail can show the display name and
    			// reference name the new node received.
    			node = CloneNodeHelper.createChildByClone(parentNode, "/defs/core/new_area", "area", true);
    			
    			startAudit(parentNode, "Configuring System");
                addAuditDetail("Adding " + node.getDisplayName() + " (" + node.getReferenceName() + ")");

    		}
    		else if (value.equals("group")) {
                try {
                    node = new ScheduleGroupBase(parentNode.getSession()).addGroup(parentNode, "schedulegroup");
                    // Schedule groups are recorded by ScheduleGroupAuditor against the user's
                    // current location, so the session must belong to a PlatformUserSession.
                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation())).appendAddDetail(node);
                } catch (CJException e)
                {
                    throw new DataEntryAddException("Equ_Node_Cannot_Be_Added");
                }
    		}
    		else if (value.equals("groupfolder")) {
                try {
                    node = new ScheduleGroupBase(parentNode.getSession()).addGroupFolder(parentNode, "schedulegroupfolder") ;
                    new ScheduleGroupAuditor(createSchedGroupAuditor(((PlatformUserSession)session.getUserSession()).getCurrentLocation())).appendAddDetail(node);
                } catch (CJException e) {
                    throw new DataEntryAddException("Equ_Node_Cannot_Be_Added");
                }
    		}
    		else if (value.equals("ccn_equipment")) {
				 node = addCcnEquipment(parentNode);

                startAudit(parentNode, "Configuring System");
                addAuditDetail("Adding " + node.getDisplayName() + " (" + node.getReferenceName() + ")");
    		}
            else if (value.equals("bacnet_equipment")) {
                node = addBacnetEquipment(parentEntry);

                startAudit(parentNode, "Configuring System");
                addAuditDetail("Adding " + node.getDisplayName() + " (" + node.getReferenceName() + ")");
            }
    		else if (value.equals("test_adding_equipment")) {
    			// This branch starts no audit and adds no audit detail.
    			node = CloneNodeHelper.createChildByClone(parentNode, "/defs/master/bacnet/new_equipment", true);
    			((CoreEquipmentNode)node).setDefinition("blue_ghost");
    		}
    		else {
    			if (trace.on) {
    				trace.error("Invalid node type to preadd from a tree action.");
    			}
    			// An unknown value is thrown as CJException. The outer catch turns it into
    			// "Failed_to_add_node", naming the value and the parent path.
    			throw new CJException("Invalid node type to preadd from a tree action.");
    		}
    		return createCoreDataEntry(node);
    	}
    	catch (DataEntryAddException deae) {
    		// Passed through unchanged, so the specific add messages above are not replaced by the
    		// generic one.
    		throw deae;
    	}
    	catch (CJException denfe) {
    		throw new DataEntryAddException("Failed_to_add_node", new String[]{(String) value, parentEntry.getPath()});
    	}
    }

    private CoreNode addBacnetEquipment(DataEntry parentNode) throws DataEntryAddException {
        try {
			BacnetDiscoveryDataAccessLayer layer = new BacnetDiscoveryDataAccessLayer(session);
			// The discovery layer is given a null parent and decides where the equipment is
			// created.
			return ((CoreDataEntry) layer.add(null, "bacnet_equipment")).getCoreNode();
		} catch (CJException e) {
			throw new DataEntryAddException("Equ_Node_Cannot_Be_Added_Not_Initialized");
		}
    }

    private CoreNode addCcnEquipment(CoreNode parentNode) throws CJException {
    	try {
			return createGenericEquipment(parentNode);
		} catch (CcnException e) {
			// The fault is logged here, then rethrown with the message key that add reports
			// unchanged, since add passes DataEntryAddException through.
			CoreProduct.logFault("Could not create a generic equipment", e);
			throw new CJException("Equ_Node_Cannot_Be_Added_Not_Initialized", e);
		}
	}
    
    public CoreEquipmentNode createGenericEquipment(CoreNode loc) throws CcnException {
    	// Only type-9 and type-5 nodes can hold generic equipment. Anything else is refused before
    	// any device data is fetched.
    	if ((loc.getNodeType() != 9) && (loc.getNodeType() != 5)) {
    		throw new CcnException("Can't create equipment if location is not area");
    	}
    	
    	try {
        	CoreDataSession session = loc.getSession();
    		boolean currentAuditEnabled = session.isAuditEnabled();
    		// Auditing is paused while the prototype is cloned. Only true is written back, because
    		// if the flag was false it is already false again. Either way, the flag ends as it was
    		// before the call.
    		session.setAuditEnabled(false);
    		CoreBACnetEquipmentNode eq = createGenericCcnEquipment(loc);
    		if (currentAuditEnabled) {
    			session.setAuditEnabled(currentAuditEnabled);
    		}
    		return eq;
		} catch (CJException e) {
			throw new CcnException("Failed to create equipment at area " + loc.getDisplayPath(), e);
		}    	
    }
    
	private CoreBACnetEquipmentNode createGenericCcnEquipment(CoreNode loc) throws CJException {
    	// retrieve the equipment data from the device
    	CcnEquipmentBuilderData ebData = new CcnDeviceDataRetriever().fetchGenericEquipmentBuilderData();
    	
    	// create the equipment from the data
		String equipmentDef = ebData.getEquipmentDefinition();
        File view = ebData.getView();
        // The "#eq_0_0" pattern is passed to makeUniqueRefName, so the new name does not clash
        // with existing siblings.
        String referenceName = loc.makeUniqueRefName("#eq_0_0");

        // get prototype node
        CoreNode prototype = loc.evalToNode("/defs/master/bacnet/new_equipment");

        // clone node to create required node
        CoreBACnetEquipmentNode equipment = (CoreBACnetEquipmentNode) prototype.clone(loc, referenceName);

        // set the definition
        equipment.setDefinition(equipmentDef);

        // associate with view (if given)
        if (view != null){
            // Optional: without a view file, the equipment keeps whatever the prototype carried.
            assignView(equipment, view);
        }
        
        // sort the children of the parent
        NodeTypeSort.sortMyChildren(loc);
        
        // return the new node
        return equipment;
    }
  	
    public void assignView(CoreEquipmentNode eq, File view) throws CJException{
        ActionSetFileManager fileManager = new ActionSetFileManager(eq);
        // Adding only changes the manager's in-memory set. save is needed before the view is
        // stored with the equipment.
        fileManager.add(view);
        fileManager.save();
    }

    @Override
    public void commit() {
        // The queued changes are copied and the queue cleared before they are published. A watcher
        // that deletes again during propagation therefore fills a fresh queue and does not re-send
        // this batch.
        session.commit();
        List<Change> changes = new ArrayList<>(changeNotifications);
        changeNotifications.clear();
        ChangeWatchContext.propertyChanged(changes);
    }

    @Override
    public void reset() {
        try {
            UserSession user = session.getUserSession();
            // The user session is captured first, then the old session and notifier are closed
            // before new ones are opened. Watches registered on the old notifier do not carry
            // over. The mapper and the queued change notifications are kept as they are. If
            // reopening fails, the error is only traced, and the closed objects stay in place.
            session.close();
            notifier.close();
            session = CoreDataSession.open(user, 13);
            notifier = ChangeWatchContext.getWatchContext(session);
        } catch (CoreDatabaseException e) {
            trace.error(e.getMessage(), e);
        }
    }
}
