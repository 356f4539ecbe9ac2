package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ColorConstants;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Property editor components on a plain field: what they show and store is the field's own value.
 */
class DisplayedFieldUIComponentsTest
{
    /**
     * The language hands back each resource key as its own text.
     */
    private static final LanguageInfo LANGUAGE = new LanguageInfo(null, null)
    {
        @Override
        public String getText(String resourceKey) { return resourceKey; }
    };

    @Test
    void dateFieldKeepsItsStoredDateWhenSaved()
    {
        // The stored value is in the form CJDateContent writes, so reading it into the calendar
        // and saving it back must give the same string.
        String stored = new CJDateContent(2004, 3, 5, 0).toString();
        Field field = new Field(stored, null);
        DateDisplayedFieldUIComponent component = new DateDisplayedFieldUIComponent(LANGUAGE, null, null);
        // In each test the component is initialized before a field is set on it.
        component.initialize();
        component.setDisplayedField(field);

        // a day change (or Enter) saves the calendar's date, which was read from the field
        component.dayChanged();

        // A day or month shift while reading or writing the calendar would show here as a
        // different string.
        assertEquals(stored, field.getValue());
    }

    @Test
    void readOnlyColorCheckBoxIgnoresAPressOnItsBlock()
    {
        Field field = new Field("0", ColorConstants.BLACK);
        ColorCheckBoxDisplayedFieldUIComponent component = new ColorCheckBoxDisplayedFieldUIComponent(LANGUAGE, null, null);
        component.initialize();
        component.setDisplayedField(field);
        // Editing is turned off after the field is set, so the press below meets a read-only
        // component.
        component.setEditable(false);

        // The colour block is the panel's second child; changing the order of the panel's children
        // breaks this lookup.
        Component colorBlock = ((JPanel) component.getComponent()).getComponent(1);
        // This is a button-1 press at (1,1) with one click and no modifiers.
        // Component.dispatchEvent delivers it to the listeners before it returns.
        colorBlock.dispatchEvent(new MouseEvent(colorBlock, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));

        assertEquals("0", field.getValue());
    }

    @Test
    void linePatternFieldWithNoPatternIsShown()
    {
        LinePatternDisplayedFieldUIComponent component = new LinePatternDisplayedFieldUIComponent(LANGUAGE, null, null);
        component.initialize();

        // A null value and a null hint stand for a field with no pattern at all.
        assertDoesNotThrow(() -> component.setDisplayedField(new Field(null, null)));
    }

    /**
     * A field holding a value and an editor hint, as the property editor hands it to a component.
     */
    private static class Field implements DisplayedField
    {
        private String value;
        private final Object editorHint;

        Field(String value, Object editorHint)
        {
            this.value = value;
            this.editorHint = editorHint;
        }

        /**
         * The interaction is ignored; the tests read the value straight from the field.
         */
        public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) { }

        public EditorType getEditorType() { return null; }

        public Object getEditorHint() { return editorHint; }

        public DisplayedFieldEditor getDisplayedFieldEditor() { return null; }

        public String getValue() { return value; }

        /**
         * Every write is accepted without an error, so getValue returns exactly what the component
         * last saved.
         */
        public DisplayedFieldError setValue(String value)
        {
            this.value = value;
            return null;
        }

        public boolean hasChoices() { return false; }

        public Choices getChoices() { return null; }

        public char validate(char c) { return c; }

        public DisplayedFieldError validate(String possibleValue, EditorType errorEditorType) { return null; }

        public DisplayedFieldError validate() { return null; }

        public DisplayedFieldError validateFieldStandAlone() { return null; }

        public LanguageInfo getControlProgramLanguageInfo() { return LANGUAGE; }

        public boolean isDefaultValueSetValue() { return false; }

        public boolean isDefaultValueSetOverridden() { return false; }

        public void notificationOfDisplayedFieldChange() { }

        public DisplayedFieldPiece getDisplayedFieldPiece() { return null; }

        public boolean isValueSetOverridable() { return false; }
    }
}
