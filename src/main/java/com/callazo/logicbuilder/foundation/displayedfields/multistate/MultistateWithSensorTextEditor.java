/*
 * Pairs a primary BasicMultistateTextEditor with a sensor RnetMultistateTextEditor and presents
 * them as one list of StateText rows. Row i joins primary state i with sensor state i. The
 * constructor and updateStates rebuild the rows from both editors, padding the shorter side with
 * synchronization state texts. Adding and deleting states goes to both editors first, then to the
 * row list. The isSensorEnabled flag decides which line limit both editors share and whether the
 * sensor side is validated, and setSensorEnabled reports each change to registered
 * UpdateObservers.
 */
package com.callazo.logicbuilder.foundation.displayedfields.multistate;

import com.callazo.green.common.foundation.ObserverLord;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.BasicPropertiesEditor;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.fields.common.BooleanEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.HardCodedEnumerationEditorField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Editor for the state text of all the states of a multistate data point with an R-net sensor.
 * <p>
 * MultistateWithSensorTextEditor#updateStates(String, String, boolean[]) rebuilds the state text
 * from new primary and sensor multistate text strings.
 * <p>
 * MultistateWithSensorTextEditor#isEnabledOptionAvailable() tells whether the
 * enabled states option (checkboxes) should be shown or not.
 * <br>
 * <p>
 * A sensorStateTextEditor is always created, even when the isSensorEnabled flag is false.
 * @see BasicMultistateTextEditor BasicMultistateTextEditor
 * @see RnetMultistateTextEditor RnetMultistateTextEditor
 */
public class MultistateWithSensorTextEditor implements MultistateTextEditor<MultistateWithSensorTextEditor.StateText> {

    private BasicMultistateTextEditor primaryStateTextEditor;
    private RnetMultistateTextEditor sensorStateTextEditor;

    /**
     * Rows kept parallel to both editors: entry i wraps the primary and sensor state texts at
     * index i.
     */
    private List<StateText> stateTextFields = new ArrayList<>();

    /**
     * Limit given to both editors while the sensor is disabled; setMaximumNumberOfLines picks
     * between this and the sensor limit.
     */
    private int primaryMaximumNumberOfLines;
    private int sensorMaximumNumberOfStates;

    private boolean isSensorEnabled;

    private ObserverLord<UpdateObserver> updateObserverLord = new ObserverLord<>();

    public MultistateWithSensorTextEditor(boolean isEnabled,
                                          String primaryStateText,
                                          String sensorStateText,
                                          boolean[] enabledStates,
                                          int primaryMaximumNumberOfLines,
                                          int sensorMaximumNumberOfStates,
                                          boolean isSensorEnabled) {
        this.primaryMaximumNumberOfLines = primaryMaximumNumberOfLines;
        this.sensorMaximumNumberOfStates = sensorMaximumNumberOfStates;
        this.isSensorEnabled = isSensorEnabled;

        primaryStateTextEditor = new BasicMultistateTextEditor(isEnabled, primaryStateText, primaryMaximumNumberOfLines);
        sensorStateTextEditor = new RnetMultistateTextEditor(isEnabled, sensorStateText, enabledStates, sensorMaximumNumberOfStates);

        // Both editors get the same limit, chosen by isSensorEnabled, before the rows are built.
        setMaximumNumberOfLines();

        initializeStateText();
    }

    /**
     * Clears and rebuilds every row in two passes. With 3 primary and 5 sensor states, rows 0 to 2
     * come from the primary pass and rows 3 to 4 from the sensor pass. With 4 primary and 2 sensor
     * states, only the first pass runs, and sensor rows 2 and 3 are padded.
     */
    private void initializeStateText() {
        stateTextFields.clear();

        List<BasicMultistateTextEditor.StateText> primaryStateTextFields = primaryStateTextEditor.getStateTextFields();

        // Declared outside the loop so the sensor pass starts at the index where the primary pass
        // stopped.
        int primaryIndex;
        for (primaryIndex = 0; primaryIndex < primaryStateTextFields.size(); ++primaryIndex) {
            BasicMultistateTextEditor.StateText primaryStateText = primaryStateTextFields.get(primaryIndex);

            StateText stateText = generateStateTextFromPrimary(primaryStateText, primaryIndex);
            stateTextFields.add(stateText);
        }

        // sensor states beyond the primary ones
        List<BasicMultistateTextEditor.StateText> sensorStateTextFields = sensorStateTextEditor.getStateTextFields();
        for(int sensorIndex=primaryIndex; sensorIndex < sensorStateTextFields.size(); ++sensorIndex) {
            BasicMultistateTextEditor.StateText sensorStateText = sensorStateTextFields.get(sensorIndex);

            StateText stateText = generateStateTextFromSensor(sensorStateText, sensorIndex);
            stateTextFields.add(stateText);
        }

    }

