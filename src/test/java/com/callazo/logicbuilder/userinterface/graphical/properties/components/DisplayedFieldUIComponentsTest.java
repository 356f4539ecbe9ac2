/*
 * Checks four property editor components (date, color check box, line and fill pattern,
 * enumeration) against an in-memory field stub, reading back what each component stores or how it
 * lays itself out. Every test builds its component with a language that echoes resource keys,
 * calls initialize before setDisplayedField, and then either drives the component directly or
 * inspects its Swing tree. The date, color and pattern tests assert that the field's string value
 * comes back unchanged or with only the pattern key swapped. The enumeration test instead checks
 * which choice is preselected and that the combo box is tall enough for the field's language font.
 */
package com.callazo.logicbuilder.userinterface.graphical.properties.components;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.foundation.graphics.patterns.Pattern;
import com.callazo.green.common.foundation.graphics.patterns.PatternLord;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.ColorConstants;
import com.callazo.logicbuilder.foundation.UserDefinedChoice;
import com.callazo.logicbuilder.foundation.choice.Choice;
import com.callazo.logicbuilder.foundation.choice.Choices;
import com.callazo.logicbuilder.foundation.displayedfields.ColorPattern;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.DisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Definition;
import com.callazo.logicbuilder.foundation.services.ChoicesFilterLord;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.lang.reflect.Proxy;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Property editor components on a plain field: what they show and store is the field's own value.
 */
class DisplayedFieldUIComponentsTest
{
    /**
     * Returns each resource key as its own text, so components can build labels and tooltips
     * without any resource bundle.
     */
    private static final LanguageInfo LANGUAGE = new LanguageInfo(null, null)
    {
        @Override
        public String getText(String resourceKey) { return resourceKey; }
    };

    @Test
    void dateFieldKeepsItsStoredDateWhenSaved()
    {
        // The expected value is the date's own string form, so the assertion holds only if the
        // component writes back exactly the format it read.
        String stored = new CJDateContent(2004, 3, 5, 0).toString();
        Field field = new Field(stored, null);
        DateDisplayedFieldUIComponent component = new DateDisplayedFieldUIComponent(LANGUAGE, null, null);
        component.initialize();
        component.setDisplayedField(field);

        // a day change (or Enter) saves the calendar's date, which was read from the field
        component.dayChanged();

        assertEquals(stored, field.getValue());
    }

    @Test
    void readOnlyColorCheckBoxIgnoresAPressOnItsBlock()
    {
        // The value is "0" and the editor hint is ColorConstants.BLACK; the assertion checks that
        // the value is still "0" after the press.
        Field field = new Field("0", ColorConstants.BLACK);
        ColorCheckBoxDisplayedFieldUIComponent component = new ColorCheckBoxDisplayedFieldUIComponent(LANGUAGE, null, null);
        component.initialize();
        component.setDisplayedField(field);
        component.setEditable(false);

        // Takes the second child of the component's panel as the color block, so this depends on
        // the panel's child order.
        Component colorBlock = ((JPanel) component.getComponent()).getComponent(1);
        // A left-button press at (1, 1) with click count 1, dispatched straight to the block so
        // that no window has to be shown.
        colorBlock.dispatchEvent(new MouseEvent(colorBlock, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));

        assertEquals("0", field.getValue());
    }

    @Test
    void linePatternFieldWithNoPatternIsShown()
    {
        LinePatternDisplayedFieldUIComponent component = new LinePatternDisplayedFieldUIComponent(LANGUAGE, null, null);
        component.initialize();

        // Both the value and the editor hint are null, which is the case being shown.
        assertDoesNotThrow(() -> component.setDisplayedField(new Field(null, null)));
    }

    @Test
    void patternPickedFromThePopupIsStoredWithItsColors()
    {
        // The value's color tail: for example Color.red.getRGB() is -65536 and
        // Color.black.getRGB() is -16777216, giving ";-65536;-16777216" after the pattern key.
        String colors = ";" + Color.red.getRGB() + ";" + Color.black.getRGB();
        Field fill = new Field(PatternLord.NOT_FILLED.getKey() + colors, null);
        FillPatternDisplayedFieldUIComponent fillComponent = new FillPatternDisplayedFieldUIComponent(LANGUAGE, null, null);
        fillComponent.initialize();
        fillComponent.setDisplayedField(fill);
        // The picked pattern carries the same red and black, so only the key before the first ";"
        // should change.
        fillComponent.patternChanged(picked(PatternLord.SOLID_PATTERN));
        assertEquals(PatternLord.SOLID_PATTERN.getKey() + colors, fill.getValue());

        // Takes the stroke at index 1, so the pattern list needs at least two strokes; the field
        // starts on SOLID_STROKE instead.
        Pattern stroke = PatternLord.getInstance().getStrokes().get(1);
        Field line = new Field(PatternLord.SOLID_STROKE.getKey() + colors, null);
        LinePatternDisplayedFieldUIComponent lineComponent = new LinePatternDisplayedFieldUIComponent(LANGUAGE, null, null);
        lineComponent.initialize();
        lineComponent.setDisplayedField(line);
        lineComponent.patternChanged(picked(stroke));
        assertEquals(stroke.getKey() + colors, line.getValue());
    }

