/*
 * Test replacement for the displayed-field factory that builds no widgets: each field or radio
 * button request gets a TestDisplayedFieldUIInteraction bound to its piece and DisplayedField.
 * Each created interaction is remembered by piece, so a test can later fetch it by piece or by
 * property path and drive the field through setValue and getValue.
 */
package com.callazo.logicbuilder.foundation.test;

import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactoryInteractionAdapter;
import com.callazo.logicbuilder.foundation.displayedfields.GroupedDisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.RadioButtonPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TestDisplayedFieldFactoryInteraction extends DisplayedFieldFactoryInteractionAdapter {
    /**
     * Keyed by piece; creating a second interaction for the same piece replaces the earlier entry.
     */
    private HashMap<DisplayedFieldPiece, TestDisplayedFieldUIInteraction> pieceMap = new HashMap<DisplayedFieldPiece, TestDisplayedFieldUIInteraction>();

    public DisplayedField.DisplayedFieldUIInteraction createDisplayedFieldComponent(DisplayedFieldPiece displayedFieldPiece, DisplayedField displayedField, ValueSetIdentifier editingValueSetIdentifier) {
        return createTestUIInteration(displayedFieldPiece, displayedField);
    }

    /**
     * childUIObjects and validField are ignored; the radio button is represented like any other
     * field.
     */
    public DisplayedField.DisplayedFieldUIInteraction createRadioButton(RadioButtonPiece piece,
                                                                        GroupedDisplayedField groupedDisplayedField, List childUIObjects, boolean validField) {
        return createTestUIInteration(piece, groupedDisplayedField);
    }

    private DisplayedField.DisplayedFieldUIInteraction createTestUIInteration(DisplayedFieldPiece piece, DisplayedField displayedField) {
        TestDisplayedFieldUIInteraction testDisplayedFieldUIInteraction = new TestDisplayedFieldUIInteraction(piece, displayedField);
        pieceMap.put(piece, testDisplayedFieldUIInteraction);
        return testDisplayedFieldUIInteraction;
    }

    /**
     * Returns null for a piece that has no interaction created through this factory.
     */
    public TestDisplayedFieldUIInteraction getUIInteractionFromPiece(DisplayedFieldPiece piece) {
        return pieceMap.get(piece);
    }


    /**
     * Only PropertyDisplayedFieldPiece keys are considered, and paths are matched by reference, so
     * the caller must pass the same Path instance the piece holds; an equal but separate Path is
     * not found. With several matches, which one wins depends on HashMap iteration order.
     */
    public TestDisplayedFieldUIInteraction getUIInteractionFromPath(Path soughtPath) {
        for (Iterator iterator = pieceMap.keySet().iterator(); iterator.hasNext(); ) {
            DisplayedFieldPiece displayedFieldPiece = (DisplayedFieldPiece) iterator.next();
            if (displayedFieldPiece instanceof PropertyDisplayedFieldPiece) {
                PropertyDisplayedFieldPiece propertyDisplayedFieldPiece = (PropertyDisplayedFieldPiece) displayedFieldPiece;
                Path propertyPath = propertyDisplayedFieldPiece.getPropertyPath();
                if (soughtPath == propertyPath) {
                    return pieceMap.get(displayedFieldPiece);
                }

            }
        }
        return null;
    }



    /**
     * Field interaction with no UI: values pass straight through to the DisplayedField, and the
     * editable flag starts true and only changes through setEditable.
     */
    public class TestDisplayedFieldUIInteraction implements DisplayedField.DisplayedFieldUIInteraction {
        boolean isEditable = true;
        private DisplayedFieldPiece displayedFieldPiece;
        private DisplayedField displayedField;

        public TestDisplayedFieldUIInteraction(DisplayedFieldPiece piece, DisplayedField displayedField) {
            this.displayedFieldPiece = piece;
            this.displayedField = displayedField;
        }


        public boolean isEditable() {
            return isEditable;
        }

        /**
         * Sets the displayed value in this field
         */
        public void setValue(String value) {
            this.displayedField.setValue(value);
        }

        /**
         * Returns the  value in this field
         */
        public String getValue() {
            return displayedField.getValue();
        }

        /**
         * Nothing to refresh, as getValue reads from the DisplayedField each time.
         */
        public void update() {
            //do nothing.
        }

        /**
         * No widget exists, so there is nothing to focus.
         */
        public void setFocus() {

        }

        public void setEditable(boolean editable) {
            isEditable = editable;

        }

        /**
         * For a low level editing window, returns the object being used as
         * the editing user interface.
         * If there is no actual user interface, can return itself
         */
        public Object getActualUIObject() {
            return this;
        }
    }

}
