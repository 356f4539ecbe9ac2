/*
 * Produces one VirtualLocationAspectFinder per virtual location. One ClassloaderTransloader, given
 * at construction, is shared across all finders, and the aspect registry is fetched from
 * RegistrySingleton on each create call.
 */
package com.callazo.green.addonsupport.access.location.impl.virtual.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.impl.aspect.registry.RegistrySingleton;
import com.callazo.green.addonsupport.access.location.impl.virtual.VirtualLocation;
import com.callazo.green.addonsupport.access.location.impl.virtual.aspect.transloader.ClassloaderTransloader;

public class VirtualLocationAspectFinderFactory
{
    private ClassloaderTransloader<Aspect> classloaderTransloader;
    public VirtualLocationAspectFinderFactory(ClassloaderTransloader<Aspect> classloaderTransloader)
    {
        this.classloaderTransloader = classloaderTransloader;
    }

    public VirtualLocationAspectFinder create(VirtualLocation virtualLocation)
    {
        // The registry is read at creation time, so each finder keeps whatever registry the
        // singleton held then. The return type is raw, so callers receive an unparameterized
        // finder.
        return new VirtualLocationAspectFinder<>(virtualLocation, RegistrySingleton.getAspectRegistry(), classloaderTransloader);
    }
}
