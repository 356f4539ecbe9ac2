/*
 * Runs stored upgrade tasks in ascending key order to bring a control's storage from the version
 * it was read at up to the newest one. The newest version is taken to be the task count plus one.
 * The tasks are therefore expected under keys 1 through the map size, each one moving the storage
 * up a single version.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;

import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class StorageUpgradeProcess {
    private Map<Integer, SingleVersionUpgradeTask> upgradeTaskMap;

    public StorageUpgradeProcess(Map<Integer, SingleVersionUpgradeTask> upgradeTaskMap) {
        this.upgradeTaskMap = upgradeTaskMap;
    }

    /**
     * Example with tasks keyed 1, 2 and 3: a file at version 2 runs task 2 and then task 3 and
     * returns true. A file at version 4 runs nothing and returns false.
     */
    public boolean handleUpgrade(ControlStorage controlStorage, int readFileVersion) {
        if (isUpToDate(readFileVersion)) {
            return false;
        }
        for (int index = readFileVersion; index <= upgradeTaskMap.size(); index++) {
            upgradeToVersion(index, controlStorage);
        }
        return true;
    }

    private void upgradeToVersion(int index, ControlStorage controlStorage) {
        // Every key from readFileVersion through the map size must map to a task before this is
        // reached.
        SingleVersionUpgradeTask singleVersionUpgradeTask = upgradeTaskMap.get(index);
        singleVersionUpgradeTask.modifyStorage(controlStorage);
    }

    private boolean isUpToDate(int currentFileVersion) {
        return currentFileVersion == upgradeTaskMap.size()+1 ;
    }

    /**
     * Equality, hash code and string form are all computed by reflection over the task map field.
     */
    @Override
    public boolean equals(Object that) {
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
