/*
 * Caches reference requests per equipment definition name and request type. Each entry keeps a
 * checksum and the definition-relative unique parts of its nodes' dbids. Another instance with the
 * same definition can then rebuild the node list by combining those parts with its own dbid.
 * Equipment change callbacks drop a definition's entries when its equipment is detached, reloaded,
 * deleted or changes definition. The map is guarded by LOCK; node lookups in get run outside it.
 */
package com.callazo.green.core.field.gen5;

import com.callazo.green.core.data.CoreDbid;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import gnu.trove.TLongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceRequestCache {
    public static final ReferenceRequestCache INSTANCE = new ReferenceRequestCache();
    private static final Logger LOGGER = LoggerFactory.getLogger(ReferenceRequestCache.class);
    /**
     * The outer key is the definition name and the inner key is the request type.
     */
    private final Map<String, Map<String, Info>> definitionToRequestNodesMap = new HashMap<>();
    private final Object LOCK = new Object();

    /**
     * Every instance registers its own change callback at construction, including the shared
     * INSTANCE.
     */
    ReferenceRequestCache() {
        CoreEquipmentNode.registerChangeCallback(new CoreEquipmentNode.EqChangeCallback() {
            @Override
            public void attached(CoreEquipmentNode eqCoreNode) {
            }

            @Override
            public void definitionSet(CoreEquipmentNode eqCoreNode) {
            }

            @Override
            public void detached(CoreEquipmentNode eqCoreNode, CoreHWDevice ndxDevice) {
                // Detach removes entries by the current definition name, while the other events
                // use the old one.
                remove(eqCoreNode.getDefinitionName());
            }

            @Override
            public void reloaded(CoreEquipmentNode node, String oldDefinitionName) {
                remove(oldDefinitionName);
            }

            @Override
            public void deleted(CoreEquipmentNode node, String oldDefinitionName) {
                remove(oldDefinitionName);
            }

            @Override
            public void definitionChanged(CoreEquipmentNode node, String oldDefinitionName) {
                remove(oldDefinitionName);
            }
        });
    }

    public void add(CoreEquipmentNode equipmentNode, String requestType, ReferenceRequestData data) {
        synchronized (LOCK) {
            // A new inner map is created on first use; a second add for the same request type
            // replaces the earlier entry.
            Map<String, Info> requestTypeToInfoMap = definitionToRequestNodesMap.computeIfAbsent(equipmentNode.getDefinitionName(), n -> new HashMap<>());
            TLongArrayList ids = new TLongArrayList(data.coreNodes.size());
            for (CoreNode coreNode : data.coreNodes) {
                // Only the instance-independent part of each dbid is stored, so the entry can
                // serve any equipment with this definition.
                long id = getUniquePartOfComputedDbid(coreNode);
                ids.add(id);
            }
            requestTypeToInfoMap.put(requestType, new Info(data.checksum, ids));
        }
    }

    public Optional<ReferenceRequestData> get(CoreEquipmentNode equipmentNode, String requestType) throws CoreNotFoundException {
        Info info;
        synchronized (LOCK) {
            Map<String, Info> requestTypeToInfoMap = definitionToRequestNodesMap.get(equipmentNode.getDefinitionName());
            if (requestTypeToInfoMap == null)
                return Optional.empty();
            info = requestTypeToInfoMap.get(requestType);
            if (info == null)
                return Optional.empty();
        }

        // Info is read outside the lock; its fields are final and only read here.
        TLongArrayList dbids = info.dbids;
        List<CoreNode> nodes = new ArrayList<>(dbids.size());
        // The index advances only after a node is found; the first missing node ends the loop.
        for (int i = 0; i < dbids.size(); ) {
            long dbid = dbids.get(i);
            long instanceDbid = getComputedDbidFromParts(equipmentNode, dbid);
            try {
                CoreNode node = equipmentNode.getSession().getNode(instanceDbid);
                nodes.add(node);
                i++;
            } catch (CoreNotFoundException e) {
                LOGGER.error("Failed to get nodes in session. Definition Dbid: " + dbid
                        + " Instance Dbid: " + instanceDbid, e);
                // Any unresolvable node makes the whole lookup empty, but the cached entry is left
                // in place.
                return Optional.empty();
            }
        }

        return Optional.of(new ReferenceRequestData(info.checksum, nodes));
    }

    public void remove(String definitionName) {
        synchronized (LOCK) {
            // A null definition name clears the cache for all definitions.
            if (definitionName == null) {
                definitionToRequestNodesMap.clear();
            } else {
                definitionToRequestNodesMap.remove(definitionName);
            }
        }
    }

    long getComputedDbidFromParts(CoreEquipmentNode equipmentNode, long dbid) {
        return CoreDbid.getComputedDbidFromParts(dbid, equipmentNode.getDbid());
    }

    long getUniquePartOfComputedDbid(CoreNode coreNode) {
        return CoreDbid.getUniquePartOfComputedDbid(coreNode.getDbid());
    }

    /**
     * Counts request-type entries across all definitions; it reads the map without taking LOCK.
     */
    int size() {
        int size = 0;
        for (Map<String, Info> value : definitionToRequestNodesMap.values()) {
            size += value.size();
        }
        return size;
    }

    /**
     * The dbid order matches the order of the nodes the entry was built from.
     */
    private static class Info {
        private final long checksum;
        private final TLongArrayList dbids;

        public Info(long checksum, TLongArrayList dbids) {
            this.checksum = checksum;
            this.dbids = dbids;
        }
    }
}
