/*
 * Each call to create returns a new, empty StandardUpgradeBuilder.
 */
package com.callazo.green.addonsupport.view.control.properties.upgrade;

public class StandardUpgradeBuilderFactory {

    public StandardUpgradeBuilder create() {
        return new StandardUpgradeBuilder();
    }
}
