/*
 * Builds a discovery XML document from a node tree and writes it to a caller's writer. export
 * first gathers devices with collectDevices, then turns each one into a device element through
 * deviceElement. deviceElement nests an object element for each CoreObjectNode child through
 * objectElement. Both element builders stamp the device's last scan time as formatted by scanTime,
 * and nonNull replaces null text with an empty string. The optional status and errors writers are
 * fixed at construction and are only written to when non-null.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjectNode;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes the devices found by discovery (nodes with a last scan time) at or under a location as a
 * ".discovery" file, the format the third party tools import: a device-list of devices with their
 * discovered objects.
 */
public class DiscoveryExporter
{
    /**
     * scanTime builds a fresh SimpleDateFormat from this pattern on each call, so no formatter
     * instance is shared.
     */
    private static final String DATE_FORMAT = "yyyy.MM.dd HH:mm:ss";
    /**
     * A node must be in this category, as well as have a last scan time, to count as a discovered
     * device.
     */
    private static final int DEVICE_CATEGORY = 4096;

    /**
     * Null means no summary line is printed.
     */
    private final PrintWriter status;
    /**
     * Null means skipped devices go unreported.
     */
    private final PrintWriter errors;

    public DiscoveryExporter()
    {
        this(null, null);
    }

    /**
     * @param status where progress is reported (may be null)
     * @param errors where problems with single devices are reported (may be null)
     */
    public DiscoveryExporter(PrintWriter status, PrintWriter errors)
    {
        this.status = status;
        this.errors = errors;
    }

    /**
     * Writes the discovered devices of the location to the writer.
     *
     * @throws CJException if the file cannot be written
     */
    public void export(CoreNode location, PrintWriter writer, String fileName) throws CJException
    {
        // Devices are gathered before any element is built, so the final count includes devices
        // that are later skipped.
        List<CoreNode> devices = new ArrayList<CoreNode>();
        collectDevices(location, devices);

        Element root = new Element("discovery");
        root.setAttribute("name", fileName);
        Element deviceList = new Element("device-list");
        root.addContent(deviceList);
        for (CoreNode device : devices)
        {
            // A RuntimeException from one device drops only that device's element, and the rest of
            // the list is still written.
            try
            {
                deviceList.addContent(deviceElement(device));
            }
            catch (RuntimeException e)
            {
                if (errors != null)
                    errors.println("Skipping " + device.getDisplayPath() + ": " + e.getMessage());
            }
        }

        try
        {
            // Output goes to the caller's writer, which is flushed but not closed here.
            new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), writer);
            writer.flush();
        }
        catch (IOException e)
        {
            // The IOException is wrapped with the file name, and the cause is kept.
            throw new CJException("Cannot write " + fileName + ": " + e.getMessage(), e);
        }
        if (status != null)
            status.println("Exported " + devices.size() + " discovered devices to " + fileName);
    }

    private static void collectDevices(CoreNode node, List<CoreNode> devices)
    {
        // A node with LAST_SCAN that is outside the device category is searched into, not listed.
        if (node.getAttribute(CoreNode.LAST_SCAN) != null && node.isInCategory(DEVICE_CATEGORY))
        {
            devices.add(node);
            // The subtree of a matched device is not searched, so devices nested inside another
            // device are never listed separately.
            return;
        }
        for (CoreNode child : node.getChildren())
            collectDevices(child, devices);
    }

    private static Element deviceElement(CoreNode device)
    {
        Element element = new Element("device");
        // Hardware devices use getDeviceId(false), and other nodes use their reference name.
        String id = device instanceof CoreHWDevice ? ((CoreHWDevice) device).getDeviceId(false) : device.getReferenceName();
        element.setAttribute("id", id);
        element.setAttribute("unique-id", Long.toString(device.getDbid()));
        element.setAttribute("name", nonNull(device.getDisplayName()));
        // description and vendor-name are always written empty.
        element.setAttribute("description", "");
        element.setAttribute("vendor-name", "");
        element.setAttribute("vendor-id", device.getAttribute(CoreNode.VENDOR_ID, ""));
        element.setAttribute("discovery-date-time", scanTime(device));
        // location is the parent's display path, or empty for a node with no parent.
        element.setAttribute("location", nonNull(device.getParent() != null ? device.getParent().getDisplayPath() : ""));
        element.setAttribute("model", device.getAttribute(CoreNode.MODEL_NAME, ""));
        for (CoreNode child : device.getChildren())
        {
            // Children that are not CoreObjectNode are ignored.
            if (child instanceof CoreObjectNode)
                element.addContent(objectElement((CoreObjectNode) child, device));
        }
        return element;
    }

    private static Element objectElement(CoreObjectNode object, CoreNode device)
    {
        Element element = new Element("object");
        element.setAttribute("id", Integer.toString(object.getInstanceNumber()));
        element.setAttribute("unique-id", Long.toString(object.getDbid()));
        element.setAttribute("name", nonNull(object.getObjectName()));
        element.setAttribute("description", nonNull(object.getDescription()));
        element.setAttribute("type", Integer.toString(object.getInstanceType()));
        // Objects carry their device's scan time, not one of their own.
        element.setAttribute("discovery-date-time", scanTime(device));
        return element;
    }

    /** The last scan time (seconds since 1970) of the node, formatted as the import expects. */
    private static String scanTime(CoreNode node)
    {
        String seconds = node.getAttribute(CoreNode.LAST_SCAN);
        // A missing or blank value gives an empty attribute instead of an error.
        if (seconds == null || seconds.trim().isEmpty())
            return "";
        try
        {
            // For example, "60" becomes 60000 ms, which formats as 1970.01.01 00:01:00 when the
            // default time zone is UTC.
            return new SimpleDateFormat(DATE_FORMAT).format(new Date(Long.parseLong(seconds.trim()) * 1000L));
        }
        catch (NumberFormatException e)
        {
            // Non-numeric text also yields an empty string.
            return "";
        }
    }

    private static String nonNull(String s)
    {
        return s == null ? "" : s;
    }
}
