/*
 * Sensor-side multistate editor: it trims each state's text in the results, empties the text of
 * state texts created to pad a shorter sensor side, and allows blank states without requiring one
 * to be defined.
 */
package com.callazo.logicbuilder.foundation.displayedfields.multistate;

public class RnetMultistateTextEditor extends BasicMultistateTextEditor {

    public RnetMultistateTextEditor(boolean isEditable, String allMultistateText, boolean[] enabledStates, int maximumNumberOfLines) {
        super(isEditable, allMultistateText, enabledStates, maximumNumberOfLines);
    }


    @Override
    protected String getSingleStateResultText(StateText stateText) {
        String baseText = stateText.getBaseText();
        // Surrounding spaces are dropped from the result, so "  On " becomes "On".
        baseText = baseText.trim();
        return baseText;
    }


    @Override
    protected StateText createStateTextForSynchronization() {
        // Used for padding when the sensor side has fewer states than the primary; the empty text
        // means a paired row links only if its primary text is also empty.
        StateText stateTextForSynchronization = super.createStateTextForSynchronization();

        stateTextForSynchronization.getBaseTextField().setValue("");  // editable but empty

        return stateTextForSynchronization;
    }

    @Override
    protected boolean requiresOneStateDefined() {
        return false;
    }

    @Override
    protected boolean allowsBlankStates() {
        return true;
    }
}
