/*
 * Builds StandardUpgradeSpecification instances. Each one gets its own empty name-to-builder map,
 * but all of them share the one builder factory given to the constructor.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;

public class StandardUpgradeSpecificationFactory {
    private StandardUpgradeBuilderFactory upgradeBuilderFactory;

    public StandardUpgradeSpecificationFactory(StandardUpgradeBuilderFactory upgradeBuilderFactory) {
        this.upgradeBuilderFactory = upgradeBuilderFactory;
    }

    @NotNull
    public StandardUpgradeSpecification create() {
        // A new map on each call keeps specifications from seeing each other's control names.
        return new StandardUpgradeSpecification(new HashMap<String, StandardUpgradeBuilder>(), upgradeBuilderFactory);
    }
}
