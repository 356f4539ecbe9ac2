package com.callazo.green.web.reports.datasource;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.HashCollection;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeCollector;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.NodeType;

import java.util.HashMap;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/**
 * Collector for Dynamic Points List; sets up XPATH Elements and accessors for the HTML representation
 */
public class PointsListDatasource extends HashCollection implements CoreNodeCollector {

    private static final CJTrace trace = new CJTrace(PointsListDatasource.class);

    private org.jdom.Element rootElement = null;
    private org.jdom.Document rootDocument = null;
    /**
     * Keyed by full path, this map holds each device and equipment element created so far, so
     * repeated nodes reuse one element instead of adding duplicates.
     */
    private HashMap xpathMap = new HashMap();

    public final static String RefName = "rn";
    public final static String DispName = "dn";
    public final static String ParentDispName = "pdn";
    public final static String ReportDispName = "rdn";
    public final static String Value = "value";
    public final static String DevId = "did";
    public final static String ObjId = "oid";
    public final static String ObjName = "objn";
    public final static String InAlarm = "alrm";
    public final static String InFault = "flt";
    public final static String IntType = "it";
    public final static String RawType = "rt";
    public final static String Name = "name";
    public final static String Con = "con";
    public final static String OpenCon = "ocon";
    public final static String ClosedCon = "ccon";
    public final static String IoType = "iot";
    public final static String Locked = "locked";

    public final static String Datasource = "ds";
    public final static String Equip = "eqp";
    public final static String Device = "dev";
    public final static String Point = "pt";

    // The following are used to access data to get the sorting right
    public final static String ExpNum = "ExNum";
    public final static String InpNum = "InNum";
    public final static String OutNum = "OtNUm";
    public final static String InputExpNum = "InExNum";
    public final static String InpInpNum = "InInNum";
    public final static String OutExpNum = "OtExNum";
    public final static String OutOutNum = "OtOtNum";
    public final static String OpenExpNum = "OpExNum";
    public final static String OpenOutNum = "OpOtNum";
    public final static String CloseExpNum = "ClExNum";
    public final static String CloseOutNum = "ClOtNum";

    private XPath devicesXPath;
    private XPath equipXPath;
    private XPath pointXPath;

    private PointsListFieldOptions opts;


    /**
     * Build PointsListDatasource
     * @throws com.callazo.green.common.CJException upon xpath expression creation problem
     * @param  opts options to control data returned to client.
     */
    public PointsListDatasource(PointsListFieldOptions opts)
            throws CJException {
        this.opts = opts;
        // The root element is created once here and every device element hangs off it, so the
        // document grows across addNode calls.
        rootElement = new org.jdom.Element(Datasource);
        rootDocument = new org.jdom.Document(rootElement);
        try {
            // These expressions select direct children only, so a device query never reaches
            // equipment or points nested further down.
            devicesXPath = XPath.newInstance("child::" + Device);
            equipXPath = XPath.newInstance("child::" + Equip);
            pointXPath = XPath.newInstance("child::" + Point);
        } catch (org.jdom.JDOMException e) {
            trace.error("Error creating XPATH expression in pointslist datasource: " + e.getMessage());
            throw new CJException(e.getMessage());
        }
    }

    /**
     * @return current DOM for Elements.
     */
    public org.jdom.Document getRootDocument() {
        return rootDocument;
    }

