/*
 * Wraps a version-to-task map, such as one from StandardUpgradeSpecification.getAllUpgradeTasks,
 * in a new StorageUpgradeProcess.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import java.util.Map;

public class StorageUpgradeProcessFactory {

    public StorageUpgradeProcess create(Map<Integer, SingleVersionUpgradeTask> allUpgradeTasks) {
        return new StorageUpgradeProcess(allUpgradeTasks);
    }
}
