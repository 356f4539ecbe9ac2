/*
 * Makes sure the system touchscreen views directory exists at upgrade time, creating it with any
 * missing parents, and fails the upgrade if that creation does not succeed.
 */
package com.callazo.green.core.upgrade.sr17.step;

import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.Step;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.File;

public class CreateTouchviewsFolder implements Step {
    @Override
    public void execute() {
        if (!CoreProduct.getSystemTouchviewsDir().exists()) {
            if ( !CoreProduct.getSystemTouchviewsDir().mkdirs()) {
                throw new UpgradeFailedException("Failed to create views"+ File.separator +"touchscreens");
            }
        }
    }
}
