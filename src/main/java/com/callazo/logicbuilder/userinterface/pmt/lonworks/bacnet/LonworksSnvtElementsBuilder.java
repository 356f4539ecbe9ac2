/*
 * Fills in default LonWorks settings for each enabled row of the BACnet-to-LonWorks table. The
 * SNVT type is chosen from the BACnet object type: analog objects go by engineering units, binary
 * objects get SNVT_switch with the State element, loops get a percent level or go by units, and
 * multistate objects get SNVT_count_inc. Unless the resulting type reads as Select, it then fills
 * an empty network variable name, sets the direction from the BACnet read-only flag and asks the
 * SNVT container to map the SNVT. build resets the name suffix counter and stores the container
 * that the later steps use. Rows whose enable field is not "1", and objects of any other type, are
 * left unchanged.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.pmt.Direction;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaPropertiesEditor;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.ChoiceUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

public class LonworksSnvtElementsBuilder {
    /**
     * Set by build and used by setNetworkVariableNumber; it is null until build has run.
     */
    private SnvtMetaMicroblockContainer snvtMetaMicroblockContainer;

    /**
     * Letters appended to generated names; index picks the next one, so within a pass the first
     * suffixed name gets 'a', the second 'b', and so on.
     */
    private String suffix = "abcdefghijklmnopqrstuvwxyz";
    private int index;

    /**
     * Groups BACnet object type abbreviations into the families that processProperty handles.
     */
    private enum BACnetType {
        Analog("AI", "AV", "AO"),
        Binary("BI", "BO", "BV"),
        Multistate("MI", "MO", "MSI", "MSO", "MSV"),
        Loop("LOOP"),
        Unknown("?");

        BACnetType(String... types) {
            Collections.addAll(this.types, types);
        }

        /**
         * Searches in declaration order for a family listing the exact, case-sensitive string. For
         * example, "MSV" gives Multistate, while "av" or null gives Unknown.
         */
        public static BACnetType getType(String type) {
            for (BACnetType baCnetType : values()) {
                if (baCnetType.getTypes().contains(type)) {
                    return baCnetType;
                }
            }

            return Unknown;
        }

        public List<String> getTypes() {
            return types;
        }

        /**
         * Declared after the methods, but initialized before the constructor body runs, so addAll
         * always has a list to fill.
         */
        List<String>types = new ArrayList<String>();
    }

    /**
     * Constructor
     */
    public LonworksSnvtElementsBuilder() {
    }

    /**
     * Rows are processed in list order, and that order decides which suffix letter each generated
     * name gets.
     */
    public void build(List<LonworksBACnetDisplayedFieldUIEditor> lonworksTableProperties,
                      LanguageInfo languageInfo,
                      SnvtMetaMicroblockContainer snvtMetaMicroblockContainer) {
        // Restarts suffixes at 'a' for this pass.
        index = 0;
        this.snvtMetaMicroblockContainer = snvtMetaMicroblockContainer;

        for (LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty : lonworksTableProperties) {
            String enableStr = lonworksTableProperty.getEnable().getDisplayedField().getValue();
            String typeStr = lonworksTableProperty.getSnvtType().getDisplayedField().getValue();
            int snvtType = Integer.valueOf(typeStr);

            // Only rows whose enable field holds exactly "1" get defaults.
            if ("1".equals(enableStr)) {
                processProperty(languageInfo, lonworksTableProperty);
            }
        }
    }

    /**
     *
     * @param languageInfo LanguageInfo
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     */
    private void processProperty(LanguageInfo languageInfo, LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty) {
        BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = lonworksTableProperty.getBaCnetDisplayedFieldUIEditor();
        String objectTypeStr = baCnetDisplayedFieldUIEditor.getObjectType().getDisplayedField().getValue();
        BACnetType bacnetType = BACnetType.getType(objectTypeStr);
        // Any property other than present_value gets a letter suffix, so names built from the same
        // object name for different properties differ in their last letter.
        boolean addSuffix = ! "present_value".equals(baCnetDisplayedFieldUIEditor.toString());

        // Parsing of the BACnet can determine Units, Read/Write, and the object type
        switch (bacnetType) {
            case Analog:
                setByUnitsCategory(lonworksTableProperty);
                setSnvtValues(languageInfo, lonworksTableProperty, addSuffix);
                break;
            case Binary:
                setToSwitchState(lonworksTableProperty);
                setSnvtValues(languageInfo, lonworksTableProperty, addSuffix);
                break;
            // Loops map present_value to SNVT_lev_percent and other properties by their units.
            case Loop:
                setLoopValues(lonworksTableProperty);
                setSnvtValues(languageInfo, lonworksTableProperty, addSuffix);
                break;
            case Multistate:
                updateSnvtType(SnvtType.SNVT_count_inc, lonworksTableProperty);
                setSnvtValues(languageInfo, lonworksTableProperty, addSuffix);
                break;
            default:
                break;
        }
    }

    /**
     *
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     */
    private void setLoopValues(LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty) {
        BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = lonworksTableProperty.getBaCnetDisplayedFieldUIEditor();

        if ("present_value".equals(baCnetDisplayedFieldUIEditor.toString())) {
            updateSnvtType(SnvtType.SNVT_lev_percent, lonworksTableProperty);
        } else {
            setByUnitsCategory(lonworksTableProperty);
        }
    }

    /**
     *
     * @param languageInfo LanguageInfo
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     */
    private void setSnvtValues(LanguageInfo languageInfo, LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty, boolean addSuffix) {
        String typeStr = lonworksTableProperty.getSnvtType().getDisplayedField().getValue();
        int snvtType = Integer.valueOf(typeStr);

        // The type is read back from the field rather than taken from the enum chosen earlier; if
        // the choice still shows Select, name, direction and mapping are left alone.
        if (SnvtType.getSnvtType(snvtType) != SnvtType.Select) {
            setNetworkVariableName(lonworksTableProperty, addSuffix);
            setDirection(lonworksTableProperty, languageInfo);
            setNetworkVariableNumber(lonworksTableProperty);
        }
    }

    /**
     *
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     */
    private void setNetworkVariableNumber(LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty) {
        SnvtMetaPropertiesEditor snvtMetaPropertiesEditor = lonworksTableProperty.getSnvtMetaPropertiesEditor();

        // Runs after the name and direction are set, so the container sees the finished values.
        snvtMetaMicroblockContainer.mapSnvt(snvtMetaPropertiesEditor);
    }

    /**
     *
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     * @param addIndex boolean
     */
    private void setNetworkVariableName(LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty, boolean addIndex) {
        DisplayedFieldUIComponent networkVariableName = lonworksTableProperty.getNetworkVariableName();
        DisplayedField netVarNameField = networkVariableName.getDisplayedField();
        String netVarNameValue = netVarNameField.getValue();

        // Only a blank name is generated; a name that already has text is kept, and the suffix
        // counter does not advance for it.
        if (netVarNameValue == null || netVarNameValue.trim().length() == 0) {
            BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = lonworksTableProperty.getBaCnetDisplayedFieldUIEditor();
            String readOnlyStr = baCnetDisplayedFieldUIEditor.getReadOnly().getDisplayedField().getValue();
            String objectName = baCnetDisplayedFieldUIEditor.getObjectName().getDisplayedField().getValue();
            boolean readOnly = "R".equals(readOnlyStr);

            StringBuilder stringBuilder = new StringBuilder();
            // A read-only property ("R") becomes an output with prefix nvo; anything else becomes
            // an input with prefix nvi.
            stringBuilder.append(readOnly ? "nvo" : "nvi");
            // Each underscore-separated part gets its first letter upper-cased, and runs of
            // underscores yield no empty parts. For example, object name zone_temp on a writable
            // property gives nviZoneTemp.
            StringTokenizer tokenizer = new StringTokenizer(objectName, "_");

            while (tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                token = String.format("%s%s", Character.toUpperCase(token.charAt(0)), token.substring(1));
                stringBuilder.append(token);
            }

            if (addIndex) {
                // Example: nvoDischargeAirTemp has 19 characters, so it becomes nvoDischargeAir
                // and then nvoDischargeAira with the next letter.
                if (stringBuilder.length() > 15) {
                    stringBuilder.setLength(15);
                }
                stringBuilder.append(suffix.charAt(index++));
            }

            // The counter returns to 0 when it reaches 25, so suffix letters restart at 'a' after
            // 'y'.
            if (index == 25) {
                index = 0;
            }

            String netVarNameStr = stringBuilder.toString();

            // Names are cut to at most 16 characters; a suffixed name is trimmed beforehand so its
            // letter is kept.
            if (netVarNameStr.length() > 16) {
                // Example: an unsuffixed nviSupplyAirSetpoint becomes nviSupplyAirSetp.
                netVarNameStr = netVarNameStr.substring(0, 16);
            }

            netVarNameField.setValue(netVarNameStr);
            networkVariableName.update();
        }
    }

    /**
     *
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     * @param languageInfo LanguageInfo
     */
    private void setDirection(LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty, LanguageInfo languageInfo) {
        BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = lonworksTableProperty.getBaCnetDisplayedFieldUIEditor();
        String readOnlyStr = baCnetDisplayedFieldUIEditor.getReadOnly().getDisplayedField().getValue();
        boolean readOnly = "R".equals(readOnlyStr);
        // A read-only property ("R") gives Output_Active, and anything else, including null, gives
        // Input_Passive; the choice is selected by its display name in the given language.
        String value = readOnly ? Direction.Output_Active.getDisplayName(languageInfo) : Direction.Input_Passive.getDisplayName(languageInfo);
        DisplayedFieldUIComponent directionUIComp = lonworksTableProperty.getDirection();

        ((ChoiceUIComponent) directionUIComp).setSelectedChoiceIndex(value);
        directionUIComp.update();
    }


    /**
     *
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     */
    private void setToSwitchState(LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty) {
        // The element choice "State" is selected by name only after the type has been set to
        // SNVT_switch.
        updateSnvtType(SnvtType.SNVT_switch, lonworksTableProperty);

        DisplayedFieldUIComponent snvtElement = lonworksTableProperty.getSnvtElement();

        ((ChoiceUIComponent) snvtElement).setSelectedChoiceIndex("State");
        snvtElement.update();
    }

    /**
     *
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     */
    private void setByUnitsCategory(LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty) {
        BACnetDisplayedFieldUIEditor baCnetDisplayedFieldUIEditor = lonworksTableProperty.getBaCnetDisplayedFieldUIEditor();
        String unitsStr = baCnetDisplayedFieldUIEditor.getUnits().getDisplayedField().getValue();
        // The units string is resolved to engineering units, and those to a unit category whose
        // SNVT type is then used.
        BACnetEngineeringUnits engineeringUnits = BACnetEngineeringUnits.getUnits(unitsStr);

        if (engineeringUnits != null) {
            UnitCategories unitCategories = UnitCategories.getUnitCategories(engineeringUnits);

            if (unitCategories != null) {
                updateSnvtType(unitCategories.getSnvtType(), lonworksTableProperty);
            } else {
                // don't know what it is but it has engineering units, it's at least a SNVT_count_inc
                updateSnvtType(SnvtType.SNVT_count_inc, lonworksTableProperty);
            }
        } else {
            // don't know what it is but it has no engineering units, it's at least a SNVT_count_inc
            updateSnvtType(SnvtType.SNVT_count_inc, lonworksTableProperty);
        }
    }

    /**
     *
     * @param snvtType SnvtType
     * @param lonworksTableProperty LonworksBACnetDisplayedFieldUIEditor
     */
    private void updateSnvtType(SnvtType snvtType, LonworksBACnetDisplayedFieldUIEditor lonworksTableProperty) {
        // The choice whose text equals the enum's toString is selected and then refreshed; the
        // cast requires the SNVT type component to be a ChoiceUIComponent.
        DisplayedFieldUIComponent snvtUIComponent = lonworksTableProperty.getSnvtType();

        ((ChoiceUIComponent) snvtUIComponent).setSelectedChoiceIndex(snvtType.toString());
        snvtUIComponent.update();
    }
}
