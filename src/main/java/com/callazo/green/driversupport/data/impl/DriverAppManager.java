/*
 * Keeps one process-wide registry of driver extensions, keyed by driver file name without its
 * extension. It finds the extension that serves a node by walking up from that node to the nearest
 * node in the driver category and looking up that node's definition name. Using that lookup it
 * hands out the device driver and builds driver pages through the page provider registered for the
 * extension. It also lists the driver archives that hold an info.xml entry and stores the
 * factories that the editor web layer reads from the servlet context.
 */
package com.callazo.green.driversupport.data.impl;

import com.callazo.green.addonsupport.web.pages.LocationPageManager;
import com.callazo.green.common.ZipUtils;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.driversupport.data.impl.pages.DriverPageContextImpl;
import com.callazo.green.extensionsupport.ExtensionManager;
import com.callazo.green.extensionsupport.ExtensionProviderList;
import com.callazo.purple.driver.api.DeviceDriver;
import com.callazo.purple.editor.platform.api.PlatformFactory;
import com.callazo.purple.editor.platform.api.UserContext;
import com.callazo.purple.editor.platform.api.UserContextFactory;
import com.callazo.purple.editor.platform.api.pages.DriverPageProvider;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;

public class DriverAppManager
{
    /**
     * Page providers are registered under the extension point "driver-page-provider" and are
     * looked up per driver extension.
     */
    private static final ExtensionProviderList<DriverPageProvider> driverProviders = ExtensionManager
            .getProviderList("driver-page-provider", DriverPageProvider.class);

    public static final DriverAppManager singleton = new DriverAppManager();

    /**
     * Entries are kept in insertion order and only getOrCreateDriverExtension adds to this map.
     */
    private Map<String, DriverExtension> driversByName = new LinkedHashMap<>();

    private DriverAppManager()
    {
    }

    /**
     * Does nothing when the location has no driver ancestor. complete() runs even when no provider
     * is registered, so the page context is always finished.
     */
    public void provideDriverPages(CoreNode location, DriverExtension driverExtension, LocationPageManager pageManager)
    {
        CoreEquipmentNode driverNode = getParentDriver(location);
        if (driverNode == null) return;

        DriverPageProvider provider = driverProviders.getProvider(driverExtension);

        UserContext context = createContext(location, driverExtension);

        // The page context gets the location's path relative to the driver node, not an absolute
        // path.
        String relativePath = location.getRelativePath(driverNode);
        DriverPageContextImpl pageContext = new DriverPageContextImpl(relativePath, context, pageManager);

        if (provider != null)
        {
            provider.updateLocationPages(pageContext);
        }

        pageContext.complete();
    }

    public DeviceDriver getDeviceDriver(CoreNode location)
    {
        DriverExtension driverExtension = getDriverExtension(location);
        // The NO_DRIVER sentinel is returned instead of null when no extension matches, so callers
        // always get a driver object.
        if (driverExtension == null) return DriverExtension.NO_DRIVER;
        else return driverExtension.getDeviceDriver();
    }

    public DriverExtension getDriverExtension(CoreNode location)
    {
        CoreEquipmentNode driverNode = getParentDriver(location);
        if (driverNode != null)
        {
            // The definition name of the driver node has to equal the file base name used at
            // registration, or the lookup returns null.
            String name = driverNode.getDefinitionName();

            return driversByName.get(name);
        } else
        {
            return null;
        }
    }

    public DriverExtension getDriverExtension(File driverFile)
    {
        String name = FilenameUtils.removeExtension(driverFile.getName());

        return driversByName.get(name);
    }

    /**
     * The extension is created and registered on first request. A later file with the same base
     * name, such as "abc.zip" after "abc.jar", gets the extension that already exists.
     */
    public DriverExtension getOrCreateDriverExtension(File driverFile)
    {
        String name = FilenameUtils.removeExtension(driverFile.getName());
        DriverExtension extension = driversByName.get(name);
        if (extension == null)
        {
            extension = new DriverExtension(driverFile);
            driversByName.put(name, extension);
        }

        return extension;
    }

    public Set<File> getAvailableDriverApps()
    {
        Set<File> available = CJFileType.driver.getHelper().findAvailable();
        Set<File> filtered = new LinkedHashSet<>();

        // A file is kept only if it opens as a zip and the info.xml lookup does not throw. Any
        // exception skips the file, and try-with-resources closes each archive.
        for (File file : available)
        {
            try (ZipFile zipFile = new ZipFile(file))
            {
                ZipUtils.getEntryFromFile(zipFile, "info.xml");

                filtered.add(file);
            } catch (Exception e)
            {
                // not a valid extension archive - skip it
            }
        }

        return filtered;
    }

    private UserContext createContext(CoreNode location, DriverExtension driverExtension)
    {
        Map<String, String> settings = driverExtension.getDriverSettings();
        return new WbsUserContext(location, settings);
    }

    /**
     * The walk starts at the node itself, so a driver node resolves to itself, and it yields null
     * once it passes the root.
     */
    private CoreEquipmentNode getParentDriver(CoreNode node)
    {
        CoreNode parent = node;
        while (parent != null)
        {
            // driver node category
            if (parent.isInCategory(1048576))
            {
                return (CoreEquipmentNode) parent;
            }

            parent = parent.getParent();
        }

        return null;
    }

    /**
     * Both factories are stored under their interfaces' simple names, "PlatformFactory" and
     * "UserContextFactory", and the platform factory gets the extension name.
     */
    public void initializeServletContext(DriverExtension driverExtension, ServletContext servletContext)
    {
        PlatformFactory factory = new DriverSessionFactory(driverExtension.getName());
        servletContext.setAttribute(PlatformFactory.class.getSimpleName(), factory);

        UserContextFactory userFactory = new WebUserContextFactory();
        servletContext.setAttribute(UserContextFactory.class.getSimpleName(), userFactory);
    }
}
