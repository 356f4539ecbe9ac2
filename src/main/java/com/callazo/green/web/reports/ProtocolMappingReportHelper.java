/*
 * Builds localized column headers and row data for protocol mapping reports of an equipment node.
 * Header labels come from the StaticText resource in the operator's locale, or in English when the
 * helper is built without a node. regroupMappings flattens each Lonworks mapping into one or more
 * string-keyed rows and relies on getDisplayElements to choose which element mappings appear.
 * isNetworkVisible evaluates expressions against the stored equipment node, which only the node
 * constructor sets.
 */
package com.callazo.green.web.reports;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.pmt.IBACnetProperty;
import com.callazo.green.core.pmt.IElementMapping;
import com.callazo.green.core.pmt.ILonworksMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProtocolMappingReportHelper {
    private Locale userLocale;
    private PropertyResource staticText;
    private CoreEquipmentNode equNode;

    public PropertyResource getStaticText(){
        return staticText;
    }

    public enum Protocols{
        N2,
        Modbus,
        Lonworks
    }


    /**
     * Takes the locale from the node's session operator, so every label lookup is localized for
     * that user.
     */
    public ProtocolMappingReportHelper(CoreEquipmentNode equNode) {
        userLocale = equNode.getSession().getOperator().getUserLocale();
        staticText = new PropertyResource(userLocale, "StaticText");
        this.equNode = equNode;
    }

    /**
     * Uses English labels and leaves the equipment node unset.
     */
    public ProtocolMappingReportHelper() {
        userLocale = new Locale("en");
        staticText = new PropertyResource(userLocale, "StaticText");
    }

    public List<String> getLonworksConfigHeaderInfo(){

        List<String>configParams = new ArrayList<String>();
        configParams.add(staticText.lookup("Program_Id"));
        configParams.add(staticText.lookup("Self_Doc_String"));

        return configParams;
    }

    public Locale getUserLocale() {
        return userLocale;
    }

    /**
     * Protocol must exactly match a Protocols constant name. An empty string gives an empty list,
     * any other unknown name makes valueOf throw IllegalArgumentException, and a null protocol
     * fails on isEmpty.
     */
    public List<String> getHeaderInfo(String protocol){
        List<String> header = new ArrayList<String>();

        if(!protocol.isEmpty()){
            switch(Protocols.valueOf(protocol)){
                case N2:
                    header.add(staticText.lookup("BACnet"));
                    header.add(staticText.lookup("N2"));
                    header.add(staticText.lookup("Display_Name"));
                    header.add(staticText.lookup("Units"));
                    header.add(staticText.lookup("Default_Value"));
                    header.add(staticText.lookup("Object_Type"));
                    header.add(staticText.lookup("Reference_Name"));
                    header.add(staticText.lookup("Bacnet_Property"));
                    header.add(staticText.lookup("Point_Type"));
                    header.add(staticText.lookup("Point_Address"));
                    header.add(staticText.lookup("Value"));
                    break;
                case Modbus:
                    header.add(staticText.lookup("BACnet"));
                    header.add(staticText.lookup("Modbus"));
                    header.add(staticText.lookup("Display_Name"));
                    header.add(staticText.lookup("Units"));
                    header.add(staticText.lookup("Default_Value"));
                    header.add(staticText.lookup("Object_Type"));
                    header.add(staticText.lookup("Reference_name"));
                    header.add(staticText.lookup("Bacnet_Property"));
                    header.add(staticText.lookup("Register_Type"));
                    header.add(staticText.lookup("Register_Address"));
                    header.add(staticText.lookup("Value"));
                    break;
                // The Lonworks header has twelve columns, the same number of keys that each
                // regroupMappings row holds.
                case Lonworks:
                    header.add(staticText.lookup("NV_Number"));
                    header.add(staticText.lookup("SNVT_Type"));
                    header.add(staticText.lookup("NV_Name"));
                    header.add(staticText.lookup("Direction"));
                    header.add(staticText.lookup("Refresh"));
                    header.add(staticText.lookup("Element_Name"));
                    header.add(staticText.lookup("Display_Name"));
                    header.add(staticText.lookup("Reference_Name"));
                    header.add(staticText.lookup("Bacnet_Property"));
                    header.add(staticText.lookup("Value"));
                    header.add(staticText.lookup("Ack"));
                    header.add(staticText.lookup("Priority"));
                    break;
            }
        }

        return header;
    }

    /**
     * Evaluates expr to a node and reads Network_Visible on that node's parent. Returns true only
     * when that child exists and its value is "true" in any letter case, and expression or lookup
     * failures give false instead of an exception.
     */
    public boolean isNetworkVisible(String expr){
        try
        {
            CoreNode mbNode = equNode.evalToNode(expr).getParent();
            if (!mbNode.hasChild("Network_Visible"))
            {
                return false;
            }
            return "true".equalsIgnoreCase(mbNode.getChild("Network_Visible").getValueString());
        }
        catch (CoreExpressionException e)
        {
            return false;
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Keeps only the elements that carry a BACnet property, in order, and falls back to the first
     * element alone when none carries one. Examples: elements A (no property), B and C (with
     * properties) give [B, C]; A and D without properties give [A]; an empty list gives an empty
     * list.
     */
    List<IElementMapping> getDisplayElements(List<IElementMapping>elements){
        List<IElementMapping>displayElements = new ArrayList<IElementMapping>();
        boolean firstElement = true;
        int validProperty = 0;
        for(IElementMapping elementMapping: elements){
            if(firstElement){
                displayElements.add(elementMapping);
                firstElement = false;
            }

            IBACnetProperty baCnetProperty = elementMapping.getBACnetProperty();

            if(baCnetProperty!=null) {
                // The first element with a property removes the placeholder at index 0. When the
                // placeholder is that same element, it is added back right after.
                if(validProperty == 0) displayElements.remove(0);
                displayElements.add(elementMapping);
                validProperty++;
            }

        }

        return displayElements;
    }
    /**
     * Produces one row per displayed element that has a BACnet property. Only the first row
     * carries the network variable fields, Acknowledge and Priority, and later rows leave them
     * blank. Example: a mapping whose elements B and C both have properties gives two rows: the
     * first holds the variable number, type, name, direction, refresh time and B's BACnet data,
     * and the second holds empty mapping columns and C's data.
     */
    public List<Map<String, String>> regroupMappings(List<ILonworksMapping> mappings) {
        List<Map<String, String>> displayMappings = new ArrayList<Map<String, String>>();
        for (ILonworksMapping lonworksMapping : mappings) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("NetworkVariableNumber", String.valueOf(lonworksMapping.getNetworkVariableNumber()));
            // getSnvtType and getDirection must return non-null values, because name() is called
            // on them.
            row.put("SnvtType", lonworksMapping.getSnvtType().name());
            row.put("NetworkVariableName", lonworksMapping.getNetworkVariableName());
            row.put("Direction", lonworksMapping.getDirection().name());
            row.put("RefreshTime", String.valueOf(lonworksMapping.getRefreshTime()));

            List<IElementMapping> elements = getDisplayElements(lonworksMapping.getElements());

            boolean firstProperty = true;
            for (IElementMapping element : elements) {
                IBACnetProperty prop = element.getBACnetProperty();
                if (prop != null){
                    // Each later property row first stores the finished row, then starts a new one
                    // with the mapping-level columns blanked.
                    if(!firstProperty){
                        displayMappings.add(row);
                        row = new HashMap<String, String>();
                        row.put("NetworkVariableNumber", "");
                        row.put("SnvtType", "");
                        row.put("NetworkVariableName", "");
                        row.put("Direction", "");
                        row.put("RefreshTime", "");
                        row.put("Acknowledge", "");
                        row.put("Priority", "");
                    }else{
                        row.put("Acknowledge", String.valueOf(lonworksMapping.getAcknowledge()));
                        row.put("Priority", String.valueOf(lonworksMapping.getPriority()));
                    }

                    row.put("ElementName", element.getNameKey());
                    row.put("DisplayName", prop.getDisplayName());
                    row.put("ReferenceName", prop.getObjectName());
                    row.put("BacnetProperty", prop.getPropertyName());
                    row.put("GqlExpression", prop.getGqlExpression());
                    firstProperty = false;
                }else{
                    row.put("ElementName", element.getNameKey());
                    row.put("DisplayName", "");
                    row.put("ReferenceName", "");
                    row.put("BacnetProperty", "");
                    row.put("GqlExpression", "");
                    row.put("Acknowledge", String.valueOf(lonworksMapping.getAcknowledge()));
                    row.put("Priority", String.valueOf(lonworksMapping.getPriority()));
                }

            }
            // Stores the last row being built. An empty elements list still yields one row holding
            // only the five mapping-level keys.
            displayMappings.add(row);
        }

        return displayMappings;
    }

}
