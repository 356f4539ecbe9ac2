/*
 * Watches the database and the download task queue for changes to the CCN-related nodes of one
 * site and turns them into discovery observer calls. The constructor opens a session, gets its
 * change-watch context and builds a download task controller. startObserving adds a global watch
 * on a fixed set of attributes and registers the controller, and stopObserving removes both. Each
 * change is mapped to a node and filtered by isMyNode. It then becomes observer.update for each
 * equipment node, observer.delete when the node cannot be resolved, or a notifyUser message about
 * download state. An observer must be set before changes arrive.
 */
package com.callazo.green.ccn.discovery.notification;

import com.callazo.green.ccn.CcnDevice;
import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.discovery.CcnDiscoveryObserver;
import com.callazo.green.ccn.discovery.CcnDownloadState;
import com.callazo.green.ccn.discovery.DiscoveredDeviceFactory;
import com.callazo.green.ccn.discovery.StandardCcnDiscoveredDevice;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.CcnException;
import com.callazo.green.core.data.AbstractChangeWatcher;
import com.callazo.green.core.data.AbstractChangeWatcherGlobal;
import com.callazo.green.core.data.ChangeWatchContext;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.download.api.NetworkTask;
import com.callazo.green.core.download.api.NetworkTaskController;
import com.callazo.green.core.download.api.NetworkTaskListener;
import com.callazo.green.core.download.api.NetworkTaskProgress;
import com.callazo.green.core.download.impl.NetworkTaskControllerImpl;
import com.callazo.green.core.download.impl.NetworkTaskImplFactory;
import com.callazo.green.core.download.impl.NetworkTaskMonitorProgressImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * When a change occurs in the CCN tree, this class is responsible of telling the {@link com.callazo.green.ccn.discovery.CcnDiscoveryObserver}
 * to update device information.
 *
 */

public class DiscoveryChangeManager extends AbstractChangeWatcher {

    private static final CJTrace trace = new CJTrace(DiscoveryChangeManager.class);

    private static final String DOWNLOAD_COMPLETE = "Download complete for ";
    private static final String DOWNLOAD_FAILED = "Failed to download ";
    private static final String DOWNLOAD_REQUIRED = "Download Required ";
    private static final String DOWNLOADING = "Downloading ";

    /**
     * Filled once by the static block and passed to addGlobalWatch in startObserving as the set of
     * attributes to watch.
     */
    public static final Set<NodeAttribute> watchedAttributes = new HashSet<NodeAttribute>();
    CoreDataSession cds;
    /**
     * Dbid of the site given to the constructor; isMySite compares each change's site against it.
     */
    long siteDbid;

    DiscoveredDeviceFactory discoveredDeviceFactory;
    CcnFactory ccnFactory;
    CcnDiscoveryObserver observer;
    private ChangeWatchContext databaseChangeNotifier;
    private DatabaseChangeWatcher databaseChangeWatcher = new DatabaseChangeWatcher();
    private NetworkTaskController downloadController;
    private NetworkTaskListener downloadListener = new IntegratorDownloadListener();

    static {
        watchedAttributes.add(CoreNode.MODEL_NAME);
        watchedAttributes.add(CoreNode.MODEL_NUMBER);
        watchedAttributes.add(CoreNode.DESCRIPTION);
        watchedAttributes.add(CoreNode.DEVICE);
        watchedAttributes.add(CoreNode.CONTROL_DEVICE);
        watchedAttributes.add(CoreNode.DISPLAY_NAME);
        watchedAttributes.add(CoreNode.ALT_ICON);
    }

    public DiscoveryChangeManager(CoreSiteNode site) {
        if (trace.general) {
            trace.info("Creating a DiscoveryChangeManager.");
        }
        try {
            cds = CoreDataSession.open(1);
            siteDbid = site.getDbid();
            databaseChangeNotifier = ChangeWatchContext.getWatchContext(cds);
            // Download task events go to downloadListener, which maps each task to a node and
            // reports it with downloadTaskChanged set to true.
            downloadController = new NetworkTaskControllerImpl(new NetworkTaskImplFactory(),
                    downloadListener,
                    new ServiceUserSession("CCN Discovery Service"));
            downloadController.registerForAdds();
            ccnFactory = CcnFactory.instance();
            discoveredDeviceFactory = new DiscoveredDeviceFactory();
        } catch (CoreDatabaseException e) {

        }
    }

    public void setObserver(CcnDiscoveryObserver observer) {
        this.observer = observer;
    }

    public void startObserving()
    {
        // The watch uses databaseChangeWatcher, whose isChangeMine filter limits callbacks to
        // nodes of this site.
        databaseChangeNotifier.addGlobalWatch(databaseChangeWatcher, watchedAttributes, true);
        downloadController.registerForAdds();
        downloadController.getTasks();
    }

    public void stopObserving()
    {
        databaseChangeNotifier.removeAllWatches();
        downloadController.unregister();
    }

