/*
 * Flags imported entries that target the same existing device node more than once. All entries are
 * grouped by deviceNode, and every entry in a group with more than one member gets a
 * DuplicateDevice error naming the node's display name and path. Entries without a node share the
 * null group, which is skipped, so new devices are never flagged here. Entries already in error
 * are still counted.
 */
package com.callazo.green.config.foundation.addressing.common.validation;

import com.callazo.green.config.foundation.addressing.common.importing.ErrorType;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class DuplicateDeviceValidator<T extends SimpleDeviceAddressingNode> {

    public void validate(List<ImportedDeviceInfo<T>> devices) {
        Map<CoreNode, List<ImportedDeviceInfo<T>>> nodeToDeviceMap = gatherDevicesByNode(devices);

        reportErrors(nodeToDeviceMap);
    }

    @NotNull
    private Map<CoreNode, List<ImportedDeviceInfo<T>>> gatherDevicesByNode(List<ImportedDeviceInfo<T>> devices) {
        Map<CoreNode, List<ImportedDeviceInfo<T>>> nodeToDeviceMap = new HashMap<>();
        for (ImportedDeviceInfo<T> device : devices) {
            // HashMap accepts a null key, so all entries with no existing node land in one group.
            List<ImportedDeviceInfo<T>> list = nodeToDeviceMap.computeIfAbsent(device.deviceNode, d -> new ArrayList<>());
            list.add(device);
        }
        return nodeToDeviceMap;
    }

    private void reportErrors(Map<CoreNode, List<ImportedDeviceInfo<T>>> nodeToDeviceMap) {
        for (Map.Entry<CoreNode, List<ImportedDeviceInfo<T>>> entry : nodeToDeviceMap.entrySet()) {
            CoreNode node = entry.getKey();
            if (node != null) {
                List<ImportedDeviceInfo<T>> devicesPerNode = entry.getValue();
                // Groups are created only when an entry is added, so this means two or more, e.g.
                // two rows pointing at the same node both get the error.
                if (devicesPerNode.size() != 1) {
                    String path = node.getPath();
                    devicesPerNode.forEach(info -> info.addError("Device is being imported multiple times (" + node.getDisplayName() + ":" + path + ").", ErrorType.DuplicateDevice));
                }
            }
        }
    }
}
