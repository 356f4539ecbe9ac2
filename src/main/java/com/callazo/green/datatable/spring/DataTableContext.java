/*
 * Tells the module support layer which package this module's context covers and that
 * DataTableConfig is its only Spring configuration class.
 */
package com.callazo.green.datatable.spring;

import com.callazo.green.modulesupport.context.ModuleContextDescriptor;

public class DataTableContext implements ModuleContextDescriptor {
    @Override
    public Package getPackage() {
        return getClass().getPackage();
    }

    @Override
    public Class<?>[] getConfigClasses() {
        return new Class<?>[] { DataTableConfig.class };
    }
}
