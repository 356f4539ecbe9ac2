/*
 * Builds an XML tree of Result elements, one for each node handed to addNode, and returns them
 * sorted for the network status report. Each Result gets a reference name, a display name and a
 * color sort key, then data that depends on the node's category. Category 8192 adds prime, status
 * text and color image from the node's color value. Category 4096 adds device status, color image,
 * and boot and driver versions. Every node gets a location. getSortedResultList collects the
 * Result elements by XPath and orders them with NetStatSorterHelper; localized texts come from the
 * StaticText resource for the constructor's locale.
 */
package com.callazo.green.web.reports.datasource;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.web.reports.netstat.NetStatReportHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class NetStatDatasource implements CoreNodeCollector
{
    //network element defines
    public static final String ResultList = "ResultList";
    public static final String Result = "Result";
    /**
     * Short attribute names written on each Result element and read back by NetStatSorterHelper's
     * comparators.
     */
    public static final String RefName = "rn";
    public static final String DispName = "dn";
    public static final String Location = "loc";
    public static final String ColorSortTag = "cst";
    public static final String Prime = "prime";
    public static final String Status = "status";
    public static final String ColorImage = "cimg";
    public static final String DisplayImage = "dimg";
    public static final String BootVersion = "btvr";
    public static final String DriverVersion = "drvr";

        //gif paths
    private static final String ColorGifPath = "/_common/lvl5/logic/color_graphics/";
    private static final String MustardGif = ColorGifPath + "mustard.gif";
    private static final String PurpleGif = ColorGifPath + "purple.gif";
    private static final String GrayGif = ColorGifPath + "gray.gif";
    private static final String RedGif = ColorGifPath + "red.gif";
    private static final String DarkblueGif = ColorGifPath + "darkblue.gif";
    private static final String LightblueGif = ColorGifPath + "lightblue.gif";
    private static final String GreenGif = ColorGifPath + "green.gif";
    private static final String SpeckledGreenGif = ColorGifPath + "speckledgreen.gif";
    private static final String YellowGif = ColorGifPath + "yellow.gif";
    private static final String OrangeGif = ColorGifPath + "orange.gif";
    private static final String WhiteGif = ColorGifPath + "white.gif";
    private static final String CoralGif = ColorGifPath + "coral.gif";
    private static final String CharcoalGif = ColorGifPath + "charcoal.gif";
    private static final String EquipmentGif = "/_common/lvl5/skin/graphics/type/equipment.gif";
    private static final String HardwareGif = "/_common/lvl5/skin/graphics/type/hardware.gif";

    private static final CJTrace trace = new CJTrace(NetStatDatasource.class);

    //color images, indexed by the color number + 1
    private String[] colorGifs =
        {
            MustardGif, PurpleGif, GrayGif, RedGif, DarkblueGif, LightblueGif,
            GreenGif, SpeckledGreenGif, YellowGif, OrangeGif, RedGif, WhiteGif,
            PurpleGif, PurpleGif, CoralGif, CharcoalGif, PurpleGif
        };

    /**
     * Localized status texts in the same order as colorGifs, 17 entries each, so one index gives
     * both image and text. Example: color 5 maps to index 6, which is GreenGif and the Comfortable
     * text.
     */
    private String[] colorsAlt;

    private String noCommunication = null; //Used for node status output; No Communication
    private String notApplicable = null; //Used for node software versions
	private int resultCount = 0; //tracks the number if items in the results list

    /**
     * Splits a firmware revision string into boot and driver versions, taking the first
     * parenthesized group for boot and the last for driver.
     */
    private class ModuleVersionInfo
    {
        private String bootVersion;
        private String driverVersion;

        protected ModuleVersionInfo(String data)
        {
            try
            {
                //Remove prefix data to make subsequent logic easier. We don't need it.
                String bootVersionData = data.substring(data.indexOf("("), data.indexOf(")"));
                // Each substring keeps the opening parenthesis and drops the closing one. If a
                // parenthesis is missing, indexOf gives -1 and substring throws, as it also does
                // on null data, and the catch below handles it.
                String driverVersionData = data.substring(data.lastIndexOf("("), data.lastIndexOf(")"));

                //removes the label and value pairs leaving just the values. ie "Boot, 1.2.*"
                bootVersionData = NetStatReportHelper.getCommaDelimKeyValueData(bootVersionData);
                //removes only the label from the label and value pair leaving just the values
                //ie -returns "1.2.*" from orignal "Boot, 1.2.*"
                bootVersion = NetStatReportHelper.getCommaDelimKeyValueData(bootVersionData).
                    substring(bootVersionData.indexOf("*") + 1, bootVersionData.lastIndexOf("*"));
                //Repeat above for driver version data
                driverVersionData = NetStatReportHelper.getCommaDelimKeyValueData(driverVersionData);
                // The version is the text between the first and last asterisk. With no asterisk
                // the end index becomes -1, substring throws, and the fallback applies.
                driverVersion = NetStatReportHelper.getCommaDelimKeyValueData(driverVersionData).
                    substring(driverVersionData.indexOf("*") + 1, driverVersionData.lastIndexOf("*"));
            }
            catch(Exception ex)
            {
                //if there are any errors just put the entire string into both.
                bootVersion = data;
                // The constructor never lets an exception out, so callers always get both fields
                // set.
                driverVersion = data;
            }
        }
    }

    /**
     * The language resource must be set before colorsAlt is filled, because every status text is
     * looked up through it.
     */
    public NetStatDatasource(Locale locale)
    {
        //setup the root element; list of netstat results - <ResultList>
        rootElement = new Element("ResultList");

        // get localized string resources
        langResource = new PropertyResource(locale, "StaticText" );

        colorsAlt =
        new String[] {
                            langResource.lookup( "Config_Error" ),
                            langResource.lookup( "Hardware_error" ),
                            langResource.lookup( "Unocc_Inactive" ),
                            langResource.lookup( "Heating_alarm" ),
                            langResource.lookup( "Heat_Stage_2" ),
                            langResource.lookup( "Heat_Stage_1" ),
                            langResource.lookup( "Comfortable" ),
                            langResource.lookup( "Free_cool" ),
                            langResource.lookup( "Cool_Stage_1" ),
                            langResource.lookup( "Cool_Stage_2" ),
                            langResource.lookup( "Cooling_alarm" ),
                            langResource.lookup( "Occ_Active" ),
                            langResource.lookup( "Software_Error" ),
                            langResource.lookup( "Software_Error" ),
                            langResource.lookup( "FB_Error" ),
                            langResource.lookup( "Module_Stopped" ),
                            langResource.lookup( "Software_Error" ),
        };
    }

    /**
     * Java runs these field initializers before the constructor body, so the nulls below do not
     * undo the values the constructor assigns.
     */
    private List list = new ArrayList();
    private PropertyResource langResource = null;

    private Element rootElement = null;  //contains the list of results <Result> for each netstat node

    //build a element within the xml document for each individual returned result
    //and append it to the root node which is the report that gets returned.
    public void addNode(CoreNode node) throws CoreNotFoundException
    {
        // Read once and reused for the dn attribute, the location path and the error trace.
        String displayName = node.getDisplayName();

        //**********************************************
        // element(s) required by report templates
        //**********************************************
        Element resultElement = new Element("Result"); //the element that holds the data for each individual netstat object

        resultElement.setAttribute(RefName, node.getReferenceName());
        resultElement.setAttribute(DispName, displayName);
        // The helper supplies this key, and it is the value the color ordering compares when
        // sorting.
        resultElement.setAttribute(ColorSortTag, NetStatReportHelper.getColorSortValue(node, true));

        // Checked before category 4096, so a node in both takes this branch. A node in neither
        // gets only rn, dn, cst and loc.
        if (node.isInCategory(8192))
        {
            // "???" stays if refreshing or evaluating ~prime throws; a null value becomes an empty
            // attribute.
            String prime = "???";
            try
            {
                // Refreshed first so that the second evaluation reads a current value.
                node.evalToNode("~prime").makeFresh(1);
                prime = node.evalToNode("~prime").getValueString();

                if (prime == null)
                    prime = "";
            }
            catch (Exception e)
            {
            }
            resultElement.setAttribute(Prime, prime);

            // Used as colorNumber + 1, so a color of -1 uses entry 0. A parse failure, missing
            // node or out-of-range index all land in the catch.
            int colorNumber;
            try
            {
                CoreNode colorNode = node.evalToNode("~color");
                colorNode.makeFresh(1);
                colorNumber = Integer.parseInt(colorNode.getValueString());
                resultElement.setAttribute(Status, colorsAlt[colorNumber + 1]);
            }
            catch (Exception ex)
            {
                // Zero selects index 1, PurpleGif, paired with the no-communication text.
                colorNumber = 0;
                resultElement.setAttribute(Status, getNoCommunication());
            }

            // Always in range: either colorsAlt accepted the same index, and both arrays have 17
            // entries, or the catch reset colorNumber to 0.
            resultElement.setAttribute(ColorImage, colorGifs[colorNumber + 1]);
            resultElement.setAttribute(DisplayImage, EquipmentGif);
        }
        else if (node.isInCategory(4096))
        {
            //initialize entries with default values
            String bootVersion = "";
            // These empty defaults are what the finally block writes for any value an exception
            // stopped from being set.
            String driverVersion = "";
            String colorImage = "";
            String status = "";

            try
            {
                try //refresh the status value; a failure here is ignored
                {
                     node.evalToNode("driver/device/system_status").makeFresh(0);
                }
                catch(Exception e){}

                status = node.evalToNode("driver/device/system_status").getValueString(); //this will allow to determine the color of the object

                // A null or empty status means no reading and is handled as no communication in
                // the else branch.
                if (status != null && !status.equals(""))
                {
                    // Raw codes "0" and "1" give green, "2" and "3" give charcoal, and any other
                    // code gives purple.
                    if(status.equals("0") || status.equals("1"))
                        colorImage = GreenGif;
                    else if(status.equals("2") || status.equals("3"))
                        colorImage = CharcoalGif;
                    else
                        colorImage = PurpleGif;

                    //*************************************************************
                    //determine the boot and driver version info.
                    //*************************************************************
                    // Versions are not applicable for nodes in this category.
                    if (!node.isInCategory(528384))
                    {
						// ModuleVersionInfo catches its own parse errors, so only the evaluation
						// itself can throw here.
						String data = node.evalAndWait("driver/device/firmware_revision");
                        ModuleVersionInfo moduleVersionInfo = new ModuleVersionInfo(data);

                        bootVersion = moduleVersionInfo.bootVersion;
                        driverVersion = moduleVersionInfo.driverVersion;

                    }
                    else
                    {
                        bootVersion = getNotApplicable();
                        driverVersion = getNotApplicable();
                    }

                    // The raw code is replaced by its display text only at the end, so if the
                    // version lookup throws, the status attribute keeps the raw code.
                    status = node.evalToNode("driver/device/system_status").getDisplayValueString();
                }
                else
                {
                    status = getNoCommunication();
                    bootVersion = getNotApplicable();
                    driverVersion = getNotApplicable();
                    colorImage = PurpleGif;
                }
            }
            catch(Exception ex)
            {
                // The failure is only traced; the finally block still writes whatever values were
                // set.
                trace.error("Error getting values for node-" + node.getFullPath());
            }
            finally
            {
                // Runs after success or a caught failure, so every node in this category gets all
                // five attributes.
                resultElement.setAttribute(DisplayImage, HardwareGif);
                resultElement.setAttribute(ColorImage, colorImage);
                resultElement.setAttribute(Status, status);
                resultElement.setAttribute(BootVersion,bootVersion);
                resultElement.setAttribute(DriverVersion,driverVersion);
            }
        }
        //set the Location attribute
        try
        {
            // The location is the display path of the ~net node's parent, followed by "/" and the
            // display name.
            resultElement.setAttribute(Location,NetStatReportHelper.getDisplayPathString(node.evalToNode("~net").getParent()) + "/" + displayName);
        }
        catch(CoreExpressionException cee)
        {
            // Only CoreExpressionException is caught here; any other exception leaves the method
            // before the Result is appended or counted.
            resultElement.setAttribute(Location, "Unable to determine location path");
            trace.error("Error getting netstat location path (DN=" + (displayName == null ? "???" : displayName) + ")-" + cee.getMessage());
        }

        // Appending and counting happen together, so resultCount matches the number of Result
        // children added.
        rootElement.addContent(resultElement);
		resultCount++;
    }

	//get a list of <Result> elements associated with each individual netstat result
	private List getResultList()
	{
		// Stays null when building or running the XPath fails.
		List resultList = null;

		try
		{
			// Matches Result elements at any depth below rootElement, in document order, which is
			// the order addNode appended them.
			XPath resultListXpath = XPath.newInstance(".//child::" + Result); //get each of the <Result> elements
            resultList = resultListXpath.selectNodes(rootElement);
		}
		catch(JDOMException e)
		{
			trace.error("XPATH error getting netstat results list-" + e.getMessage());
		}

		return resultList;
	}

    public List getSortedResultList(boolean sortByColor, boolean sortByName)
    {
        // Sorting works on a new list, so rootElement keeps its children in insertion order.
        ArrayList sortedList = new ArrayList(getResultList());
        Collections.sort(sortedList, new NetStatSorterHelper.NetStatComparitor(sortByColor, sortByName));

        return sortedList;
    }

    public List getList()
    {
        return list;
    }

	//true if for some reason there are no rows to log in the report
	public boolean isEmpty()
	{
		// Counts the addNode calls that reached the end, without running the XPath query.
		return resultCount == 0;
	}

    public String getNoCommunication()
    {
        // Looked up on first use and then cached; getNotApplicable works the same way.
        if ( noCommunication == null )
            noCommunication = langResource.lookup( "No_Communication" );

        return noCommunication;
    }

    public String getNotApplicable()
    {
        if ( notApplicable == null )
            notApplicable = langResource.lookup( "not_applicable" );

        return notApplicable;
    }
}