    private StateText generateStateTextFromPrimary(BasicMultistateTextEditor.StateText primaryStateText, int index) {
        BasicMultistateTextEditor.StateText sensorStateText = createStateTextIfNeeded(sensorStateTextEditor, primaryStateText, index);

        return new StateText(primaryStateText, sensorStateText);
    }

    private StateText generateStateTextFromSensor(BasicMultistateTextEditor.StateText sensorStateText, int index) {

        BasicMultistateTextEditor.StateText primaryStateText = createStateTextIfNeeded(primaryStateTextEditor, sensorStateText, index);

        return new StateText(primaryStateText, sensorStateText);
    }


    /**
     * Returns the editor's own state text at index. If there is none, it asks the editor for a
     * synchronization state text, and it throws a RuntimeException when that text's line number
     * differs from the matching text's line number.
     */
    private static BasicMultistateTextEditor.StateText createStateTextIfNeeded(BasicMultistateTextEditor editor,
                                                                               BasicMultistateTextEditor.StateText matchingStateText,
                                                                               int index) {
        BasicMultistateTextEditor.StateText stateText = editor.getStateText(index);
        if (stateText == null) {
            stateText = editor.createStateTextForSynchronization();
            if (stateText.getLineNumber() != matchingStateText.getLineNumber()) {
                throw new RuntimeException("Primary State Text and Sensor State Text out of synch.");
            }
        }
        return stateText;
    }

    @Override
    public int getSize() {
        return stateTextFields.size();
    }

    @Override
    public StateText getStateText(int index) {
        if (index >= 0 && index < stateTextFields.size()) {
            return stateTextFields.get(index);
        } else {
            return null;
        }
    }

    @Override
    public List<StateText> getStateTextFields() {
        return stateTextFields;
    }

    /**
     * One row joining a primary and a sensor state text: the line number, extra info and initial
     * enabled flag come from the primary side, while the state-enabled checkbox comes from the
     * sensor side.
     */
    public class StateText extends BasicPropertiesEditor implements MultistateTextEditor.StateText {
        private BasicMultistateTextEditor.StateText primaryStateText;
        private BasicMultistateTextEditor.StateText sensorStateText;

        public StateText(BasicMultistateTextEditor.StateText primaryStateText, BasicMultistateTextEditor.StateText sensorStateText) {
            super(primaryStateText.isEnabled());

            this.primaryStateText = primaryStateText;
            this.sensorStateText = sensorStateText;

            synchronize();
        }

        /**
         * While the primary and sensor texts match, primary edits are copied to the sensor text;
         * once the sensor text diverges, the copying stops.
         */
        private void synchronize() {

            // The texts are linked only if their base texts are equal when the row is built, for
            // example both "Open". A row whose sensor text differs at construction is never
            // linked, and synchronize runs only from the constructor.
            if (primaryStateText.getBaseText().equals(sensorStateText.getBaseText())) {

                // Declared final so the sensor-side observer below can remove it when the link
                // breaks.
                final EditorField.EditorFieldValueChangeObserver synchronizationObserver = new EditorField.EditorFieldValueChangeObserver() {
                    @Override
                    public void valueChanged() {
                        // Copies the primary value into the sensor field and refreshes its UIs, so
                        // the two texts are equal again after each primary edit.
                        sensorStateText.getBaseTextField().setValueAndUpdateAllUIs(primaryStateText.getBaseTextField().getValue());

                    }
                };

                primaryStateText.getBaseTextField().addEditorFieldValueChangeObserver(synchronizationObserver);

                // Fires on every sensor change. A change that leaves the texts equal keeps the
                // link; one that makes them differ removes both observers for good.
                sensorStateText.getBaseTextField().addEditorFieldValueChangeObserver(new EditorField.EditorFieldValueChangeObserver() {
                    @Override
                    public void valueChanged() {
                        if (!primaryStateText.getBaseText().equals(sensorStateText.getBaseText())) {
                            // "this" is the anonymous observer itself, so the observer detaches
                            // itself.
                            sensorStateText.getBaseTextField().removeEditorFieldValueChangeObserver(this);
                            primaryStateText.getBaseTextField().removeEditorFieldValueChangeObserver(synchronizationObserver);
                        }
                    }
                });
            }
        }

