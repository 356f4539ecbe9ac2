/*
 * Collects the upgrade tasks for one control, keyed by the storage version each task upgrades
 * from. StandardUpgradeSpecification hands one out per control name and later reads the collected
 * map back.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class StandardUpgradeBuilder implements UpgradeBuilder {
    private HashMap<Integer, SingleVersionUpgradeTask> upgradeTasks = new HashMap<>();

    /**
     * Returns the live field rather than a copy, so tasks added later still show up in it.
     */
    @NotNull
    public HashMap<Integer, SingleVersionUpgradeTask> getAllUpgradeTasks() {
        return upgradeTasks;
    }

    @Override
    public void addSingleVersionUpgradeTask(int fromVersion, @NotNull SingleVersionUpgradeTask singleVersionUpgradeTask) {
        upgradeTasks.put(fromVersion, singleVersionUpgradeTask);
    }
}
