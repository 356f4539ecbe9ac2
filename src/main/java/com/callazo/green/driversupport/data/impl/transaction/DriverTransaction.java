/*
 * Builds an editing transaction over one driver node and the nodes under it. The constructor opens
 * an audit log on the driver's session and switches field data access to deferred mode. addFields
 * and addCollection then resolve request paths against the driver tree into DriverGroup and
 * DriverCollection objects. Each field found becomes a DriverValue cached in a single map keyed by
 * node key, so repeated requests share one value. read() refreshes every cached value under the
 * session lock and then runs the validator, while value edits report back through markChanged to a
 * handler kept in the user session.
 */
package com.callazo.green.driversupport.data.impl.transaction;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeDeletedException;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.download.impl.NetworkStatus;
import com.callazo.green.core.field.FieldPriority;
import com.callazo.green.core.field.Gen5Node;
import com.callazo.green.core.field.Gen5NodeLocator;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.driversupport.data.impl.transaction.validation.DriverGroupAssessor;
import com.callazo.green.driversupport.data.impl.transaction.validation.DriverTransactionValidator;
import com.callazo.purple.editor.platform.api.EditorPlatformException;
import com.callazo.purple.editor.platform.api.definition.PlatformDefinitionProvider;
import com.callazo.purple.editor.platform.api.transaction.EditorFieldChangeListener;
import com.callazo.purple.editor.platform.api.transaction.Transaction;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroup;
import com.callazo.purple.editor.platform.api.transaction.TransactionGroupRequest;
import com.callazo.purple.editor.platform.api.transaction.TransactionValueRequest;
import com.callazo.purple.editor.platform.api.validation.PlatformValueAssessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class DriverTransaction implements Transaction {
    /**
     * One locator instance is shared by all transactions and is used only for path and property
     * lookups.
     */
    private static final Gen5NodeLocator nodeLocator = new Gen5NodeLocator();

    private PlatformDefinitionProvider provider;
    private final CoreNode driver;
    /**
     * Keyed by Gen5Node key, so each node has at most one value; the insertion order kept here is
     * the order read() refreshes them in.
     */
    private final Map<String, DriverValue> values = new LinkedHashMap<>();
    private DriverTransactionValidator validator;

    public DriverTransaction(CoreNode driver, PlatformDefinitionProvider provider) {
        this.driver = driver;
        this.provider = provider;

        // The validator keeps a reference to this transaction and runs at the end of every read().
        validator = new DriverTransactionValidator(this);

        CoreDataSession session = driver.getSession();
        // The audit log is attached to the session so that edits made through this transaction are
        // recorded under "Edited Properties".
        AuditLog auditLog = AuditLog.beginTransaction(session.getOperator(), driver, "Edited Properties");
        session.setAuditLog(auditLog);

        // With deferred access always on, field reads are queued rather than fetched one by one;
        // read() collects them through getDeferredNodes.
        session.getFieldDataSession().deferAccess();
        session.getFieldDataSession().setAlwaysDefer(true);
    }

    @Override
    public TransactionGroup addFields(TransactionGroupRequest request) throws EditorPlatformException {
        return addGroup(driver, request);
    }

    @Override
    public DriverCollection addCollection(TransactionGroupRequest collectionRequest) throws EditorPlatformException {
        // The private overload returns null when the path doesn't resolve, and that null is turned
        // into an exception here.
        DriverCollection driverCollection = addCollection(driver, collectionRequest);
        if (driverCollection == null)
            throw new EditorPlatformException("Failed to add collection for "+collectionRequest.getPath());

        return driverCollection;
    }

    private DriverGroup addGroup(CoreNode rootNode, TransactionGroupRequest request) {
        try {
            CoreNode groupNode = rootNode;
            String path = request.getPath();
            // Paths may name the driver itself as "driver/", which is stripped because rootNode
            // already is the driver; "driver/outputs" becomes "outputs", and "driver/" becomes "",
            // which leaves the group on the driver node.
            if (path.startsWith("driver/")) path = path.substring("driver/".length());
            if (!path.isEmpty()) groupNode = nodeLocator.findForGen5StringPath(rootNode, path);

            // A path that doesn't resolve makes this return null, so addFields can return null
            // instead of throwing.
            return createGroup(request, groupNode);
        } catch (CoreNotFoundException ignore) {
        }

        return null;
    }

    @NotNull
    private DriverGroup createGroup(TransactionGroupRequest request, CoreNode groupNode) {
        // Fields, collections and subgroups are all resolved relative to groupNode; entries whose
        // nodes can't be found are dropped without error.
        DriverGroup group = new DriverGroup(groupNode);
        for (TransactionValueRequest fieldRequest : request.getFieldRequests())
            addField(groupNode, group, fieldRequest);
        for (TransactionGroupRequest collectionRequest : request.getCollectionRequests()) {
            DriverCollection driverCollection = addCollection(groupNode, collectionRequest);
            if (driverCollection != null)
                group.addCollection(driverCollection, collectionRequest);
        }
        for (Map.Entry<String, ? extends TransactionGroupRequest> requestEntry : request.getSubgroupRequests().entrySet()) {
            // Subgroup paths are relative to the parent group node and, unlike top-level paths,
            // get no "driver/" prefix stripped.
            DriverGroup subgroup = addSubgroup(requestEntry.getValue(), groupNode);
            if (subgroup != null)
                group.addSubGroup(requestEntry.getKey(), subgroup);
        }
        return group;
    }

    private DriverGroup addSubgroup(TransactionGroupRequest subgroupRequest, CoreNode groupNode) {
        try {
            String path = subgroupRequest.getPath();
            CoreNode subgroupNode = groupNode;
            if (!path.isEmpty())
                subgroupNode = nodeLocator.findForGen5StringPath(groupNode, path);

            return createGroup(subgroupRequest, subgroupNode);
        } catch (CoreNotFoundException ignore) { }

        return null;
    }

    private DriverValue addField(CoreNode baseNode, DriverGroup group, TransactionValueRequest request) {
        try {
            Gen5Node node = getCoreNode(baseNode, request);
            DriverValue value = createOrAddValue(node);
            // The value is cached by createOrAddValue before this check, so an invisible field
            // still gets refreshed by read() even though it is left out of the group.
            if (!value.isVisible())
                return null;
            group.addValue(value, request);
            return value;
        } catch (CoreNotFoundException ignore) { }

        return null;
    }

    private Gen5Node getCoreNode(CoreNode baseNode, TransactionValueRequest request) throws CoreNotFoundException {
        String path = request.getPath();
        if (path.startsWith("driver/")) path = path.substring("driver/".length());
        if (!path.isEmpty()) baseNode = nodeLocator.findForGen5StringPath(baseNode, path);

        // The request path selects the node and the request field names the property under it.
        return nodeLocator.findPropertyNodeByName(baseNode, request.getField());
    }

    private DriverCollection addCollection(CoreNode rootNode, TransactionGroupRequest collectionRequest) {
        CoreNode collectionNode;
        try {
            collectionNode = rootNode;
            String path = collectionRequest.getPath();
            if (path.startsWith("driver/")) path = path.substring("driver/".length());
            if (!path.isEmpty()) collectionNode = nodeLocator.findForGen5StringPath(rootNode, path);
        } catch (CoreNotFoundException ignore) {
            return null;
        }

        // For an uploaded collection node, a placeholder value under the collection node's key
        // ignores writes and reads as null; since it sits in the map, read() still refreshes it.
        if (collectionNode.getIsUploaded()) {
            // Can't apply changes once uploaded
            Gen5Node node = new Gen5Node(collectionNode);
            values.put(node.getKey(), new DriverValue<Object>(node) {
                @Override
                public void setValue(Object value) { }
                @Override
                public Object getValue() { return null; }
            });
        }

        // Member groups are built on demand by the supplied function from the node's current
        // children, so members added or removed later are picked up.
        return new DriverCollection(collectionNode,
                (collection ->  getCollectionTransactionGroups(collectionRequest, collection)),
                this::markChanged);
    }

    @NotNull
    private List<TransactionGroup> getCollectionTransactionGroups(TransactionGroupRequest collectionRequest, CoreNode collectionNode) {
        List<TransactionGroup> members = new ArrayList<>();
        // The same collection request is applied to each visible child in sorted order, acting as
        // a template for every member.
        for (CoreNode child : getChildNodes(collectionNode)) {
            DriverGroup group = createGroup(collectionRequest, child);
            if (group != null)
                members.add(group);
        }
        return members;
    }

    private List<CoreNode> getChildNodes(CoreNode collectionNode) {
        return collectionNode.getSortedChildren().stream()
                .filter(n -> !n.getIsInvisible())
                .collect(Collectors.toList());
    }

    @Override
    public void read() {
        try {
            // While the device is uploading or downloading, values keep their last state, but
            // validation at the end still runs.
            if (!isDeviceUploadingOrDownloading()) {    // Skip reading while the device is uploading or downloading
                CoreDataSession cds = driver.getSession();
                // Locking the session keeps the refresh and the deferred fetch together as one
                // unit with respect to other code that locks the same session.
                synchronized (cds) {
                    cds.getFieldDataSession().resetDeferred();

                    for (DriverValue value : values.values())
                        value.refresh(provider);

                    try {
                        // Errors from the deferred fetch are ignored so the remaining steps and
                        // validation still run.
                        cds.getDeferredNodes(-1L, false, true, FieldPriority.DEFAULT);
                    } catch (CJException ignore) {}
                }
            }
        } catch (CoreDataSession.ZombieException | CoreNodeDeletedException ignore) {}
        // Reached even when the session is a zombie or the driver was deleted, because those
        // exceptions are caught above.
        validator.validate();
    }

    private boolean isDeviceUploadingOrDownloading() {
        try {
            // If the driver's device can't be found, the device is treated as not busy and reading
            // proceeds.
            return new NetworkStatus().isDeviceAffected((CoreHWDevice) driver.findMyDevice());
        } catch (CoreNotFoundException e) {
            // Ignore
        }
        return false;
    }

    @Override
    public void write() {
    }

    @Override
    public void close() {
    }

    @Override
    public void setEditorFieldChangeListener(EditorFieldChangeListener editorFieldChangeListener) {

    }

    @SuppressWarnings("rawtypes")
    public DriverValue createOrAddValue(Gen5Node fieldNode) {
        // Returns the cached value for the node, creating and caching one with the change callback
        // on first use.
        DriverValue driverValue = values.get(fieldNode.getKey());
        if (driverValue == null) {
            driverValue = DriverValue.createDriverValue(fieldNode, this::markChanged);
            values.put(fieldNode.getKey(), driverValue);
        }

        return driverValue;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public PlatformValueAssessor<?> getValueAssessor(TransactionValueRequest request) {
        try {
            Gen5Node node = getCoreNode(driver, request);
            return getValueAssessor(node);
        } catch (CoreNotFoundException ignore) { }

        // An unresolvable field gets the shared empty assessor instead of null.
        return DriverGroupAssessor.EMPTY_ASSESSOR;
    }

    @SuppressWarnings("rawtypes")
    public PlatformValueAssessor<?> getValueAssessor(Gen5Node fieldNode) {
        DriverValue driverValue = values.get(fieldNode.getKey());
        // A value built here is not put in the map, so read() never refreshes it.
        if (driverValue == null)
            driverValue = DriverValue.createDriverValue(fieldNode, this::markChanged);

        return driverValue;
    }

    public CoreNode getDriver() {
        return driver;
    }

    public PlatformDefinitionProvider getProvider() {
        return provider;
    }

    protected void markChanged() {
        UserSession userSession = driver.getSession().getUserSession();
        // The handler is looked up under "DriverChangeHandler" on each change; when none is
        // stored, the change is not reported.
        Consumer<Boolean> changeHandler = (Consumer<Boolean>) userSession.get("DriverChangeHandler");
        if (changeHandler != null)
            changeHandler.accept(true);
    }
}