    /** A pattern as the popup hands it back: in the colors of the field's value. */
    private static ColorPattern picked(Pattern pattern)
    {
        ColorPattern colorPattern = new ColorPattern();
        // Uses the same red and black as the colors string in the test, so a stored value that
        // differs can only differ in its key.
        colorPattern.initialize(pattern, Color.red, Color.black);
        return colorPattern;
    }

    @Test
    void enumerationWithAPreselectedChoiceIsAsTallAsItsLanguageFont()
    {
        // A 40-point font, large enough that a combo box sized for a default font would fall short
        // of its height.
        Font font = new Font(Font.DIALOG, Font.PLAIN, 40);
        LanguageInfo language = new LanguageInfo(null, null)
        {
            @Override
            public String getText(String resourceKey) { return resourceKey; }

            @Override
            public Font getFont() { return font; }
        };
        // Every method called on this proxy answers the string "definition", whatever the method
        // is.
        Definition definition = (Definition) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Definition.class}, (proxy, method, args) -> "definition");
        // Every method called on this editor proxy answers the definition proxy above.
        DisplayedFieldEditor editor = (DisplayedFieldEditor) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DisplayedFieldEditor.class}, (proxy, method, args) -> definition);
        // The value "on" matches the second of the two choices, so that choice should come up
        // selected; the field's language carries the 40-point font.
        Field field = new Field("on", null)
        {
            @Override
            public DisplayedFieldEditor getDisplayedFieldEditor() { return editor; }

            @Override
            public Choices getChoices() { return new Choices("choices", List.<Choice>of(new UserDefinedChoice("off"), new UserDefinedChoice("on"))); }

            @Override
            public LanguageInfo getControlProgramLanguageInfo() { return language; }
        };
        EnumerationDisplayedFieldUIComponent component = new EnumerationDisplayedFieldUIComponent(LANGUAGE, null, new ChoicesFilterLord(), null);
        component.initialize();
        component.setDisplayedField(field);

        // Searches the component's whole tree, since the combo box may sit inside panels.
        JComboBox<?> comboBox = find(component.getComponent(), JComboBox.class);
        assertEquals("on", comboBox.getSelectedItem().toString());
        // On failure the message shows the preferred size that was measured.
        assertTrue(comboBox.getPreferredSize().height >= comboBox.getFontMetrics(font).getHeight(), comboBox.getPreferredSize().toString());
    }

    /**
     * Depth-first, pre-order search that returns the first component of the type, the component
     * itself included, or null when none matches; components that are not containers have no
     * children to search.
     */
    private static <T> T find(Component component, Class<T> type)
    {
        if (type.isInstance(component))
            return type.cast(component);
        for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0])
        {
            T found = find(child, type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * A field holding a value and an editor hint, as the property editor hands it to a component.
     */
    private static class Field implements DisplayedField
    {
        /**
         * Changed only through setValue, which is how the tests see what a component stored.
         */
        private String value;
        /**
         * Returned as-is by getEditorHint; the color test passes a color constant here and the
         * others pass null.
         */
        private final Object editorHint;

        Field(String value, Object editorHint)
        {
            this.value = value;
            this.editorHint = editorHint;
        }

        public void setDisplayedFieldUIInteraction(DisplayedFieldUIInteraction displayedFieldUIInteraction) { }

        public EditorType getEditorType() { return null; }

        public Object getEditorHint() { return editorHint; }

        public DisplayedFieldEditor getDisplayedFieldEditor() { return null; }

        public String getValue() { return value; }

        public DisplayedFieldError setValue(String value)
        {
            // Records any value, null included, and reports no error.
            this.value = value;
            return null;
        }

        public boolean hasChoices() { return false; }

        public Choices getChoices() { return null; }

        /**
         * Lets every typed character through unchanged.
         */
        public char validate(char c) { return c; }

        public DisplayedFieldError validate(String possibleValue, EditorType errorEditorType) { return null; }

        public DisplayedFieldError validate() { return null; }

        public DisplayedFieldError validateFieldStandAlone() { return null; }

        /**
         * Hands out the shared key-echoing language unless a test overrides this method.
         */
        public LanguageInfo getControlProgramLanguageInfo() { return LANGUAGE; }

        public boolean isDefaultValueSetValue() { return false; }

        public boolean isDefaultValueSetOverridden() { return false; }

        public void notificationOfDisplayedFieldChange() { }

        public DisplayedFieldPiece getDisplayedFieldPiece() { return null; }

        public boolean isValueSetOverridable() { return false; }
    }
}
