/*
 * Supplies upgrade tasks by filling in the upgrade specification it is handed.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import org.jetbrains.annotations.NotNull;

public interface ControlUpgradeTaskProvider {
    void populateUpgradeTasks(@NotNull UpgradeSpecification upgradeSpecification);
}
