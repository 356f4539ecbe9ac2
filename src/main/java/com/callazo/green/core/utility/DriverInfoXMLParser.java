package com.callazo.green.core.utility;

import com.callazo.green.common.JDomHelper;
import com.callazo.green.common.RefName;
import com.callazo.green.core.main.Core;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

/**
 * Reads the driver XML (the drv*.xml entry of a .driver file) of a driver for the limits its
 * models have: the number of control programs a device of a model may hold ("max_cps", of the
 * model if the driver lists it, else of the driver's "limits").
 */
public class DriverInfoXMLParser
{
    private static final String REFERENCE_NAME = "reference-name";
    private static final String VALUE = "value";

    private final String driverPath;
    private final DeviceDefinition.Vendor vendor;
    private Element driverInfo;
    /**
     * Set on the first attempt so the driver is read at most once; the result, null included, is
     * kept.
     */
    private boolean read;

    /**
     * @param driverPath the driver file, or the driver name (e.g. "drv_trane_369"), found in the
     *                   system's drivers folder
     * @param vendor     the vendor of the devices
     */
    public DriverInfoXMLParser(String driverPath, DeviceDefinition.Vendor vendor)
    {
        this.driverPath = driverPath;
        this.vendor = vendor;
    }

    public DeviceDefinition.Vendor getVendor()
    {
        return vendor;
    }

    /**
     * The most control programs a device of the model may hold; 0 when the driver does not say.
     */
    public int getMaxCp(String modelName)
    {
        Element info = getDriverInfo();
        if (info == null)
            return 0;
        Element maxCps = null;
        // The model's own entry is tried first; without one, or without max_cps in it, the
        // driver-wide limits are used.
        if (modelName != null)
        {
            Element model = findByReferenceName(info, modelName);
            if (model != null)
                maxCps = JDomHelper.getChildByAttribute(model, REFERENCE_NAME, "max_cps");
        }
        if (maxCps == null)
        {
            Element limits = JDomHelper.getChildByAttribute(info, REFERENCE_NAME, "limits");
            if (limits != null)
                maxCps = JDomHelper.getChildByAttribute(limits, REFERENCE_NAME, "max_cps");
        }
        if (maxCps == null)
            return 0;
        try
        {
            // A missing or non-integer value gives 0 like a missing entry; spaces are trimmed, so
            // " 16 " gives 16.
            return Integer.parseInt(maxCps.getAttributeValue(VALUE).trim());
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    private static Element findByReferenceName(Element parent, String refName)
    {
        for (Object o : parent.getChildren())
        {
            Element child = (Element) o;
            // Case-insensitive and depth-first: the first element in document order with that name
            // wins, at any depth.
            if (refName.equalsIgnoreCase(child.getAttributeValue(REFERENCE_NAME)))
                return child;
            Element found = findByReferenceName(child, refName);
            if (found != null)
                return found;
        }
        return null;
    }

    private Element getDriverInfo()
    {
        if (read)
            return driverInfo;
        read = true;
        File file = findDriverFile();
        if (file == null)
            return null;
        try (ZipFile zip = new ZipFile(file))
        {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); )
            {
                ZipEntry entry = entries.nextElement();
                // Only the last part of the entry path is matched, so the XML may be in any folder
                // of the archive.
                String name = new File(entry.getName()).getName();
                if (!entry.isDirectory() && name.matches("drv.*\\.xml"))
                {
                    SAXBuilder builder = new SAXBuilder();
                    // external entities and DTDs are not read
                    builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                    try (InputStream in = zip.getInputStream(entry))
                    {
                        Document doc = builder.build(in);
                        driverInfo = JDomHelper.getChildByAttribute(doc.getRootElement(), REFERENCE_NAME, RefName.DRIVER_INFO.toString());
                    }
                    // Only the first matching entry is read, even when it holds no driver info.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, in opening the archive or in parsing, leaves the driver info null, so
            // getMaxCp gives 0.
            driverInfo = null;
        }
        return driverInfo;
    }

    private File findDriverFile()
    {
        if (driverPath == null)
            return null;
        File file = new File(driverPath);
        // An existing file is used as is; otherwise the name is looked up in the drivers folder,
        // bare first, then with ".driver", then ".driverx".
        if (file.isFile())
            return file;
        File systemDir = Core.getSystemDirectory();
        if (systemDir != null)
        {
            // Only the last part of the path is used for the lookup in the drivers folder.
            String name = file.getName();
            for (String ext : new String[] {"", ".driver", ".driverx"})
            {
                File candidate = new File(new File(systemDir, "drivers"), name + ext);
                if (candidate.isFile())
                    return candidate;
            }
        }
        return null;
    }
}