    /**
     * Add a Node to the datasource
     * @param node Node to be added
     * @throws com.callazo.green.core.data.CoreNotFoundException
     */
    public void addNode(CoreNode node) throws CoreNotFoundException {
        // Equipment and device are looked up before any element is built; a missing one throws out
        // of this method before anything is added.
        CoreNode equipment = node.findMyEquipment();
        CoreNode device = node.findMyDevice();
        org.jdom.Element deviceElement;
        org.jdom.Element equipElement;
        org.jdom.Element pointElement;

        String devPath = device.getFullPath();
        // The device must be found or created before the equipment, because new equipment elements
        // are attached under this device element.
        deviceElement = (org.jdom.Element) xpathMap.get(devPath);
        if (deviceElement == null) {
            deviceElement = new org.jdom.Element(Device);
            deviceElement.setAttribute(Name, device.getFullPath());
            deviceElement.setAttribute(ParentDispName, device.getParent().getDisplayName());
            deviceElement.setAttribute(DispName, device.getDisplayName());
            rootElement.addContent(deviceElement);
            xpathMap.put(devPath, deviceElement);
        }

        String equipPath = equipment.getFullPath();
        // Equipment is looked up by its own full path only, so it is reused under whichever device
        // element first received it.
        equipElement = (org.jdom.Element) xpathMap.get(equipPath);
        if (equipElement == null) {
            equipElement = new org.jdom.Element(Equip);
            equipElement.setAttribute(Name, equipment.getFullPath());
            equipElement.setAttribute(ParentDispName, equipment.getParent().getDisplayName());
            equipElement.setAttribute(DispName, equipment.getDisplayName());
            deviceElement.addContent(equipElement);
            xpathMap.put(equipPath, equipElement);
        }
        // A point element is always new; adding the same node twice gives two point elements.
        pointElement = new org.jdom.Element(Point);
        equipElement.addContent(pointElement);

        // For points under these parent node types the report name includes the parent's reference name
        if (node.getParent().getNodeType() != 256 &&
                node.getParent().getNodeType() != 270 &&
                node.getParent().getNodeType() != 274 &&
                node.getParent().getNodeType() != 277 &&
                node.getParent().getNodeType() != 273 &&
                node.getParent().getNodeType() != 289 &&
                node.getParent().getNodeType() != 269 &&
                node.getParent().getNodeType() != 272) {
            // For the parent node types listed in the condition, the report name gains the parent
            // reference name, e.g. "Temp(ahu1/zt)" instead of "Temp(zt)".
            pointElement.setAttribute(ReportDispName, node.getDisplayName() + "(" + node.getReferenceName() + ")");
        } else {
            pointElement.setAttribute(ReportDispName, node.getDisplayName() + "(" + node.getParent().getReferenceName() + "/" + node.getReferenceName() + ")");
        }
        pointElement.setAttribute(DispName, node.getDisplayName());
        pointElement.setAttribute(ParentDispName, node.getParent().getDisplayName());
        pointElement.setAttribute(RefName, node.getReferenceName());

        if (opts.isShowvalue() && opts.isGetfieldvalues()) {
            // Present_Value is preferred when the node has it; otherwise Current_Value is read,
            // which falls back to "&nbsp;" if it is also missing.
            pointElement.setAttribute(Value, node.hasChild("Present_Value") ? getDisplayValueString(node, "Present_Value") : getDisplayValueString(node, "Current_Value"));
        }
        // Special handling for point con & ioType, including expanders.
        formatIoData(node, pointElement);

        // IntType holds the type name used for the sort-value lookup, and RawType holds the
        // numeric type that selects the connection comparison.
        pointElement.setAttribute(IntType, NodeType.toString(node.getNodeType()));
        pointElement.setAttribute(RawType, "" + node.getNodeType());

        if (opts.isShowbac()) {
            pointElement.setAttribute(ObjId, (node instanceof CoreObjectNode) ? ((CoreObjectNode) node).getObjectId() : "");
            pointElement.setAttribute(DevId, (device instanceof CoreHWDevice) ? ((CoreHWDevice) device).getDeviceId(true)
                    : "");
            pointElement.setAttribute(ObjName, getStringParameter(node, "Object_Name"));
        }
        if (opts.isShowalarm() && opts.isGetfieldvalues()) {
            // A point counts as in alarm only when both flags read "true"; a missing or
            // non-boolean flag counts as false.
            pointElement.setAttribute(InAlarm, (getBooleanParameter(node, "event_enable/to_offnormal", false)
                    && getBooleanParameter(node, "Status_Flags/in_alarm", false)) ? "true" : "false");
        }
        if (opts.isShowfault() && opts.isGetfieldvalues()) {
            pointElement.setAttribute(InFault, getBooleanParameter(node, "Status_Flags/fault", false) ? "true" : "false");
        }
    }


    /**
     * @return whether the datasource contains any nodes.
     */
    public boolean isEmpty() {
        // The map holds only device and equipment entries, so it is empty exactly when no node has
        // been added.
        return xpathMap.isEmpty();
    }


    /**
     * @return a filtered, ordered list (by display name) of devices
     * @throws com.callazo.green.common.CJException upon problem in XPATH expressions.
     */
    public List getDeviceList() throws CJException {
        List devices = null;
        try {
            devices = devicesXPath.selectNodes(rootElement);
        } catch (JDOMException e) {
            trace.error("Error getting list of devices in pointslist datasource: " + e.getMessage());
            throw new CJException(e.getMessage());
        }
        // A sorted copy is returned, so reordering it does not change the document.
        return PointsListSorterHelper.getSortedNodelist(devices);
    }

