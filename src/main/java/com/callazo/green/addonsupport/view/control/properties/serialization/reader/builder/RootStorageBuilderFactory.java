/*
 * Builds a RootStorageBuilder for one read. The upgrade-process factory given at construction
 * turns the map of upgrade tasks into a StorageUpgradeProcess, which is paired with the storage
 * that the builder fills.
 */
package com.callazo.green.addonsupport.view.control.properties.serialization.reader.builder;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;
import com.callazo.green.addonsupport.view.control.properties.upgrade.SingleVersionUpgradeTask;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StorageUpgradeProcess;
import com.callazo.green.addonsupport.view.control.properties.upgrade.StorageUpgradeProcessFactory;

import java.util.Map;

/**
 * The Factory to create {@link RootStorageBuilder}.
 */
public class RootStorageBuilderFactory {
    private StorageUpgradeProcessFactory storageUpgradeProcessFactory;

    public RootStorageBuilderFactory(StorageUpgradeProcessFactory storageUpgradeProcessFactory) {
        this.storageUpgradeProcessFactory = storageUpgradeProcessFactory;
    }

    /**
     * Each call makes a new upgrade process, so builders never share one. The ControlStorage
     * passed in is the same instance the new builder receives.
     */
    public RootStorageBuilder createRootBuilder(Map<Integer, SingleVersionUpgradeTask> allUpgradeTasks, ControlStorage controlStorage){
        StorageUpgradeProcess storageUpgradeProcess = storageUpgradeProcessFactory.create(allUpgradeTasks);
        return new RootStorageBuilder(controlStorage, storageUpgradeProcess);
    }
}
