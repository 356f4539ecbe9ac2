/*
 * Keeps one upgrade builder per control name. Callers first call defineUpgradeTasks to get a
 * builder and add tasks to it. getAllUpgradeTasks later reads those tasks back under the same name
 * as a version-to-task map.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class StandardUpgradeSpecification implements UpgradeSpecification {
    private HashMap<String, StandardUpgradeBuilder> upgradeBuilderMap;
    private StandardUpgradeBuilderFactory upgradeBuilderFactory;

    public StandardUpgradeSpecification(HashMap<String, StandardUpgradeBuilder> upgradeBuilderMap, StandardUpgradeBuilderFactory upgradeBuilderFactory) {
        this.upgradeBuilderMap = upgradeBuilderMap;
        this.upgradeBuilderFactory = upgradeBuilderFactory;
    }

    @NotNull
    public Map<Integer, SingleVersionUpgradeTask> getAllUpgradeTasks(String controlName) {
        StandardUpgradeBuilder upgradeBuilder = upgradeBuilderMap.get(controlName);
        // A name that was never defined gets an empty immutable map instead of null.
        if (upgradeBuilder == null) {
            return Collections.emptyMap();
        }
        return upgradeBuilder.getAllUpgradeTasks();
    }

    @NotNull
    public UpgradeBuilder defineUpgradeTasks(@NotNull String controlName) {
        StandardUpgradeBuilder upgradeBuilder = upgradeBuilderFactory.create();
        upgradeBuilderMap.put(controlName, upgradeBuilder);
        return upgradeBuilder;
    }
}