    public void close()
    {
        try {
            databaseChangeNotifier.close();
            observer = null;
            if (cds != null)
                cds.close();
            if (trace.general) {
                trace.info("Closing DiscoveryChangeManager");
            }
        } catch (CoreIntegrityException e) {

        }
    }

    /**
     * Looks up the dbid in this manager's session. If the node is no longer there, the observer is
     * told to delete that dbid, which is how delete events become deletions.
     */
    private void updateDiscoveredDevice(Long dbid) {
        try {
            CoreNode node = cds.getNode(dbid);
            updateDiscoveredDevice(node, false);
        } catch (CoreNotFoundException e) {
            //node was deleted
            observer.delete(dbid);
        }
    }

    // node types: 207 BACnet equipment, 233 BACnet device, 601/602 CCN devices
    private void updateDiscoveredDevice(CoreNode node, boolean downloadTaskChanged)
    {
        // Other node types produce no notification. For a BACnet device, only equipment with a
        // control device is reported, and a download message is added only when the change came
        // from a download task.
        int type = node.getNodeType();
        if (type == 207) {
            notifyObserver((CoreBACnetEquipmentNode) node, downloadTaskChanged);
        } else if (type == 233) {
            CoreBACnetHWDevice bacnetDevice = (CoreBACnetHWDevice) node;
            for (CoreEquipmentNode equipmentNode : bacnetDevice.getEquipment(false)) {
                if (isCcnEquipment(equipmentNode))
                    notifyObserver(equipmentNode, downloadTaskChanged);
            }
            if (downloadTaskChanged) {
                notifyObserverOfDownloadChange(bacnetDevice);
            }
        } else if (type == 602 || type == 601) {
            // For a CCN device, every equipment node is reported, without the control-device check
            // used for BACnet devices.
            CoreCcnHWDevice ccnDevice = (CoreCcnHWDevice) node;
            for (CoreEquipmentNode equipmentNode : ccnDevice.getEquipment(false)) {
                notifyObserver(equipmentNode, downloadTaskChanged);
            }
        }
    }

    /**
     * Equipment counts as CCN equipment when findMyControlDevice returns without throwing; the
     * device it returns is not used.
     */
    private boolean isCcnEquipment(CoreEquipmentNode equipment) {
        try {
            equipment.findMyControlDevice();
            return true;
        } catch (CJException e) {
            return false;
        }
    }

    /**
     * Builds a discovered-device bean from the equipment and its control device, and the cast
     * expects that device to be a CCN hardware device. Any CJException while building is treated
     * as the equipment being gone, so the observer receives a delete for the equipment's dbid
     * instead of an update.
     */
    private void notifyObserver(CoreEquipmentNode equip, boolean downloadTaskChanged) {
        try {
            CoreCcnHWDevice hwDevice = (CoreCcnHWDevice) equip.findMyControlDevice();
            CcnEquipment ccnEquip = ccnFactory.createCcnEquipment(equip);
            CcnDevice ccnDevice = ccnFactory.createCcnDevice(hwDevice);
            StandardCcnDiscoveredDevice discovered = discoveredDeviceFactory.createForDevice(ccnDevice, ccnEquip);
            if (trace.verbose) {
                if (downloadTaskChanged)
                    trace.info("change to " + discovered.getCcnAddress() + " detected from a download task");
                else
                    trace.info("change to " + discovered.getCcnAddress() + " detected from a database change");
            }
            observer.update(discovered);
        } catch (CJException e) {
            //can't make a discoveredDevice for this, or it was deleted
            observer.delete(equip.getDbid());
        }
    }

    private void notifyObserverOfDownloadChange(CoreBACnetHWDevice bacnetDevice) {
        try {
            CcnDeviceManager deviceManager = ccnFactory.createCcnDeviceManager(bacnetDevice);
            CcnDownloadStatus downloadStatus = discoveredDeviceFactory.getDownloadStatus(deviceManager);
            CcnDownloadState downloadState = downloadStatus.getState();
            // Starts from the "Downloading" message and replaces it only for the complete, failed
            // or required states. Example: a device displayed as AHU-1 in state DOWNLOAD_FAILED
            // gives "Failed to download AHU-1", and any other state keeps "Downloading AHU-1".
            String msg = DOWNLOADING + bacnetDevice.getDisplayName();
            if (downloadState == CcnDownloadState.DOWNLOAD_COMPLETE) {
                msg = DOWNLOAD_COMPLETE + bacnetDevice.getDisplayName();
            }
            if (downloadState == CcnDownloadState.DOWNLOAD_FAILED) {
                msg = DOWNLOAD_FAILED + bacnetDevice.getDisplayName();
            }
            if (downloadState == CcnDownloadState.DOWNLOAD_REQUIRED) {
                msg = DOWNLOAD_REQUIRED + bacnetDevice.getDisplayName();
            }
            // Sent as ready text, with no arguments and isKey false.
            observer.notifyUser(msg, null, false);
        } catch (CcnException e) {

        }
    }


