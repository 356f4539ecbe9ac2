/*
 * Holds one row of the network status report for an equipment or controller node. The constructor
 * stores the node's names, its toString path and a color sort tag, and it asks the node to refresh
 * the values it will read later. getValues must then be called with a session: it finds the node
 * again by that stored path and fills in status text, image paths, color name, category and
 * firmware versions. The three nested comparators compare color tag, display name or location, and
 * NetStatCollector uses them to sort the entries.
 */
package com.callazo.green.web.reports.netstat;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

import java.util.Comparator;
import java.util.Locale;

/**
 * This class defines a single entry for the net stat report
 * It stores all the displayed text and filename values
 * As well as the data required for sorting
 */

public class NetStatEntry {


    // color names for the image paths and display text
    private String colors[] = {"mustard", "purple", "gray", "red", "darkblue", "lightblue", "green", "speckledgreen", "yellow",
            "orange", "red", "white", "purple", "purple", "coral", "charcoal", "purple"};

    // color names for display in HTML (bundle based)
    private String colorsAlt[];

    //name of the node
    private String refName = "";

    //display name of the equipment
    private String displayName = "";

    //index into the colors array, offset by one
    private int colorNumber = -1;

    /**
     * For equipment this is the colors entry at colorNumber + 1; for controllers it is the
     * localized not-applicable text.
     */
    private String colorName;

    /**
     * Set only for equipment nodes: the node's ~prime value, "&nbsp;" when that value is null, or
     * "???" when reading it fails.
     */
    private String prime;

    private String location;

    //HTML or Status column text
    private String status;

    //color square symbol
    private String colorImage;

    //type icon of the entry
    private String displayImage;


    //color ID number used for color sorting
    private String colorSortTag;

    /**
     * Set by getValues to 8192 for equipment or 4096 for controllers; otherwise it stays 0.
     */
    private short entryCategory;

    /**
     * Boot and driver versions are filled only for controllers, either parsed from
     * firmware_revision or set to not-applicable text.
     */
    private String bootVersion;

    private String driverVersion;

    /**
     * Bundle of localized labels for the locale passed in, used for statuses and not-applicable
     * text.
     */
    private PropertyResource langResource = null;


    private static final CJTrace trace = new CJTrace(NetStatEntry.class);

    public NetStatEntry(CoreNode node, Locale locale) {

        //Set language resource
        langResource = new PropertyResource(locale, "StaticText");

        // Parallel to colors: both hold 17 entries and are indexed by colorNumber + 1, so the
        // usable color values run from -1 to 15.
        colorsAlt = new String[]{langResource.lookup("Config_Error"), langResource.lookup("Hardware_error"), langResource.lookup("Unocc_Inactive"),
                langResource.lookup("Heating_alarm"), langResource.lookup("Heat_Stage_2"), langResource.lookup("Heat_Stage_1"), langResource.lookup("Comfortable"), langResource.lookup("Free_cool"),
                langResource.lookup("Cool_Stage_1"), langResource.lookup("Cool_Stage_2"), langResource.lookup("Cooling_alarm"), langResource.lookup("Occ_Active"), langResource.lookup("Software_Error"),
                langResource.lookup("Software_Error"), langResource.lookup("FB_Error"), langResource.lookup("Module_Stopped"), langResource.lookup("Software_Error")};

        this.refName = node.getReferenceName();
        this.displayName = node.getDisplayName();

        // This toString value is the key getValues uses to look the node up again, until getValues
        // replaces it with a display path.
        this.location = node.toString();

        colorSortTag = NetStatReportHelper.getColorSortValue(node, true);


        // 8192: equipment, 4096: controller
        if (node.isInCategory(8192)) {
            try {
                // Refresh requests are made here so the values are ready when getValues reads
                // them; failures are ignored because getValues has its own fallbacks.
                node.evalToNode("~color").makeFresh(0);
            }
            catch (Exception e) {
            }

            try {
                node.evalToNode("~prime").makeFresh(1);
                prime = node.evalToNode("~prime").getValueString();
                if (prime == null)
                    prime = "&nbsp;";

            } catch (Exception ex) {
                prime = "???";
            }


        } else if (node.isInCategory(4096)) {
            try {
                node.evalToNode("driver/device/system_status").makeFresh(0);
            }
            catch (Exception e) {
            }

        }


    }

    //Blank constructor used for reference object
    public NetStatEntry() {
    }

