/*
 * Returns a builder for registering upgrade tasks under a given definition string.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import org.jetbrains.annotations.NotNull;

public interface UpgradeSpecification {
    @NotNull UpgradeBuilder defineUpgradeTasks(@NotNull String definition);
}