        /**
         * Enabled checkboxes belong to the sensor editor, so the row exposes the sensor's field.
         */
        public BooleanEditorField getStateEnabledField() {
            return sensorStateText.getStateEnabledField();
        }

        public BasicMultistateTextEditor.StateTextField getPrimaryBaseTextField() {
            return primaryStateText.getBaseTextField();
        }

        public BasicMultistateTextEditor.StateTextField getSensorBaseTextField() {
            return sensorStateText.getBaseTextField();
        }

        public HardCodedEnumerationEditorField<MultistateExtraInfo> getMultistateExtraField() {
            return primaryStateText.getMultistateExtraField();
        }

        @Override
        public int getLineNumber() {
            return primaryStateText.getLineNumber();
        }

        @Override
        public boolean isStateEnabled() {
            return sensorStateText.isStateEnabled();
        }


        /**
         * Editability goes to both halves so the primary and sensor fields of a row are never out
         * of step.
         */
        @Override
        public void setEditable(boolean isEditable) {

            primaryStateText.setEditable(isEditable);
            sensorStateText.setEditable(isEditable);
        }


        /**
         * Determines if the primary state text is not blank.
         * @return true if not blank.
         */
        public boolean isNonBlank() {
            return primaryStateText.isNonBlank();
        }
    }

    /**
     * Checks the primary editor first. Sensor validation and the enabled-state check run only when
     * the sensor is enabled and the primary check passed. The first error found is returned, and
     * null means valid.
     */
    @Override
    public EditorFieldError validate() {
        EditorFieldError error = primaryStateTextEditor.validate();
        if(error == null && isSensorEnabled) {
            error = sensorStateTextEditor.validate();
            if (error == null) {
                error = validateAtLeastOneStateIsEnabled();
            }
        }

        return error;
    }

    /**
     * Stops at the first row whose primary text is non-blank and whose sensor state is enabled.
     * For rows ("A", disabled) and ("", enabled), no row qualifies, so the error is returned.
     */
    private EditorFieldError validateAtLeastOneStateIsEnabled() {
        boolean hasAtLeastOneStateEnabled = false;
        for(Iterator<StateText> iterator = stateTextFields.iterator(); iterator.hasNext() && !hasAtLeastOneStateEnabled; ) {
            StateText stateText = iterator.next();
            if (stateText.isNonBlank() && stateText.isStateEnabled()) {
                hasAtLeastOneStateEnabled = true;
            }
        }
        if (!hasAtLeastOneStateEnabled) {
            return new BasicEditorFieldError("At least one state must be enabled");
        }
        return null;
    }

    /**
     * Returns null when either editor is at its limit; otherwise it appends to both editors and
     * then adds a row, whose linking is decided by the StateText constructor.
     */
    @Override
    public StateText addNewBlankState() {
        if (!canAddNewBlankState()) {
            return null;
        }

        BasicMultistateTextEditor.StateText primaryStateText = primaryStateTextEditor.addNewBlankState();
        BasicMultistateTextEditor.StateText sensorStateText = sensorStateTextEditor.addNewBlankState();

        StateText stateText = new StateText(primaryStateText,sensorStateText);

        stateTextFields.add(stateText);

        return stateText;
    }

    @Override
    public boolean canAddNewBlankState() {
        return primaryStateTextEditor.canAddNewBlankState() && sensorStateTextEditor.canAddNewBlankState();
    }


    /**
     * Deletes only when both editors allow it, so the last row is dropped together with both of
     * its halves.
     */
    @Override
    public void deleteLastState() {
        if(canDeleteLastState()) {
            primaryStateTextEditor.deleteLastState();
            sensorStateTextEditor.deleteLastState();

            stateTextFields.remove(stateTextFields.size() - 1);
        }
    }

    @Override
    public boolean canDeleteLastState() {
        return primaryStateTextEditor.canDeleteLastState() && sensorStateTextEditor.canDeleteLastState();
    }


