/*
 * Applies one version's upgrade by changing the given control storage's properties and data.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

import com.callazo.green.addonsupport.view.control.properties.ControlStorage;

public interface SingleVersionUpgradeTask {
    void modifyStorage(ControlStorage storage);
}
