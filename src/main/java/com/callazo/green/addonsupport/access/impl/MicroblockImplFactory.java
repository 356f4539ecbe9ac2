/*
 * Builds MicroblockImpl prototypes that all share one static pair of navigation strategies, so
 * each create call returns a new instance without making new strategies.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.impl.navigation.CMnetEquipmentNavigationStrategy;
import com.callazo.green.addonsupport.access.impl.navigation.NormalCoreNodeNavigationStrategy;

public class MicroblockImplFactory {
    private static NormalCoreNodeNavigationStrategy execBStrategy = new NormalCoreNodeNavigationStrategy();
    private static CMnetEquipmentNavigationStrategy cmnetStrategy = new CMnetEquipmentNavigationStrategy();


    public MicroblockImplFactory() {
    }

    public MicroblockImpl create() {
        return new MicroblockImpl(execBStrategy, cmnetStrategy);
    }
}
