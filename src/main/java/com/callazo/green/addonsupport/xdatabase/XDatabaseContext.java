package com.callazo.green.addonsupport.xdatabase;

import com.callazo.green.modulesupport.context.ModuleContextDescriptor;

/**
 * Spring context definition for the xdatabase package: its beans are looked up by this package
 * (XDatabaseUtility.getXDatabaseUtility), which the add-on support context would otherwise answer.
 */
public class XDatabaseContext implements ModuleContextDescriptor
{
    @Override
    public Package getPackage()
    {
        return this.getClass().getPackage();
    }

    @Override
    public Class<?>[] getConfigClasses()
    {
        // XDatabaseConfig is the only source of bean definitions for this context.
        return new Class<?>[] {XDatabaseConfig.class};
    }
}