    /**
     * @param device the device to filter out equipment references
     * @return a filtered, ordered list (by display name) of equipment under the device Node
     * @throws com.callazo.green.common.CJException upon problem in XPATH expressions.
     */
    public List getEquipList(Element device) throws CJException {
        List equips = null;
        try {
            equips = equipXPath.selectNodes(device);
        } catch (JDOMException e) {
            trace.error("Error getting list of equipment references in pointslist datasource: " + e.getMessage());
            throw new CJException(e.getMessage());
        }
        return PointsListSorterHelper.getSortedNodelist(equips);
    }


    /**
     * @param equipment the equipment to filter out point references
     * @return a filtered list of points under the Equipment Node, ordered by point type sort value, then connection, then display name
     * @throws com.callazo.green.common.CJException upon problem in XPATH expressions.
     */
    public List getPointList(Element equipment) throws CJException {
        List points = null;
        try {
            points = pointXPath.selectNodes(equipment);
        } catch (JDOMException e) {
            trace.error("Error getting list of points in pointslist datasource: " + e.getMessage());
            throw new CJException(e.getMessage());
        }

        return PointsListSorterHelper.getSortedPointlist(points);
    }

    private void formatIoData(CoreNode point, Element pointElement) {
        // Each branch sets exactly the attributes that JdomPointComparator reads for the same
        // numeric type; if they fall out of step, the sort reads an attribute that is not there.
        if (point.getNodeType() == 243 || point.getNodeType() == 244) {
            // points with an input sub node
            pointElement.setAttribute(Con, getStringParameter(point, "input/Expander_Number") + ":" + getStringParameter(point, "input/Input_Number"));
            pointElement.setAttribute(InputExpNum, getStringParameter(point, "input/Expander_Number"));
            pointElement.setAttribute(InpInpNum, getStringParameter(point, "input/Input_Number"));
            if (opts.isShowiotype()) {
                pointElement.setAttribute(IoType, getDisplayValueString(point, "input/input_type"));
            }
            if (opts.isShowlocked()) {
                // Input points read Locked from the input sub node, while the other types read it
                // from the point itself.
                pointElement.setAttribute(Locked, (getStringParameter(point, "input/Locked").equals("true")) ? "Locked at " + getStringParameter(point, "Locked_Value") : "");
            }
        } else if (point.getNodeType() == 242) {
            // points with an output sub node
            pointElement.setAttribute(Con, getStringParameter(point, "output/Expander_Number") + ":" + getStringParameter(point, "output/output_number"));
            pointElement.setAttribute(OutExpNum, getStringParameter(point, "output/Expander_Number"));
            pointElement.setAttribute(OutOutNum, getStringParameter(point, "output/output_number"));
            if (opts.isShowiotype()) {
                pointElement.setAttribute(IoType, getDisplayValueString(point, "output/output_type", ""));
            }
            if (opts.isShowlocked()) {
                pointElement.setAttribute(Locked, (getStringParameter(point, "Locked").equals("true")) ? "Locked at " + getStringParameter(point, "Locked_Value") : "");
            }
        } else if (point.getNodeType() == 241) {
            // points with open and close output sub nodes
            pointElement.setAttribute(OpenCon, getStringParameter(point, "open/Expander_Number") + ":" + getStringParameter(point, "open/output_number"));
            pointElement.setAttribute(ClosedCon, getStringParameter(point, "close/Expander_Number") + ":" + getStringParameter(point, "close/output_number"));
            pointElement.setAttribute(OpenExpNum, getStringParameter(point, "open/Expander_Number"));
            pointElement.setAttribute(OpenOutNum, getStringParameter(point, "open/output_number"));
            pointElement.setAttribute(CloseExpNum, getStringParameter(point, "close/Expander_Number"));
            pointElement.setAttribute(CloseOutNum, getStringParameter(point, "close/output_number"));
            if (opts.isShowiotype()) {
                pointElement.setAttribute(IoType, getDisplayValueString(point, "open/output_type", "") + "<br>" + getDisplayValueString(point, "close/output_type", ""));
            }
            if (opts.isShowlocked()) {
                pointElement.setAttribute(Locked, (getStringParameter(point, "Locked").equals("true")) ? "Locked at " + getStringParameter(point, "Locked_Value") : "");
            }
        } else {
            // An empty default is used here rather than "&nbsp;", so a missing number gives an
            // empty string for the sort and leaves Con empty.
            pointElement.setAttribute(ExpNum, getStringParameter(point, "Expander_Number", ""));
            pointElement.setAttribute(InpNum, getStringParameter(point, "Input_Number", ""));
            pointElement.setAttribute(OutNum, getStringParameter(point, "Output_Number", ""));
            String expanderString = getStringParameter(point, "Expander_Number", "");
            // Input and output numbers are joined with nothing between them, since a point
            // normally has only one of the two, e.g. "2:5".
            pointElement.setAttribute(Con, (expanderString.length() != 0) ?
                    expanderString + ":" + getStringParameter(point, "Input_Number", "") + getStringParameter(point, "Output_Number", "")
                    : "");
            if (opts.isShowiotype()) {
                String ioType = getDisplayValueString(point, "Input_Type", "") + getDisplayValueString(point, "Output_Type", "");
                pointElement.setAttribute(IoType, (ioType.length() == 0) ? "" : ioType);
            }
            if (opts.isShowlocked()) {
                pointElement.setAttribute(Locked, (getStringParameter(point, "Locked").equals("true")) ? "Locked at " + getStringParameter(point, "Locked_Value") : "");
            }
        }
    }

