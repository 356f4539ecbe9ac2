/*
 * Drop-down field for choosing one device ID or a show-all entry. The show-all entry is a single
 * instance whose value is null, and a null value loads back as that entry, so a null setting and
 * show all map to each other both ways. Custom text is refused, so a choice is either show all or
 * one of the listed IDs.
 */
package com.callazo.thirdparty.foundation.filters.editor;

import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.AbstractEnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

import java.util.ArrayList;
import java.util.List;

public class DeviceIDEditorField extends AbstractEnumerationEditorField<String, DeviceIDEditorField.DeviceIDChoice> {
    /**
     * The list reference is kept as given and read each time the choice list is built.
     */
    private List<String> availableDeviceIDs;
    private DeviceIDChoice showAllChoice;

    public class DeviceIDChoice implements EnumerationEditorField.EnumerationChoice<String> {
        private String id;

        private DeviceIDChoice(String id) {
            this.id = id;
        }

        public String getValue() {
            return id;
        }

        public String toString() {
            return id;
        }
    }

    public DeviceIDEditorField(boolean initialActiveState, List<String> availableDeviceIDs) {
        super(initialActiveState);
        this.availableDeviceIDs = availableDeviceIDs;

        // This anonymous subclass still displays its label but returns null as its value. It is
        // recognised by identity in getValueForFilter.
        showAllChoice = new DeviceIDChoice("[Show All]"){
            @Override
            public String getValue() {
                return null;
            }
        };
    }

    // null means 'show all'
    public String getValueForFilter(){
        DeviceIDChoice deviceIDChoice = getCurrentChoice();
        // Having no selection is treated the same as show all.
        if (deviceIDChoice == showAllChoice || deviceIDChoice == null){
            return null;
        }

        return deviceIDChoice.getValue();
    }

    @Override
    public DeviceIDChoice getChoiceFromChoiceValue(String internalValue){
        // Sending null to the show-all instance lets a filter with no device ID load with show all
        // selected.
        if (internalValue == null){
            return showAllChoice;
        }

        return super.getChoiceFromChoiceValue(internalValue);
    }

    protected List<DeviceIDChoice> buildChoiceList() {
        List<DeviceIDChoice> choiceList = new ArrayList<DeviceIDChoice>();
        // Show all always comes first, followed by the IDs in the order given.
        choiceList.add(showAllChoice);

        for (String id: availableDeviceIDs){
            choiceList.add(new DeviceIDChoice(id));
        }

        return choiceList;
    }

    protected EditorFieldError validate() {
        // Rejects any current choice that is not in the built list.
        if (!containsChoice(getCurrentChoice())){
            return new BasicEditorFieldError("Invalid choice");
        }

        return null;
    }

    public DeviceIDChoice createChoiceFromTextualValue(String textualValue) {
        return new DeviceIDChoice(textualValue);
    }

    public DeviceIDChoice createChoiceFromInternalValue(String internalValue) {
        return new DeviceIDChoice(internalValue);
    }

    public boolean canEnterAnyValue() {
        // The choice is either the show-all choice, or one of the options in the drop down

        // Therefore entering custom values is illegal, so we
        // should return false
        return false;
    }
}
