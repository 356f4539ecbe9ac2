/*
 * Adds Address errors to imported device entries whose address or device instance collides with
 * another device; nothing is returned. Entries that already have an Address error are dropped, and
 * the rest are grouped by network node. For each network, the existing children's stored addresses
 * are collected per node, imported entries then either overlay the node they update or stand
 * alone, and all entries are regrouped by effective address string. Device instances are checked
 * next, then every group with more than one usage is flagged. Only imported entries ever receive
 * errors.
 */
package com.callazo.green.config.foundation.addressing.common.validation;

import com.callazo.green.config.foundation.addressing.common.importing.ErrorType;
import com.callazo.green.config.foundation.addressing.common.importing.ImportedDeviceInfo;
import com.callazo.green.config.foundation.addressing.common.nodes.SimpleDeviceAddressingNode;
import com.callazo.green.config.foundation.addressing.common.nodes.address.Address;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps no state between calls; every map is rebuilt inside validate.
 */
public class AddressUniquenessValidator<T extends SimpleDeviceAddressingNode> {

    /**
     * Works by side effect on the given entries through addError.
     */
    public void validate(List<ImportedDeviceInfo<T>> deviceInfoList) {
        Map<CoreNode, List<ImportedDeviceInfo<T>>> networkToDevicesMap = mapDevicesToNetwork(deviceInfoList);

        for (Map.Entry<CoreNode, List<ImportedDeviceInfo<T>>> entry : networkToDevicesMap.entrySet()) {
            validateAddressesOnNetwork(entry.getKey(), entry.getValue());
        }
    }

    //Gather all devices with valid syntax addresses
    private Map<CoreNode, List<ImportedDeviceInfo<T>>> mapDevicesToNetwork(List<ImportedDeviceInfo<T>> deviceInfoList) {
        Map<CoreNode, List<ImportedDeviceInfo<T>>> map = new HashMap<>();
        for (ImportedDeviceInfo<T> info : deviceInfoList) {
            // Entries that failed address syntax checks are left out, so a malformed address can
            // neither collide nor cause others to be flagged.
            if (info.isValid(ErrorType.Address)) {
                List<ImportedDeviceInfo<T>> list = map.computeIfAbsent(info.getNetworkNode(), n -> new ArrayList<>());
                list.add(info);
            }
        }
        return map;
    }

    private void validateAddressesOnNetwork(CoreNode network, List<ImportedDeviceInfo<T>> devices) {
        //Process existing devices first as imported devices may override existing addresses
        Map<CoreNode, AddressInfo<T>> nodeToAddressMap = getUsedAddressMap(network);
        //Imported devices are mapped back to an existing device or are left as stand-alone addresses
        List<AddressInfo<T>> newDeviceAddresses = overrideAddressesOfImportedDevices(nodeToAddressMap, devices);
        //Now the address data is 'flattened' by grouping nodes + devices based on duplicate addresses
        Map<String, List<AddressInfo<T>>> addressesUsages = groupAddressesByUsages(nodeToAddressMap, newDeviceAddresses);
        //Dynamic addresses are not checked for duplicates
        addressesUsages.remove("dynamic");
        //Find and flag duplicate device instances in imported devices
        findConflictingDeviceInstances(devices);
        //Finally, check that no addresses are used more than once, adding errors where necessary
        findConflictingAddresses(addressesUsages);
    }

    /**
     * Two passes: the first counts each device instance among valid entries, and the second flags
     * them. Example: two imported entries both using instance 100 give a count of 2, so both are
     * flagged. An instance used once is checked against the session only if it differs from the
     * one the existing node already has, so a device keeping its own number is not reported as a
     * clash with itself.
     */
    private void findConflictingDeviceInstances(List<ImportedDeviceInfo<T>> devices) {
        //gather imported device instances in an atomic counter map
        Map<Integer, AtomicInteger> deviceInstanceCounterMap = new HashMap<>();
        for (ImportedDeviceInfo<T> device : devices) {
            if (!device.isValid()) {
                continue;
            }
            Address address = device.getAddressingNode().getAddress();
            int importedDeviceInst = address.getDeviceInstance();
            if (importedDeviceInst != Address.UNUSED_DEVICE_INSTANCE) {
                AtomicInteger counter = deviceInstanceCounterMap.computeIfAbsent(importedDeviceInst, d -> new AtomicInteger());
                counter.incrementAndGet();
            }
        }
        for (ImportedDeviceInfo<T> device : devices) {
            if (!device.isValid()) {
                //Device already flagged as having an error
                continue;
            }

            Address address = device.getAddressingNode().getAddress();
            int importedDeviceInst = address.getDeviceInstance();
            if (importedDeviceInst != Address.UNUSED_DEVICE_INSTANCE) {
                // The first pass created a counter for every instance that reaches this lookup.
                if (deviceInstanceCounterMap.get(importedDeviceInst).get() > 1) {
                    device.addError("Device Instance " + importedDeviceInst + " already in use.", ErrorType.Address);
                } else {
                    int currentDeviceInst = Address.UNUSED_DEVICE_INSTANCE;
                    if (device.deviceNode != null) {
                        currentDeviceInst = device.deviceNode.getIntAttribute(CoreNode.INSTANCE_NUMBER, Address.UNUSED_DEVICE_INSTANCE);
                    }
                    //Check if new device uses an used device instance number ONLY if we are not reusing the instance number on a known device
                    if (importedDeviceInst != currentDeviceInst &&
                            !CoreHWDevice.isUniqueDeviceNumber(device.getNetworkNode().getSession(), importedDeviceInst)) {
                        device.addError("Device Instance " + importedDeviceInst + " already in use.", ErrorType.Address);
                    }
                }
            }
        }
    }