    /**
     * Gets and returns the value of a node as a String for display. Should be for display only!!
     * Returns "&nbsp;" presumably to be converted to a non-breaking space so that the field has a displayable length.
     * If an exception occurs, it is ignored and the "&nbsp;" is returned. It is assumed that the string is for
     * generating HTML.
     * @param node - the node to eval to to get the value field
     * @param expression - the xpath to the node
     * @return the value as a string, "null" if the value is null, otherwise "&nbsp;" if an exception is thrown.
     */
    public String getDisplayValueString(CoreNode node, String expression) {
        return getDisplayValueString(node, expression, "&nbsp;");
    }

    /**
     * Gets and returns the value of a node as a String for display. Should be for display only!!
     * Returns defaultValue presumably to be something to be displayed.
     * If an exception occurs, it is ignored and defaultValue is returned. It is assumed that the string is for
     * generating HTML.
     * @param node - the node to eval to to get the value field
     * @param expression - the xpath to the node
     * @param defaultValue - text to display in case an exception is thrown.
     * @return the value as a string, "null" if the value is null, otherwise defaultValue if an exception is thrown.
     */
    public String getDisplayValueString(CoreNode node, String expression, String defaultValue) {
        String retVal;
        try {
            retVal = node.evalToNode(expression).getDisplayValueString();
            // A value that is present but null shows as the text "null", not as the default.
            return (retVal == null) ? "null" : retVal;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returns the string value of the parameter or "&nbsp;" if not found.
     * @param node - the node to eval to to get the parameter
     * @param expression - the xpath to the parameter
     * @return parameter string value or "&nbsp;" if not found.
     */
    public String getStringParameter(CoreNode node, String expression) {
        return getStringParameter(node, expression, "&nbsp;");
    }

    /**
     * Returns the string value of the parameter or defaultValue if not found.
     * @param node - the node to eval to to get the parameter
     * @param expression - the xpath to the parameter
     * @param defaultValue - value to return if parameter is not found
     * @return parameter string value or defaultvalue if not found.
     */
    public String getStringParameter(CoreNode node, String expression, String defaultValue) {
        String retVal;
        try {
            retVal = node.eval(expression);
            return (retVal == null) ? "null" : retVal;
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Returns the Boolean value of the parameter or defaultValue if not found or not a boolean type.
     * @param node - the node to eval to to get the parameter
     * @param expression - the xpath to the parameter
     * @param defaultValue - value to return if parameter is not found
     * @return parameter Boolean value or defaultValue if not found.
     */
    public boolean getBooleanParameter(CoreNode node, String expression, boolean defaultValue) {
        String value;
        try {
            value = node.eval(expression);
            // Only the exact lowercase text "true" or "false" counts; anything else, or a failed
            // eval, returns defaultValue.
            if (value.equals("true")) {
                return true;
            } else if (value.equals("false")) {
                return false;
            } else {
                return defaultValue;
            }
        } catch (Exception ex) {
            return defaultValue;
        }
    }
}
