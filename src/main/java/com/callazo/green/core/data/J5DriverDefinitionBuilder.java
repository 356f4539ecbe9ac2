/*
 * Gets the driver XML for a J5 driver jar by instantiating the jar's device-driver class and
 * asking it for the XML. getXMLInputStream accepts only driver files with an embedded web app.
 * loadDeviceDriver gets the class name from getDriverClass and builds the driver in a
 * J5DriverInitClassLoader. Load errors and getDriverXml errors are logged or printed and turned
 * into an empty Optional.
 */
package com.callazo.green.core.data;

import com.callazo.green.extensionsupport.impl.InfoData;
import com.callazo.green.extensionsupport.impl.InfoDataLoader;
import com.callazo.purple.driver.api.DeviceDriver;

import java.io.File;
import java.io.InputStream;
import java.util.Optional;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts J5 driver definition contained in the driver jar.
 */
public class J5DriverDefinitionBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(J5DriverDefinitionBuilder.class);

    public Optional<InputStream> getXMLInputStream(GcpFile gcpFile) {
        // Non-driver files and drivers without an embedded web app return empty without loading
        // anything.
        if (gcpFile.getGCPFileType() != GcpFile.GCPFileType.driver) {
            return Optional.empty();
        }

        if (!gcpFile.isDriverWithEmbeddedWebApp()) {
            return Optional.empty();
        }

        Optional<DeviceDriver> optional = loadDeviceDriver(gcpFile.getEquipmentFile());
        if (optional.isEmpty()) {
            return Optional.empty();
        }

        DeviceDriver driver = optional.get();

        try {
            InputStream inputStream = driver.getDriverXml();
            return Optional.of(inputStream);
        } catch (Exception e) {
            LOGGER.error("Error loading J5 driver", e);
            return Optional.empty();
        }
    }

    private Optional<DeviceDriver> loadDeviceDriver(File file) {
        try {
            String deviceDriverClass = getDriverClass(file);
            // No device-driver element in the jar's info data means there is nothing to load.
            if (deviceDriverClass == null) {
                return Optional.empty();
            }

            try (J5DriverInitClassLoader classLoader = new J5DriverInitClassLoader(file.toPath(), getClass().getClassLoader())) {
                Class<?> driverClass = classLoader.loadClass(deviceDriverClass);
                // The class needs an accessible no-argument constructor, and the cast fails unless
                // it implements DeviceDriver; either failure is caught below and gives an empty
                // Optional.
                Object object = driverClass.getDeclaredConstructor().newInstance();
                DeviceDriver driver = (DeviceDriver) object;
                return Optional.of(driver);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return Optional.empty();
        }
    }

    @Nullable
    private String getDriverClass(File file) {
        InfoDataLoader.ExtensionLoader infoLoader = new InfoDataLoader.ExtensionLoader(file);
        InfoData info = infoLoader.getLastestData();
        Element rootElement = info.getDocument().getRootElement();
        Element element = rootElement.getChild("device-driver");
        if (element == null) {
            return null;
        }

        return element.getTextTrim();
    }
}