    /**
     * Every event this watcher accepts, whatever its kind, is handled by looking its dbid up again
     * through updateDiscoveredDevice.
     */
    private class DatabaseChangeWatcher extends AbstractChangeWatcherGlobal {
        public boolean isChangeMine(Long dbid, CoreNode node, List<NodeAttribute> changed) {
            // A null node is accepted, so events without a loaded node still pass through.
            // updateDiscoveredDevice then sends a delete if the dbid is not found.
            if (node == null)
                return true;
            return isMyNode(node);
        }

        public void nodeAdd(Long nodeDbid) {
            updateDiscoveredDevice(nodeDbid);
        }

        public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid) {
            updateDiscoveredDevice(nodeDbid);
        }

        public void nodeDelete(Object nodeKey, Long nodeDbid) {
            updateDiscoveredDevice(nodeDbid);
        }

        public void nodeAttrChange(Object nodeKey, Long nodeDbid, List<NodeAttribute> changedAttributes) {
            updateDiscoveredDevice(nodeDbid);
        }

        public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr) {
            updateDiscoveredDevice(nodeDbid);
        }
    }

    /**
     * Each task's id path is evaluated from the session root to find the node the task targets.
     */
    private class IntegratorDownloadListener implements NetworkTaskListener {

        @Override
        public void add(NetworkTask task) {
            updateObserversWithState(task);
        }

        @Override
        public void update(NetworkTask task) {
            updateObserversWithState(task);
        }

        @Override
        public void replaced(NetworkTask replacedTask, NetworkTask replacedByTask) {
            // replacedTask may be null. When it is present, the old task's node is refreshed
            // before the new one.
            if (replacedTask != null)
                updateObserversWithState(replacedTask);
            updateObserversWithState(replacedByTask);
        }

        private void updateObserversWithState(NetworkTask task) {
            try {
                // Nodes of other sites or unhandled types are ignored, and a path that fails to
                // evaluate produces no notification.
                CoreNode node = cds.getRoot().evalToNode(task.getId().getPath());
                if (isMyNode(node))
                    updateDiscoveredDevice(node, true);
            } catch (CoreExpressionException e) {

            }
        }
    }

    private class IntegratorDownloadProgress extends NetworkTaskMonitorProgressImpl implements NetworkTaskProgress {

        @Override
        public void updateTaskProgress(NetworkTask task, int percentComplete) {
            updateObserversWithState(task, false);
        }

        @Override
        public boolean onTaskAddedToQueue(NetworkTask task) {
            return updateObserversWithState(task, true);
        }

        @Override
        public void onTaskActivated(NetworkTask task) {
            updateObserversWithState(task, true);
        }

        @Override
        public void onTaskCompleted(NetworkTask task) {
            updateObserversWithState(task, false);
        }

        /**
         * Returns true only when the task's node was found, belongs to this site and has been
         * refreshed; onTaskAddedToQueue returns this value.
         */
        private boolean updateObserversWithState(NetworkTask task, boolean add) {
            try {
                CoreNode node = cds.getRoot().evalToNode(task.getId().getPath());
                if (!isMyNode(node))
                    return false;

                updateDiscoveredDevice(node, true);
                return true;
            } catch (CoreExpressionException e) {

            }
            return false;
        }
    }

    /**
     * Accepts the same node types that updateDiscoveredDevice handles; any other type is not this
     * manager's.
     */
    private boolean isMyNode(CoreNode node)
    {
        int type = node.getNodeType();
        if (type == 207)
            return isMyEquipment((CoreBACnetEquipmentNode) node);
        if (type == 233)
            return isMyBACnetDevice((CoreBACnetHWDevice) node);
        if (type == 602 || type == 601)
            return isMyCcnDevice((CoreCcnHWDevice) node);
        return false;
    }

    private boolean isMySite(CoreSiteNode site)
    {
        // siteDbid is autoboxed to Long so that equals compares dbid values rather than
        // references.
        return site.getDbidObject().equals(siteDbid);
    }

    private boolean isMyCcnDevice(CoreCcnHWDevice ccnDevice) {
        try {
            return isMySite((CoreSiteNode) ccnDevice.findMySite());
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    private boolean isMyBACnetDevice(CoreBACnetHWDevice node) {
        try {
            CoreBACnetHWDevice device = node;
            // A BACnet device counts only if it is in this site and supportsCCN is true; a device
            // whose site is not found is excluded.
            return isMySite((CoreSiteNode) device.findMySite()) && device.supportsCCN();
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    private boolean isMyEquipment(CoreBACnetEquipmentNode e) {
        try {
            // Equipment is judged by the site of its control device, not by its own place in the
            // tree.
            CoreNode ccnDevice = e.findMyControlDevice();
            return isMySite((CoreSiteNode) ccnDevice.findMySite());
        } catch (CoreNotFoundException e1) {
            return false;
        }
    }
}
