/*
 * Describes the Spring module context for direct access. It reports its own package and the fixed
 * list of configuration classes to load: the bean definitions above together with the location
 * sorter, error helper, provided location manager and trend aspect assistant configurations.
 */
package com.callazo.green.addonsupport.access;

import com.callazo.green.addonsupport.access.aspect.util.TrendAspectAssistantConfig;
import com.callazo.green.addonsupport.access.location.impl.spring.ProvidedLocationManagerConfig;
import com.callazo.green.addonsupport.access.util.LocationSorterConfig;
import com.callazo.green.addonsupport.access.value.ErrorHelperConfig;
import com.callazo.green.modulesupport.context.ModuleContextDescriptor;

/**
 * Spring context definition for direct access
 */

public class DirectAccessContext implements ModuleContextDescriptor
{

    @Override
    public Package getPackage()
    {
        // The package is taken from the runtime class, so a subclass placed in another package
        // would report that package instead.
        return this.getClass().getPackage();
    }

    @Override
    public Class<?>[] getConfigClasses()
    {
        // A new array is returned on every call, so callers cannot change the list for later
        // callers.
        return new Class<?>[] {
                DirectAccessConfig.class,
                LocationSorterConfig.class,
                ErrorHelperConfig.class,
                ProvidedLocationManagerConfig.class,
                TrendAspectAssistantConfig.class
        };
    }
}
