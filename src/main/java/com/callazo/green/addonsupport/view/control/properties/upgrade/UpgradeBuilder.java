/*
 * Registers an upgrade task against the version number it is for.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import org.jetbrains.annotations.NotNull;

public interface UpgradeBuilder {
    void addSingleVersionUpgradeTask(int forVersion, @NotNull SingleVersionUpgradeTask upgradeTask);
}
