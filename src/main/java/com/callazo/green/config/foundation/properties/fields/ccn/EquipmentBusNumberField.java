/*
 * Field for the bus part of a BACnet equipment node's CCN address. It lists 0 and 1 as choices but
 * accepts any typed digits, turning text into an IntegerChoice or, when parsing fails, into
 * EquipmentElementNumberField.InvalidIntegerChoice. While the field is disabled, validation and
 * saving both do nothing. Save rebuilds the CCN address from the chosen bus and the existing
 * element.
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

public class EquipmentBusNumberField extends AbstractEnumerationEditorCoreNodeField<Integer, IntegerChoice, CoreBACnetEquipmentNode> {
    /**
     * Fixed at construction; it decides whether initialize asks the CCN factory for the current
     * address at all.
     */
    private boolean isNewNode;

    public EquipmentBusNumberField(boolean enabled, boolean isNewNode) {
        super(enabled);
        this.isNewNode = isNewNode;
    }

    @Override
    public void initialize(CoreBACnetEquipmentNode coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        int bus = getBusNumber(coreNode);

        initializeFromInternalValue(bus, propertiesEditor);
    }

    protected int getBusNumber(CoreBACnetEquipmentNode coreNode) {
        // A new node starts at bus 0 without building a CCN equipment object.
        if (isNewNode) {
            return 0;
        }
        try {
            return CcnFactory.instance().createCcnEquipment(coreNode).getCcnAddress().getBus();
        } catch (CcnException ignore) {
            return 0;
        }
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
            // Any parse failure, including empty text, yields a choice that keeps the typed text
            // for display and carries -1 as its value.
            return new EquipmentElementNumberField.InvalidIntegerChoice(value);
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

        // Checked before the range test because the invalid choice carries -1, which is not above
        // 239 and would otherwise pass.
        if (currentChoice instanceof EquipmentElementNumberField.InvalidIntegerChoice) {
            return new BasicEditorFieldError("Not a number");
        }

        // Only an upper bound is checked: 240 fails, while 0 and 239 pass.
        if (currentChoice.getValue() > 239) {
            return new BasicEditorFieldError("Valid range is 0 - 239");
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
     * Returns null in every path, so a CcnException leaves the address unchanged without reporting
     * an error to the caller.
     */
    public EditorFieldError save(CoreBACnetEquipmentNode saveToNode) {
        if (!isEnabled()) {
            return null;
        }
        try {
            CcnEquipment ccnEquipment = CcnFactory.instance().createCcnEquipment(saveToNode);
            CcnAddress oldAddress = ccnEquipment.getCcnAddress();
            // The element is copied from the current address, so only the bus changes.
            CcnAddress newAddress = new CcnAddress(getNumericValue(), oldAddress.getElement());
            ccnEquipment.setCcnAddress(newAddress);
        } catch (CcnException ignore) { }
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Re-runs validation on every toggle: disabling makes validate return null, and enabling
        // re-checks the current choice.
        revalidate();
    }
}
