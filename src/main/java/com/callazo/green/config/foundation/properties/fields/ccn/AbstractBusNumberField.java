/*
 * Base for bus number fields over a node type T, where subclasses supply how the number is read
 * from and written to the node. Text entry is checked against the inclusive range 0 to 239. Save
 * takes the numeric value, checks it for network uniqueness in the node's session, and checks it
 * against the parent's element number when the parent is in category 4096. The number is written
 * only if those checks pass. Observers are notified whenever an error is set or an earlier one is
 * cleared.
 */
package com.callazo.green.config.foundation.properties.fields.ccn;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractNumberEditorCoreNodeField;
import com.callazo.green.core.data.CoreCcnHWDevice;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

public abstract class AbstractBusNumberField<T extends CoreNode> extends AbstractNumberEditorCoreNodeField<T> {
    public static final int CRNET_MINIMUM = 0;
    public static final int CRNET_MAXIMUM = 239;

    public AbstractBusNumberField(boolean enabled) {
        super(enabled);
    }


    @Override
    public String getFieldName() {
        return "Bus Number";
    }

    @Override
    public void initialize(T coreNode, PropertiesCoreNodeEditor propertiesEditor) {
        int networkNumber = getBusNumber(coreNode);
        initialize(networkNumber, propertiesEditor);
    }

    /**
     * Hook used by initialize to get the number shown when the field opens.
     */
    protected abstract int getBusNumber(T coreNode);

    /**
     * Hook used by save, called only after validateUniqueness returns null.
     */
    protected abstract void setBusNumber(T saveToNode, int networkNumber);

    @Override
    public EditorFieldError save(T saveToNode) {
        boolean previousHadAnError = error != null;

        // Save works from the numeric value; the 0 to 239 text check lives in validate, not here.
        int networkNumber = getNumericValue();
        // we only set the value if it validates; a previous error that goes away must still be
        // reported so that the field state gets updated.
        error = validateUniqueness(networkNumber, saveToNode);

        if (error == null) {
            setBusNumber(saveToNode, networkNumber);
        }

        if (error != null || previousHadAnError) {
            editorFieldUIObserverLord.notifyStateUpdated();
        }

        return error;
    }

    public EditorFieldError validate(String value) {
        return validateNetworkNumberContents(value);
    }

    private EditorFieldError validateNetworkNumberContents(String numberText) {
        // Empty text gets its own "required" message, ahead of the parse that would otherwise
        // report it as out of range.
        if (numberText.length() == 0) {
            return new BasicEditorFieldError("The network number is a required field.");
        }
        int number;
        try {
            number = Integer.parseInt(numberText);
        } catch (NumberFormatException exception) {
            // Non-numeric text gets the same range message as an out-of-range number.
            return new BasicEditorFieldError("The network number must be between and including " + CRNET_MINIMUM + " and " + CRNET_MAXIMUM + ".");
        }

        // Both bounds are inclusive: 0 and 239 pass, while -1 and 240 fail.
        if (number >= CRNET_MINIMUM && number <= CRNET_MAXIMUM) {
            return null;
        }

        return new BasicEditorFieldError("The network number must be between and including " + CRNET_MINIMUM + " and " + CRNET_MAXIMUM + ".");

    }

    private EditorFieldError validateUniqueness(int networkNumber, CoreNode coreNode) {
        // The uniqueness test runs first, and a duplicate returns at once without looking at the
        // parent.
        if (!CoreNetworkUtility.isUniqueNetworkNumber(coreNode.getSession(), (short) 600, networkNumber))
        {
            return new BasicEditorFieldError("The network number must be unique. This network number is already in use.");
        } else {
            // if the parent is a router then the only valid selection is the router address OR 0.
            CoreNode parent = coreNode.getParent();
            // A parent in this category is cast to CoreCcnHWDevice, and the number must equal its
            // element number or be 0. For example, with parent element 12, the values 12 and 0
            // pass and 5 fails.
            if (parent.isInCategory(4096)) {
                CoreCcnHWDevice deviceParent = (CoreCcnHWDevice)parent;
                if (deviceParent.getElementNumber() != networkNumber && networkNumber != (short) CRNET_MINIMUM) {
                    return new BasicEditorFieldError("The network number must be the same as the element number of the router, which is '" + deviceParent.getElementNumber() + "'.");
                }
            }

        }
        return null;
    }
}
