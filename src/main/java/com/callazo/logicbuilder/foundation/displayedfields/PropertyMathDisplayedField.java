/*
 * Shows a numeric property through a function held by its piece. Reading parses the stored text as
 * a float, applies performRead with the piece's amount and formats the result. Writing parses the
 * user's text, applies performSave and stores the formatted number through the superclass. Results
 * that are NaN or infinite read as "0" and are rejected on save.
 */
package com.callazo.logicbuilder.foundation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyMathDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldError;
import com.callazo.logicbuilder.foundation.validation.displayedfields.DisplayedFieldRule;

import java.text.NumberFormat;
import java.util.Locale;

public class PropertyMathDisplayedField extends PropertyDisplayedField {

    /**
     * The format is shared and static and uses the root locale, so the decimal separator is
     * always a dot. Since NumberFormat is not thread-safe, it must be used from one thread.
     */
    private static final NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.ROOT);

    static {
        // At most two fraction digits and no trailing zeros or grouping: 3.14159 formats as
        // "3.14", 2.0 as "2" and 12345.5 as "12345.5".
        numberInstance.setMaximumFractionDigits(2);
        numberInstance.setMinimumFractionDigits(0);
        numberInstance.setGroupingUsed(false);
    }

    public PropertyMathDisplayedField(PropertyDisplayedFieldEditor displayedFieldEditor, PropertyInfo propertyInfo, Path propertyPath, EditorType editorType, Object editorHint, PropertyMathDisplayedFieldPiece displayedFieldPiece, DisplayedFieldRule rule) {
        super(displayedFieldEditor, propertyInfo, propertyPath, editorType, editorHint, displayedFieldPiece, rule);
    }

    public String getValue() {
        String value = super.getValue();

        float floatValue;
        try {
            // A missing property arrives as "", which fails to parse, so an empty or non-numeric
            // stored value reads as "0".
            floatValue = Float.parseFloat(value);
        } catch (Exception e) {
            return "0";
        }

        // The constructor only accepts a PropertyMathDisplayedFieldPiece, so this cast holds for
        // pieces set through it.
        PropertyMathDisplayedFieldPiece propertyMathDisplayedFieldPiece = (PropertyMathDisplayedFieldPiece) ourDisplayedFieldPiece;

        floatValue = propertyMathDisplayedFieldPiece.getFunction().performRead(floatValue, propertyMathDisplayedFieldPiece.getAmount());
        if (Float.isNaN(floatValue) || Float.isInfinite(floatValue))
            return "0";
        return numberInstance.format(floatValue);
    }

    public DisplayedFieldError setValue(String value) {
        // Non-numeric input throws NumberFormatException here instead of returning a
        // DisplayedFieldError.
        float floatValue = Float.parseFloat(value);

        PropertyMathDisplayedFieldPiece propertyMathDisplayedFieldPiece = (PropertyMathDisplayedFieldPiece) ourDisplayedFieldPiece;
        floatValue = propertyMathDisplayedFieldPiece.getFunction().performSave(floatValue, propertyMathDisplayedFieldPiece.getAmount());

        if (Float.isNaN(floatValue) || Float.isInfinite(floatValue))
            return new InvalidValueError();

        // The stored value is rounded to two decimals, so a saved result of 0.33333 is written as
        // "0.33".
        String stringNumber = numberInstance.format(floatValue);
        return super.setValue(stringNumber);
    }

    private class InvalidValueError implements DisplayedFieldError {
        public String getMessage(LanguageInfo languageInfo) {
            // Fixed English text; the language info is not used.
            return "Invalid value.";
        }
    }

    public void notificationOfDisplayedFieldChange() {
        super.notificationOfDisplayedFieldChange();
    }

}