    /**
     * Builds results from both editors whatever the sensor flag is; the enabled flags come from
     * the sensor editor only.
     */
    public Results buildResults() {
        BasicMultistateTextEditor.Results primaryResults = primaryStateTextEditor.buildResults();

        BasicMultistateTextEditor.Results sensorResults = sensorStateTextEditor.buildResults();

        return new Results(primaryResults.getMultistateText(), sensorResults.getMultistateText(), sensorResults.getEnabled());
    }


    @Override
    public boolean hasAtLeastOneStateDefined() {
        if(!primaryStateTextEditor.hasAtLeastOneStateDefined()) {
            return false;
        } else if(isSensorEnabled()) {
            return sensorStateTextEditor.hasAtLeastOneStateDefined();
        } else {
            return true;
        }
    }

    /**
     * Holds the built results; the enabled array is stored and returned as given.
     */
    public class Results {

        private String primaryMultistateText;
        private String sensorMultistateText;
        private boolean[] isEnabled;

        public Results(String primaryMultistateText, String sensorMultistateText, boolean[] enabled){
            this.primaryMultistateText = primaryMultistateText;
            this.sensorMultistateText = sensorMultistateText;
            this.isEnabled = enabled;
        }

        public String getPrimaryMultistateText() {
            return primaryMultistateText;
        }

        public String getSensorMultistateText() {
            return sensorMultistateText;
        }


        public boolean[] getEnabled() {
            return isEnabled;
        }


        @Override
        public String toString(){
            // Formats as primary text, " - ", sensor text, two spaces, then the enabled flags as
            // formatted by Arrays.toString, for example "[true, false]".
            return primaryMultistateText + " - " + sensorMultistateText + "  " + Arrays.toString(isEnabled);
        }

    }

    /**
     * Switches the sensor on or off, applies the matching limit to both editors, re-runs
     * validation and discards its result, then notifies the observers.
     */
    public void setSensorEnabled(boolean isEnabled) {
        isSensorEnabled  = isEnabled;

        setMaximumNumberOfLines();

        validate();  // update the validation

        // Observers are notified after the new limit has been applied to both editors.
        updateObserverLord.notifyObservers(new ObserverLord.ObserverNotification<UpdateObserver>() {
            @Override
            public void notify(UpdateObserver observer) {
                observer.sensorAvailableChanged();
            }
        });

    }
    /**
     * With the sensor enabled, both editors get sensorMaximumNumberOfStates, otherwise
     * primaryMaximumNumberOfLines. With limits of 10 and 8, enabling the sensor gives both editors
     * 8. stateTextFields is not changed here.
     */
    private void setMaximumNumberOfLines() {
        int maximum;
        if(isSensorEnabled) {
            maximum = sensorMaximumNumberOfStates;
        } else {
            maximum = primaryMaximumNumberOfLines;
        }

        primaryStateTextEditor.setMaximumNumberOfLines(maximum);
        sensorStateTextEditor.setMaximumNumberOfLines(maximum);
    }

    public int getSensorMaximumNumberOfStates() {
        return sensorMaximumNumberOfStates;
    }

    @Override
    public int getMaximumNumberOfLines() {
        // The primary editor's limit is reported; setMaximumNumberOfLines always gives both
        // editors the same value.
        return primaryStateTextEditor.getMaximumNumberOfLines();
    }
    public boolean isSensorEnabled() {
        return isSensorEnabled;
    }

    /**
     * Checkboxes are offered only while the sensor is enabled and the sensor editor has the
     * option.
     */
    public boolean isEnabledOptionAvailable() {
        return isSensorEnabled() && sensorStateTextEditor.hasEnabledStateOption();

    }

    public void addUpdateObserver(UpdateObserver updateObserver, boolean inEventQueue) {
        updateObserverLord.addObserver(updateObserver, inEventQueue);
    }

    public void removeUpdateObserver(UpdateObserver updateObserver) {
        updateObserverLord.removeObserver(updateObserver);
    }

    /**
     * Both editors receive the same enabledStates array. The rows are then rebuilt, so StateText
     * objects obtained earlier are no longer part of getStateTextFields.
     */
    public void updateStates(String primaryText, String sensorStateText, boolean[] enabledStates) {
        primaryStateTextEditor.updateStates(primaryText, enabledStates);
        sensorStateTextEditor.updateStates(sensorStateText, enabledStates);

        initializeStateText();
    }

    /**
     * Called by setSensorEnabled after each change of the sensor flag.
     */
    public interface UpdateObserver {
        public void sensorAvailableChanged();
    }
}