    @NotNull
    private Map<CoreNode, AddressInfo<T>> getUsedAddressMap(CoreNode network) {
        if (network == null) {
            return new HashMap<>();
        }
        Map<CoreNode, AddressInfo<T>> nodeToInfoMap = new HashMap<>();
        for (CoreNode child : network.getChildren()) {
            String address = child.getAttribute(CoreNodeConstants.MAC_ADDRESS);
            if ((address != null) && (!DynamicBindingUtility.isDynamicAddressMarker(address))) {
                nodeToInfoMap.put(child, new AddressInfo<>(address));
            }
        }
        return nodeToInfoMap;
    }

    /**
     * An imported entry for an existing node replaces that node's effective address rather than
     * adding a second usage. Example: node X stored at "5" and updated to "7" reports "7", so "5"
     * is free for other imports. Entries with no node are returned as standalone usages.
     */
    private List<AddressInfo<T>> overrideAddressesOfImportedDevices(Map<CoreNode, AddressInfo<T>> nodeToAddressMap, List<ImportedDeviceInfo<T>> devices) {
        List<AddressInfo<T>> newDevices = new ArrayList<>();
        for (ImportedDeviceInfo<T> deviceInfo : devices) {
            if (deviceInfo.deviceNode != null) {
                // A node missing from the map (no stored address, or a dynamic one) gets a fresh
                // entry seeded with the imported value.
                AddressInfo<T> addressInfo = nodeToAddressMap.computeIfAbsent(deviceInfo.deviceNode, d -> new AddressInfo<>(deviceInfo.getAddressingNode().getAddress().getValue()));
                addressInfo.importedAddress = deviceInfo;
            } else {
                newDevices.add(new AddressInfo<>(deviceInfo));
            }
        }
        return newDevices;
    }

    /**
     * Keys on each entry's effective address, imported value first; HashMap accepts a null key, so
     * entries with no address share one group.
     */
    private Map<String, List<AddressInfo<T>>> groupAddressesByUsages(Map<CoreNode, AddressInfo<T>> nodeToAddressMap,
                                                                     List<AddressInfo<T>> newDeviceAddresses) {
        Map<String, List<AddressInfo<T>>> addressesUsages = new HashMap<>();
        for (AddressInfo<T> address : nodeToAddressMap.values()) {
            List<AddressInfo<T>> usages = addressesUsages.computeIfAbsent(address.getAddress(), a -> new ArrayList<>());
            usages.add(address);
        }
        for (AddressInfo<T> address : newDeviceAddresses) {
            List<AddressInfo<T>> usages = addressesUsages.computeIfAbsent(address.getAddress(), a -> new ArrayList<>());
            usages.add(address);
        }
        return addressesUsages;
    }

    private void findConflictingAddresses(Map<String, List<AddressInfo<T>>> addressUsages) {
        for (List<AddressInfo<T>> usages : addressUsages.values()) {
            //If an address has been used more than once we have a problem
            if (usages.size() > 1) {
                //Flag any imported devices as problematic; existing devices are left unchanged.
                usages.forEach(AddressInfo::markAsDuplicate);
            }
        }
    }

    /**
     * One usage of an address: an existing node's stored address, possibly overridden by an
     * imported entry, or an imported device with no existing node.
     */
    private static class AddressInfo<T extends SimpleDeviceAddressingNode> {
        private final String originalAddress;
        private ImportedDeviceInfo<T> importedAddress;

        public AddressInfo(String address) {
            originalAddress = address;
        }

        public AddressInfo(ImportedDeviceInfo<T> importedAddress) {
            this(importedAddress.getAddressingNode().getAddress().getValue());
            this.importedAddress = importedAddress;
        }

        /**
         * The imported value wins whenever present, so conflicts are judged on the address after
         * import.
         */
        public String getAddress() {
            if (importedAddress == null) {
                return originalAddress;
            }
            return importedAddress.getAddressingNode().getAddress().getValue();
        }

        public void markAsDuplicate() {
            if (importedAddress != null) {
                //Only imported devices are flagged; existing device addresses are not changed.
                importedAddress.addError("Address already in use.", ErrorType.Address);
            }
        }

        @Override
        public String toString() {
            // Shows the stored address in quotes followed by the imported entry, or "null" when
            // there is none.
            return "'" + originalAddress + "' " + importedAddress;
        }
    }
}
