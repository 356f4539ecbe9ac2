/*
 * Represents one driver archive as a system extension with no license requirements, and creates
 * the device driver it declares only when first asked. The driver class is named by the
 * "device-driver" element of the archive's info data and is loaded through the class loader
 * returned by the supplier set with setClassLoaderSupplier. The first result is cached in an
 * atomic reference and is then reused.
 */
package com.callazo.green.driversupport.data.impl;

import com.callazo.green.common.CJTrace;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;
import com.callazo.green.extensionsupport.impl.InfoData;
import com.callazo.green.extensionsupport.impl.InfoDataLoader;
import com.callazo.purple.driver.api.DeviceDriver;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

public class DriverExtension extends BaseExtensionImpl
{
    private static final CJTrace trace = new CJTrace(DriverExtension.class);

    /**
     * This sentinel, with API version 0, stands for "no driver". It is returned whenever a driver
     * cannot be declared, found or created.
     */
    public static final DeviceDriver NO_DRIVER = new DeviceDriver()
    {
        @Override
        public int getApiVersion()
        {
            return 0;
        }

        @Override
        public String toString()
        {
            return "No driver available";
        }
    };

    /**
     * Holds the cached driver, which may be the sentinel, and stays null only until the first
     * getDeviceDriver call.
     */
    private final AtomicReference<DeviceDriver> deviceDriverRef = new AtomicReference<>(null);

    /**
     * This field is null until other code in this package assigns it, and getDriverSettings hands
     * it out as is.
     */
    Map<String, String> settings;
    File driverFile;

    private Supplier<ClassLoader> classLoaderSupplier;

    protected DriverExtension(File driverFile)
    {
        super(cleanUpName(driverFile), new InfoDataLoader.ExtensionLoader(driverFile));

        this.driverFile = driverFile;
    }

    public Element getDriverDefs()
    {
        return null;
    }

    public Map<String, String> getDriverSettings()
    {
        return settings;
    }

    @Override
    public Extension.Type getType()
    {
        return Extension.Type.system;
    }

    @Override
    public File getSourceFile()
    {
        return driverFile;
    }

    @Override
    public void verifyLicenseRequirements(boolean authorized)
    {
        // no license requirements for drivers
    }

    /**
     * For example, "drv#2.zip" becomes "drv-2". The registry key in DriverAppManager keeps the '#'
     * character.
     */
    private static String cleanUpName(File driverFile)
    {
        String driverName = FilenameUtils.removeExtension(driverFile.getName());

        return driverName.replaceAll("#", "-");
    }

    /**
     * Two threads may both run loadDeviceDriver, but only the first compareAndSet stores its
     * result and both return that stored value. The sentinel is cached as well, so a failed load
     * is not retried.
     */
    public DeviceDriver getDeviceDriver()
    {
        DeviceDriver deviceDriver = deviceDriverRef.get();
        if (deviceDriver != null) return deviceDriver;
        deviceDriverRef.compareAndSet(null, loadDeviceDriver());
        return deviceDriverRef.get();
    }

    private DeviceDriver loadDeviceDriver()
    {
        InfoData info = dataLoader.getLastestData();
        org.jdom.Element rootElement = info.getDocument().getRootElement();
        org.jdom.Element element = rootElement.getChild("device-driver");
        if (element == null) return NO_DRIVER;

        String deviceDriverClass = element.getTextTrim();
        // The trimmed element text is used as a fully qualified class name.
        if (deviceDriverClass == null) return NO_DRIVER;

        // The supplier is read here, so it has to be set before the first getDeviceDriver call. A
        // null loader yields the sentinel.
        ClassLoader cl = classLoaderSupplier.get();
        if (cl == null) return NO_DRIVER;

        try
        {
            // The class needs a no-argument constructor. Any reflection failure, or a class that
            // does not implement DeviceDriver, is logged and yields the sentinel.
            Class<?> driverClass = cl.loadClass(deviceDriverClass);
            Object object = driverClass.getDeclaredConstructor().newInstance();

            return (DeviceDriver) object;
        } catch (Exception e)
        {
            trace.error(e.getMessage(), e);
            return NO_DRIVER;
        }
    }

    public void setClassLoaderSupplier(Supplier<ClassLoader> classLoaderSupplier)
    {
        this.classLoaderSupplier = classLoaderSupplier;
    }
}
