/*
 * Restores an Equipment object from its saved XML element. execute runs fixed steps in order:
 * plain attributes, ICE selections with their overrides and engineering options, equipment-level
 * overrides, a user sequence of operation, user-defined points, and global ICE usages. Selections
 * are reset before being reapplied, so the element's selections replace whatever the instance
 * held. ICEs are looked up on the instance by reference name, so ICE data in the XML that the
 * instance does not know is dropped without error. The Command getters return null.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.ConfigurationText;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.ICE;
import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.PDDConstants;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.units.UnitConversion;
import com.callazo.salamander.utility.LocaleUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.Element;

public class EquipmentReader implements Command, PDDConstants
{
    /**
     * Instance variables
     */
    private Equipment equipmentInstance;
    private Element equipmentElement;

    /**
     * Constructor
     */
    public EquipmentReader(Element equipmentElement, Equipment equipmentInstance)
    {
        this.equipmentElement = equipmentElement;
        this.equipmentInstance = equipmentInstance;
    }

    //------------------------------------------------------------------------------------------------------------
    //
    // Command interface
    //
    //------------------------------------------------------------------------------------------------------------

    public String getErrorMessage()
    {
        return null;
    }

    public String getName()
    {
        return null;
    }

    public String getTitle()
    {
        return null;
    }

    /**
     * Execute the command.
     */
    public void execute() throws Exception
    {
        readEquipmentAttributes();
        readSelections();
        readOverrides();
        readUserSequences();
        readUserPoints();
        readGlobalIceUsages();
    }

    /**
     * Read equipment attributes from XML.
     */
    private void readEquipmentAttributes()
    {
        String referenceName = equipmentElement.attributeValue("reference_name");
        String displayName = equipmentElement.attributeValue("name");
        // qty is required: Integer.parseInt throws NumberFormatException when it is missing or not
        // a whole number, which aborts execute before any selection is read.
        String quantityAsString = equipmentElement.attributeValue("qty");
        String salID = equipmentElement.attributeValue("sal_id");
        // These three default to an empty string rather than null when absent.
        String selectedDriverName = equipmentElement.attributeValue("selected_driver_name","");
        String selectedLonMappingFileName = equipmentElement.attributeValue("selected_lon_mapping","");
        String restriction = equipmentElement.attributeValue("restriction","");

        // Boolean.parseBoolean returns true only for a case-insensitive "true"; a missing
        // is_metric reads as false.
        boolean isMetric = Boolean.parseBoolean(equipmentElement.attributeValue("is_metric"));

        // A missing locale attribute falls back to the string form of Locale.ENGLISH before
        // LocaleUtility converts it.
        Locale locale = new LocaleUtility().toLocale(equipmentElement.attributeValue( "locale", Locale.ENGLISH.toString()));

        equipmentInstance.setReferenceName(referenceName);
        equipmentInstance.setDisplayName(displayName);
        equipmentInstance.setSalID(Sal.getSalFromId(salID));
        equipmentInstance.setQuantity(Integer.parseInt(quantityAsString));
        equipmentInstance.setMetric(isMetric);
        equipmentInstance.setLocale(locale);
        equipmentInstance.setRestriction(restriction);
        equipmentInstance.setSelectedDriverName(selectedDriverName);
        equipmentInstance.setSelectedLonMappingFileName(selectedLonMappingFileName);

    }

    /**
     * Read ICE selections.
     */
    private void readSelections()
    {
        // Clearing first makes the saved selections the whole set rather than an addition to
        // earlier ones.
        equipmentInstance.resetIceSelections();

        // The selections child is required; if it is missing, the next call throws
        // NullPointerException.
        Element selections = equipmentElement.element("selections");

        // ICE selections
        Iterator selectionIterator = selections.elementIterator("ice");
        while (selectionIterator.hasNext())
        {
            Element selection = (Element) selectionIterator.next();
            String referenceName = selection.attributeValue("reference_name");

            // The selection is set by reference name before the lookup; when getIce gives null,
            // this entry's overrides and engineering option are skipped.
            equipmentInstance.setIceSelection(referenceName, true);
            ICE ice = equipmentInstance.getIce(referenceName);
            Element overridesElement = selection.element("overrides");

            if (overridesElement != null && ice != null)
            {
                List<Element> overrideElements = overridesElement.elements("override");
                // Overrides are skipped for an unknown reference_name, as with the engineering
                // option below.
                ConfigurationText configText = ice.getConfigurationText();
                // Without configuration text the overrides are dropped. Otherwise the new list
                // replaces the ICE's overrides as a whole, even when it is empty.
                if (configText != null)
                {
                    List<Overridable> overrides = new ArrayList<Overridable>();
                    for (Element overrideElement : overrideElements)
                    {
                        String name = overrideElement.attributeValue("name");
                        String value = overrideElement.attributeValue("value");
                        String type = overrideElement.attributeValue("type");
                        boolean isMetric = Dom4JUtility.attributeValueAsBoolean(overrideElement, "is_metric");
                        // Per-ICE overrides always use the is_metric constructor;
                        // conversion_method is not read here, unlike equipment-level overrides.
                        overrides.add(new com.callazo.salamander.foundation.project.Override(type, name, value, isMetric));
                    }
                    configText.setOverrides(overrides);
                }
            }
            String optionReferenceName = selection.attributeValue("engineering_option");
            // The option name is applied only when the ICE reports it has engineering options; the
            // name itself is not checked here.
            if( optionReferenceName != null && ice != null && ice.hasEngineeringOptions() )
                ice.setSelectedEngineeringOption( optionReferenceName );
        }

    }

    /**
     * Read equipment overrides.
     */
    private void readOverrides()
    {
        // Unlike selections, this section is optional, and its absence adds no overrides.
        Element overrides = equipmentElement.element("overrides");
        if (overrides != null)
        {
            // Override elements
            Iterator overrideIterator = overrides.elementIterator("override");
            while (overrideIterator.hasNext())
            {
                Element overrideElement = (Element) overrideIterator.next();

                String name = overrideElement.attributeValue("name");
                String value = overrideElement.attributeValue("value");
                String type = overrideElement.attributeValue("type");
                boolean isMetric = Dom4JUtility.attributeValueAsBoolean(overrideElement, "is_metric");

                String conversionMethod = overrideElement.attributeValue("conversion_method");

                // parse_file overrides carry the UnitConversion named by conversion_method instead
                // of the is_metric flag; the attribute is passed to UnitConversion.valueOf as
                // read.
                if ("parse_file".equals(type))
                {
                    com.callazo.salamander.foundation.project.Override override = new com.callazo.salamander.foundation.project.Override(type, name, value, UnitConversion.valueOf(conversionMethod));
                    equipmentInstance.addOverride(override);
                }
                else
                {
                    // Every other type goes through addOverride with the is_metric flag.
                    equipmentInstance.addOverride(type, name, value, isMetric);
                }
            }
        }
    }

    /**
     * Read user sequences of operation.
     */
    private void readUserSequences()
    {
        Element sequenceElement = equipmentElement.element("sequenceofoperation");
        // The raw sequence element is handed over unparsed.
        if (sequenceElement != null)
            equipmentInstance.setUserSequenceOfOperation(sequenceElement);
    }

    /**
     * Read user-defined points.
     */
    private void readUserPoints()
    {
        Element pointListElement = equipmentElement.element("pointlist");
        if (pointListElement != null)
        {
            // If PointListReader throws, the message is printed and the list as far as it was
            // filled is still stored on the equipment.
            PointList pointListInstance = null;
            try
            {
                pointListInstance = new PointList();
                PointListReader reader = new PointListReader(pointListElement, pointListInstance);
                reader.execute();
            }
            catch (Exception e)
            {
                System.out.println("Failure in EquipmentReader method readUserPoints().  " + e.getMessage());
            }

            equipmentInstance.setUserPoints(pointListInstance);
        }
    }

    /**
     * Read global ICEs
     */
    private void readGlobalIceUsages()
    {
        Element globalIceElement = equipmentElement.element("global_ices");
        if (globalIceElement != null)
        {
            List<Element> iceElements = globalIceElement.elements("ice");
            // i is each ice child's position among global_ices, starting at 0. It advances even
            // when addGlobalICE returns null, so indexes stay aligned with the XML order.
            int i = 0;
            for (Element iceElement : iceElements)
            {
                String referenceName = iceElement.attributeValue("reference_name");
                // Unlike readSelections, nothing is reset first; each global ICE is added by name
                // and index.
                ICE ice = equipmentInstance.addGlobalICE(referenceName, i);
                Element overridesElement = iceElement.element("overrides");

                if (overridesElement != null && ice != null)
                {
                    List<Element> overrideElements = overridesElement.elements("override");
                    // Overrides and engineering options follow the same rules as for selected
                    // ICEs.
                    ConfigurationText configText = ice.getConfigurationText();
                    if (configText != null)
                    {
                        List<Overridable> overrides = new ArrayList<Overridable>();
                        for (Element overrideElement : overrideElements)
                        {
                            String name = overrideElement.attributeValue("name");
                            String value = overrideElement.attributeValue("value");
                            String type = overrideElement.attributeValue("type");
                            boolean isMetric = Dom4JUtility.attributeValueAsBoolean(overrideElement, "is_metric");
                            overrides.add(new com.callazo.salamander.foundation.project.Override(type, name, value, isMetric));
                        }
                        configText.setOverrides(overrides);
                    }
                }
                String optionReferenceName = iceElement.attributeValue( "engineering_option" );
                if( optionReferenceName != null && ice != null && ice.hasEngineeringOptions() )
                    ice.setSelectedEngineeringOption( optionReferenceName );
                i++;
            }
        }
    }

}
