/*
 * Field for the element part of a BACnet equipment node's CCN address, built like
 * EquipmentBusNumberField but valid only from 1 to 239. It lists 0 and 1 as choices and accepts
 * any typed digits. Unparseable text becomes an InvalidIntegerChoice, a type this file defines and
 * the bus field also uses. Initialize reads the element through the CCN factory unless the node is
 * new. Save keeps the existing bus and replaces only the element, and both validate and save do
 * nothing while the field is disabled.
 */
package com.callazo.green.config.foundation.properties.fields.ccn;

import com.callazo.green.ccn.CcnEquipment;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.common.CcnException;
import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractEnumerationEditorCoreNodeField;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.IntegerChoice;

import java.util.ArrayList;
import java.util.List;

public class EquipmentElementNumberField extends AbstractEnumerationEditorCoreNodeField<Integer, IntegerChoice, CoreBACnetEquipmentNode> {
    private boolean isNewNode;

    public EquipmentElementNumberField(boolean enabled, boolean isNewNode) {
        super(enabled);
        this.isNewNode = isNewNode;
    }

    @Override
    public void initialize(CoreBACnetEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        int value;
        // A new node opens at 0, which validate reports as out of range while the field is
        // enabled, until another value is chosen.
        if (isNewNode) {
            value = 0;
        } else {
            try {
                value = CcnFactory.instance().createCcnEquipment(coreNode).getCcnAddress().getElement();
            } catch (CcnException e) {
                // If the address cannot be read, the field falls back to 0.
                value = 0;
            }
        }
        initializeFromInternalValue(value, propertiesEditor);
    }

    protected List<IntegerChoice> buildChoiceList() {
        List<IntegerChoice> choices = new ArrayList<IntegerChoice>();
        choices.add(new IntegerChoice(0));
        choices.add(new IntegerChoice(1));
        return choices;
    }

    public int getNumericValue() {
        return getValueOfCurrentChoice();
    }

    public IntegerChoice createChoiceFromTextualValue(String value) {
        try {
            return new IntegerChoice(Integer.parseInt(value));
        } catch (Exception e) {
            return new InvalidIntegerChoice(value);
        }
    }

    /**
     * Stands for typed text that did not parse: the value -1 keeps numeric access working, and
     * toString returns the raw text so the field keeps showing what was typed.
     */
    public static class InvalidIntegerChoice extends IntegerChoice
    {
        public String text;

        public InvalidIntegerChoice(String text) {
            super(-1);
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    public IntegerChoice createChoiceFromInternalValue(Integer integer) {
        return new IntegerChoice(integer);
    }

    public boolean isValidCharacter(char character) {
        return Character.isDigit(character);
    }

    protected EditorFieldError validate() {
        if (!isEnabled()) {
            return null;
        }
        IntegerChoice currentChoice = getCurrentChoice();

        if (currentChoice instanceof InvalidIntegerChoice) {
            return new BasicEditorFieldError("Not a number");
        }

        // Both bounds are inclusive: 1 and 239 pass, while 0 and 240 fail. An invalid choice's -1
        // never reaches this test because the "Not a number" branch returns first.
        if ((currentChoice).getValue() < 1 || (currentChoice).getValue() > 239) {
            return new BasicEditorFieldError("Valid range is 1 - 239");
        }
        return null;
    }

    public String getFieldName() {
        return null;
    }


    public boolean canEnterAnyValue() {
        return true;
    }

    /**
     * Returns null in every path, so a CcnException leaves the address as it was and is not
     * reported as a field error.
     */
    public EditorFieldError save(CoreBACnetEquipmentNode saveToNode) {
        if (!isEnabled()) {
            return null;
        }
        try {
            CcnEquipment ccnEquipment = CcnFactory.instance().createCcnEquipment(saveToNode);
            CcnAddress oldAddress = ccnEquipment.getCcnAddress();
            // The bus is copied from the current address, so only the element changes.
            CcnAddress newAddress = new CcnAddress(oldAddress.getBus(), getNumericValue());
            ccnEquipment.setCcnAddress(newAddress);
        } catch (CcnException ignore) { }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-runs validation on every toggle, so disabling clears any shown error and enabling
        // re-checks the current choice.
        revalidate();
    }

}