    /**
     * Must run after the node-taking constructor, because it looks the node up by the toString
     * path stored there.
     */
    public void getValues(CoreDataSession session) {

        CoreNode node = session.getExpectedNode(location);

        //IF Equipment Node

        if (node.isInCategory(8192)) {
            CoreNode colorNode = null;
            //Get and parse the color
            try {
                colorNode = node.evalToNode("~color");
                colorNode.makeFresh(1);
                // Example: a color value of "5" gives index 6, which is "green" with the
                // Comfortable label. A value that does not parse or falls outside the arrays drops
                // to the catch block.
                colorNumber = Integer.parseInt(colorNode.getValueString());
                status = colorsAlt[colorNumber + 1];
            } catch (Exception ex) {
                // A colorNumber of 0 makes the image and color name use colors[1] ("purple") for
                // the no-communication case.
                colorNumber = 0;
                status = langResource.lookup("No_Communication");
            }

            //Fill in the other fields
            colorImage = "/_common/lvl5/logic/color_graphics/" + colors[colorNumber + 1] + ".gif";
            displayImage = "/_common/lvl5/skin/graphics/type/equipment.gif";
            try{
                // Location becomes the display path of the parent of ~net plus the display name,
                // so location sorting after this step uses the display path.
                this.location = NetStatReportHelper.getDisplayPathString(node.evalToNode("~net").getParent()) + "/" + displayName;
            }catch(CoreExpressionException cee){
                this.location = "Unable to determine location path";
            }
            colorName = colors[colorNumber + 1];
            entryCategory = 8192; // Equipment node

        } else if (node.isInCategory(4096)) {

            try {

                //Get and parse the system_status which will act as our status field, go ahead and convert to a string at this step to save a conversion
                status = node.evalToNode("driver/device/system_status").getValueString();

                displayImage = "/_common/lvl5/skin/graphics/type/hardware.gif";

                // An empty or null system_status means the controller did not answer, so both
                // versions are marked not applicable.
                if (status == null || status.equals(""))    //communication failure
                {
                    status = langResource.lookup("No_Communication");
                    bootVersion = langResource.lookup("not_applicable");
                    driverVersion = langResource.lookup("not_applicable");

                    colorImage = "/_common/lvl5/logic/color_graphics/purple.gif";
                } else {
                    //Match system_status to a color
                    if (status.equals("0") || status.equals("1")) {

                        colorImage = "/_common/lvl5/logic/color_graphics/green.gif";

                    } else if (status.equals("2") || status.equals("3")) {

                        colorImage = "/_common/lvl5/logic/color_graphics/charcoal.gif";

                    } else {
                        colorImage = "/_common/lvl5/logic/color_graphics/purple.gif";   // Error
                    }

                    //get the real status with units
                    status = node.evalToNode("driver/device/system_status").getDisplayValueString();


                    // Nodes in category 528384 get no firmware parse; every other controller
                    // parses firmware_revision.
                    if (!node.isInCategory(528384)) {
                        String data = node.evalAndWait("driver/device/firmware_revision");

                        getVersionInfoForModule(data);
                    } else {
                        bootVersion = langResource.lookup("not_applicable");
                        driverVersion = langResource.lookup("not_applicable");
                    }

                }

                colorName = langResource.lookup("not_applicable");

                this.location = NetStatReportHelper.getDisplayPathString(node.evalToNode("~net").getParent()) + "/" + displayName;
                entryCategory = 4096; // Controller

            } catch (Exception ex) {
                // Any failure is only traced, so fields set before the failure keep their values
                // and the rest stay null.
                trace.error("Error setting up NetStatEntry for node-" + node.getFullPath());
            }
        }
    }



    private void getVersionInfoForModule(String data) {
        // The boot data is the first parenthesised group and the driver data the last one, each
        // taken from its "(" up to but not including its ")". Example: "x(a)y(b)" gives "(a" and
        // "(b".
        String bootVersionData = data.substring(data.indexOf("("), data.indexOf(")"));
        String driverVersionData = data.substring(data.lastIndexOf("("), data.lastIndexOf(")"));

        bootVersionData = NetStatReportHelper.getCommaDelimKeyValueData(bootVersionData);
        // The version text lies between the first and last "*". Those positions are found in the
        // string after one helper pass, then applied to the result of a second pass.
        bootVersion = NetStatReportHelper.getCommaDelimKeyValueData(bootVersionData).substring(bootVersionData.indexOf("*") + 1, bootVersionData.lastIndexOf("*"));

        driverVersionData = NetStatReportHelper.getCommaDelimKeyValueData(driverVersionData);
        driverVersion = NetStatReportHelper.getCommaDelimKeyValueData(driverVersionData).substring(driverVersionData.indexOf("*") + 1, driverVersionData.lastIndexOf("*"));
    }

    public static class NetStatEntryColorComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            NetStatEntry n1, n2;
            n1 = (NetStatEntry) o1;
            n2 = (NetStatEntry) o2;

            // All three comparators use String.compareTo, so ordering is case-sensitive and
            // lexicographic.
            return n1.colorSortTag.compareTo(n2.colorSortTag);
        }

    }

    public static class NetStatEntryNameComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            NetStatEntry n1, n2;
            n1 = (NetStatEntry) o1;
            n2 = (NetStatEntry) o2;

            return n1.displayName.compareTo(n2.displayName);
        }

    }

    public static class NetStatEntryLocationComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            NetStatEntry n1, n2;
            n1 = (NetStatEntry) o1;
            n2 = (NetStatEntry) o2;

            return n1.location.compareTo(n2.location);
        }
    }


    //Access methods

    public String getColorImage() {
        return colorImage;
    }

    public String getColorName() {
        return colorName;
    }

    public int getColorNumber() {
        return colorNumber;
    }

    /**
     * NetStatCollector calls this getter, getDisplayName and getLocation by name through
     * reflection, so they need to stay public, take no arguments and return String.
     */
    public String getColorSortTag() {
        return colorSortTag;
    }

    public String getDisplayImage() {
        return displayImage;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getLocation() {
        return location;
    }

    public String getPrime() {
        return prime;
    }

    public String getRefName() {
        return refName;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Returns 0 until getValues has classified the node.
     */
    public short getEntryCategory() {
        return entryCategory;
    }

    /**
     * Returns null for equipment entries and for controllers whose getValues failed before the
     * versions were set.
     */
    public String getBootVersion() {
        return bootVersion;
    }

    public String getDriverVersion() {
        return driverVersion;
    }
}
