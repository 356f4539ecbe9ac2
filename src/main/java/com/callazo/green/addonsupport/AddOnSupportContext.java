/*
 * Module descriptor that registers AddOnSupportConfig as the Spring configuration for the package
 * holding this class.
 */
package com.callazo.green.addonsupport;

import com.callazo.green.modulesupport.context.ModuleContextDescriptor;

public class AddOnSupportContext implements ModuleContextDescriptor {
    public Package getPackage() {
        return getClass().getPackage();
    }

    public Class<?>[] getConfigClasses() {
        return new Class<?>[] {AddOnSupportConfig.class};
    }
}
