/*
 * Gathers CCN pic properties for equipment through a SAL connection, and maps raw pic type strings
 * to ones a connection recognizes. For each ICE and each of its engineering options, the equipment
 * path asks the connection for properties and adds them to one list only when no equal entry is
 * already there. Pic type resolution tries each connection in turn: first with the raw string,
 * then through the alias template. It splits strings at a dash into a name part and a trailing
 * version number. All methods are static and keep no state.
 */
package com.callazo.salamander.common.sal;

import com.callazo.salamander.api.equipmentbuilder.CcnPicProperties;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.EngineeringOption;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class CcnPropertiesHelper {

    /**
     * Concatenates the per-equipment lists; duplicates are removed only within one equipment's
     * list, so the same properties can appear once for each equipment.
     */
    public static List<CcnPicProperties> getCcnProperties(final com.callazo.salamander.foundation.connection.SalConnection connection, final List<Equipment> equipmentList) {
        List<CcnPicProperties> ccnPicProperties = new ArrayList<CcnPicProperties>();
        for (Equipment equipment : equipmentList)
            ccnPicProperties.addAll(getCcnProperties(connection, equipment));
        return ccnPicProperties;
    }

    /**
     * A null equipment yields an empty list. Each ICE's properties are added before those of its
     * options, so the order follows the equipment's ICEs.
     */
    public static List<CcnPicProperties> getCcnProperties(final com.callazo.salamander.foundation.connection.SalConnection connection, final Equipment equipment) {
        List<CcnPicProperties> ccnPicPropertiesList = new Vector<CcnPicProperties>();
        if (equipment != null) {
            List<ICE> iceList = equipment.getAllIces();
            for (ICE ice : iceList) {
                CcnPicProperties iceCcnPicProperties = connection.getCcnProperties(ice);
                addUniqueCcnProperties(iceCcnPicProperties, ccnPicPropertiesList);
                if (ice.hasEngineeringOptions()) {
                    List<EngineeringOption> optionList = ice.getEngineeringOptions();
                    for (EngineeringOption option : optionList) {
                        CcnPicProperties optionCcnPicProperties = connection.getCcnProperties(option);
                        addUniqueCcnProperties(optionCcnPicProperties, ccnPicPropertiesList);
                    }
                }
            }
        }
        return ccnPicPropertiesList;
    }

    /**
     * Appends the entry only when isUniqueInList finds no match, then sets data and hash code to
     * empty strings on that same object, so the caller's object and the stored entry both lose
     * those values; a duplicate is neither added nor changed.
     */
    public static void addUniqueCcnProperties(final CcnPicProperties ccnPicProperties, final List<CcnPicProperties> ccnPicPropertiesList) {
        if (isUniqueInList(ccnPicProperties, ccnPicPropertiesList)) {
            ccnPicPropertiesList.add(ccnPicProperties);
            ccnPicProperties.setData("");
            ccnPicProperties.setHashCode("");
        }
    }

    /**
     * Compares with the two-argument equals passing false and stops at the first match; against an
     * empty list every entry is unique.
     */
    public static boolean isUniqueInList(final CcnPicProperties ccnPicProperties, final List<CcnPicProperties> ccnPicPropertiesList) {
        boolean isUnique = true;
        Iterator iterator = ccnPicPropertiesList.iterator();
        while (iterator.hasNext() && isUnique) {
            CcnPicProperties myCcnPicProperties = (CcnPicProperties) iterator.next();
            if (ccnPicProperties.equals(myCcnPicProperties, false))
                isUnique = false;
        }
        return isUnique;
    }

    /**
     * Gives the opposite answer of isUniqueInList for the same inputs, using the same comparison.
     */
    public static boolean listContainsProperty(final CcnPicProperties ccnPicProperties, final List<CcnPicProperties> ccnPicPropertiesList) {
        for (CcnPicProperties myCcnPicProperties :ccnPicPropertiesList) {
            if(ccnPicProperties.equals(myCcnPicProperties, false))
                return true;
        }
        return false;
    }

    /**
     * Returns the first pic type resolved while walking the connections in order, or null when
     * none resolves it.
     */
    public static String getRealPicType(List<com.callazo.salamander.foundation.connection.SalConnection> connections, final String rawPicType) {
        String realPicType = null;
        for (com.callazo.salamander.foundation.connection.SalConnection connection : connections) {
            try {

                String versionlessPicType = getVersionlessPicType(rawPicType);
                List<Element> elementList = connection.getEquipmentInfoFromPicType(rawPicType);
                if (!elementList.isEmpty())
                    realPicType = rawPicType;
                else {
                    // if getEquipmentInfoFromPicType returned an empty list, such as the case where the pic type is a
                    // mixed case version of valid pic type, then we need to walk through the pictype alias aliases' information to
                    // try to find a match to the versionless raw pic type and check each each raw version against that in the template

                    String rawVersionAsString = getVersionOfPicType(rawPicType);
                    // A raw type with no dash gives a null version, and one ending in a dash gives
                    // an empty one; either makes parseInt throw, and the catch moves on to the
                    // next connection.
                    int rawVersion = Integer.parseInt(rawVersionAsString);

                    Element pictypes = connection.getXmlTemplate("pictype_aliases");
                    List aliases = pictypes.elements("alias");
                    Iterator iterator = aliases.iterator();
                    while (iterator.hasNext() && realPicType == null) {
                        Element alias = (Element) iterator.next();
                        int min = Dom4JUtility.attributeValueAsInt(alias, "min");
                        int max = Dom4JUtility.attributeValueAsInt(alias, "max");
                        String aliasedPicType = alias.attributeValue("pictype");
                        String aliasedVersionlessPicType = getVersionlessPicType(aliasedPicType);
                        // For raw Abc-5 and an alias with pictype ABC-2, min 3 and max 7, the
                        // prefixes Abc and ABC match ignoring case and 5 lies in 3 to 7, so ABC-2
                        // is chosen; the loop condition stops at the first matching alias in
                        // template order.
                        if (versionlessPicType.equalsIgnoreCase(aliasedVersionlessPicType) && (rawVersion >= min && rawVersion <= max)) {
                            realPicType = aliasedPicType;
                        }
                    }
                }
                // Returning here ends the search at the first connection that resolves the type;
                // an exception from any step skips to the next connection.
                if (realPicType != null)
                    return realPicType;
            } catch (Exception e) {
            }
        }
        return realPicType;
    }

    /**
     * Lists every alias in the template as its pictype followed by its range, for example ABC-2
     * (3, 7). Any exception ends the loop and returns the entries gathered so far.
     */
    public static List<String> getAvailablePicTypes(com.callazo.salamander.foundation.connection.SalConnection connection) {
        List<String> picTypes = new ArrayList<String>();
        try {

                Element pictypes = connection.getXmlTemplate("pictype_aliases");
                List aliases = pictypes.elements("alias");
                for (Object element : aliases) {
                    Element alias = (Element) element;
                    int min = Dom4JUtility.attributeValueAsInt(alias, "min");
                    int max = Dom4JUtility.attributeValueAsInt(alias, "max");
                    String aliasedPicType = alias.attributeValue("pictype");
                    aliasedPicType += " (" + min + ", " + max + ")";
                    picTypes.add(aliasedPicType);
                }
            }
        catch (Exception e) {
        }
        return picTypes;
    }

    /**
     * Takes the text after the last dash: ABC-DEF-12 gives 12, and ABC gives null.
     */
    private static String getVersionOfPicType(final String picType) {
        String version = null;
        try {
            int dash = picType.lastIndexOf('-');
            if (dash > -1)
                version = picType.substring(dash + 1, picType.length());
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Cuts at the first dash, not the last: ABC-DEF-12 gives ABC, and a string with no dash comes
     * back whole.
     */
    public static String getVersionlessPicType(String picType) {
        String versionlessPicType = picType;
        int dash = picType.indexOf('-');
        if (dash > -1)
            versionlessPicType = picType.substring(0, dash);
        return versionlessPicType;
    }



}
