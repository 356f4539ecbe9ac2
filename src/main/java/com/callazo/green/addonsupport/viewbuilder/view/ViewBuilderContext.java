/*
 * Module descriptor naming the package of this class and ViewBuilderConfiguration as the module's
 * only configuration class.
 */
package com.callazo.green.addonsupport.viewbuilder.view;

import com.callazo.green.modulesupport.context.ModuleContextDescriptor;

public class ViewBuilderContext implements ModuleContextDescriptor {
    public Package getPackage() {
        return getClass().getPackage();
    }

    public Class<?>[] getConfigClasses() {
        return new Class[]{ViewBuilderConfiguration.class};
    }
}
