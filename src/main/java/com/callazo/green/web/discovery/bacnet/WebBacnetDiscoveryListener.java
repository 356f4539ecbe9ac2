/*
 * Batches node-change notifications into per-node and whole-view refreshes, which a subclass
 * supplies through update(dbid) and updateAll(). Between preChanges and postChanges, the watcher
 * callbacks only record dbids in an ordered set, or set a flag for a full refresh. postChanges
 * then replays them under the same lock. Discovery progress skips this batching: a changed device
 * goes to the optional cache and is refreshed at once, and leaving the DOWNLOAD phase triggers
 * updateAll.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.core.data.ChangeProperty;
import com.callazo.green.core.data.ChangeSetWatcher;
import com.callazo.green.core.data.ChangeWatcherGlobal;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.discovery.bacnet.DeviceData;
import com.callazo.green.discovery.bacnet.Discovery;
import com.callazo.green.discovery.bacnet.progress.DiscoveryObserver;
import com.callazo.green.discovery.bacnet.progress.Phase;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class WebBacnetDiscoveryListener
        implements DiscoveryObserver, ChangeWatcherGlobal, ChangeSetWatcher {
    private static final CJTrace trace = new CJTrace(WebBacnetDiscoveryListener.class);
    DeviceDiscoveryCacheManager cache;

    /**
     * Set by a network-number change and read in postChanges. Like updateSet, it is guarded by the
     * lock on updateSet.
     */
    private boolean needsUpdateAll = false;
    /**
     * Insertion-ordered and free of duplicates, so a node touched by several events in one batch
     * is refreshed once, in the order it was first marked.
     */
    private Set<Long> updateSet = new LinkedHashSet<Long>();

    public abstract void update(Long dbid);
    public abstract void updateAll();
    private void markUpdateAll() {
        synchronized (updateSet) {
            needsUpdateAll = true;
        }
    }
    private void markUpdate(Long dbid) {
        synchronized (updateSet) {
            updateSet.add(dbid);
        }
    }

    public void setCache(DeviceDiscoveryCacheManager cache) {
        this.cache = cache;
    }


    /**
     * Starts a batch by dropping anything left over from an earlier one.
     */
    public void preChanges() {
        synchronized (updateSet) {
            needsUpdateAll = false;
            updateSet.clear();
        }
    }

    public void postChanges() {
        synchronized (updateSet) {
            // Per-node updates run before any full refresh, and both run while the lock is held,
            // so marks from other threads wait until the flush ends.
            for (Long dbid : updateSet) {
                update(dbid);
            }
            if (needsUpdateAll) {
                updateAll();
                needsUpdateAll = false;
            }
            updateSet.clear();
        }
    }

    /**
     * Claims only property sets that include a USB router or USB comm enabled change.
     */
    public boolean isChangePropertyMine(CoreNode node, Set<ChangeProperty> changedAttributes) {
        return changedAttributes.contains(ChangeProperty.USB_ROUTER_ENABLED)
                || changedAttributes.contains(ChangeProperty.USB_COMM_ENABLED);
    }

    public boolean isChangeMine(Long dbid, CoreNode node, List<NodeAttribute> changedAttributes) {
        // Always return true if we can't check the type
        boolean isMine = node == null
                || node.isInCategory(268435456)
                || node.isInCategory(1048576)
                || node.isInCategory(4352)
                || node.isInCategory(2105344);

        // A node outside these categories is still accepted when the change includes its network
        // number or download options.
        if (!isMine
                && (changedAttributes.contains(CoreNode.NETWORK_NUMBER)
                    || changedAttributes.contains(CoreNode.DOWNLOAD_OPTIONS))) {

            return true;
        }

        return isMine;
    }

    @Override
    public void nodeAdd(Long dbid) {
        markUpdate(dbid);
    }

    public void childAdd(Object parentKey, Long parentDbid, Long childDbid) {
        markUpdate(parentDbid);
    }

    public void childChange(Object parentKey, Long parentDbid ) {
        markUpdate(parentDbid);
    }

    public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr) {
        markUpdate(nodeDbid);
    }

    public void nodeAttrChange(Object nodeKey, Long dbid, List<NodeAttribute> changedAttributes) {
        // A network number change marks a full refresh as well as the node itself.
        if(changedAttributes.contains(CoreNode.NETWORK_NUMBER)) {
            markUpdateAll();
        }
        markUpdate(dbid);
    }

    public void propertyChange(Object mbNodeKey, Long mbDbid, List<? extends Constant> changedAttributes) {
        markUpdate(mbDbid);
    }

    @Override
    public void nodeDelete(Object nodeKey, Long nodeDbid){
        markUpdate(nodeDbid);
    }

    public void childMove(Object toParentKey, Long toParentDbid, Long childDbid) {
    }

    public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid) {
    }

    // DiscoveryObserver

    @Override
    public void changed(DeviceData device) {
        if (trace.verbose)
            trace.info("Notified of change to " + device);

        // The cache is optional; when it is set, it is updated before update is called. This path
        // calls update directly rather than waiting for postChanges.
        if(cache != null)
            cache.changed(device);

        update(device.getDbid());
    }

    public void phased(Phase from, Phase to, Discovery discovery) {
        // Only leaving the download phase triggers a full refresh; other transitions are ignored.
        if(from == Phase.DOWNLOAD) {
            updateAll();
        }
    }
}
