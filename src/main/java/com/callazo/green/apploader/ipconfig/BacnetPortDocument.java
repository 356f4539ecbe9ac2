package com.callazo.green.apploader.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This document accepts only numeric input within the port bounds and shows a
 * popup "Validation Tip" on the owning component when input is rejected.
 **/
public class BacnetPortDocument extends PlainDocument {

    private JComponent owningComponent;
    private LanguageInfo languageInfo;

    private static final String DefaultNumericValidationTip = "numeric values only";
    private static final String DefaultAboveBoundsValidationTip = "must be less than {0}";
    private static final String DefaultBelowBoundsValidationTip = "must be greater than {0}";    
    

    /**
     * The owning component must be non-null; a focus listener is added to it at once.
     */
    public BacnetPortDocument(JComponent owningComponent) {
        this(owningComponent, null);
    }

    public BacnetPortDocument(JComponent owningComponent, LanguageInfo languageInfo) {
        this.owningComponent = owningComponent;

        this.owningComponent.addFocusListener(new MyFocusListener());
        this.languageInfo = languageInfo;
    }

    /**
     * The incoming string is first inserted <i>virtually</i> into a copy of
     * the current text. Only if the resulting text parses as a number within
     * the bounds is it inserted into the document; otherwise a validation tip
     * is shown and the input is discarded.
     *
     * @param offset
     * @param string
     * @param attributes
     * @throws BadLocationException
     */
    @Override
    public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
        int value;
        boolean aboveBoundary = false;
        boolean belowBoundary = false;
        
        try {
            // Validation runs on the text as it would look after the insert; e.g. "655" plus "3"
            // at the end tests 6553.
            StringBuffer testBuffer = new StringBuffer(getText(0, getLength()));
            testBuffer.insert(offset, string);
            String testString = testBuffer.toString();

            // Empty or non-digit text, a sign-only string and values beyond int range all throw
            // here and get the numeric tip.
            value = Integer.valueOf(testString);
            
            // Bounds are inclusive: 1 and 65535 are accepted, 0 and 65536 are rejected.
            belowBoundary = value < lowBoundary;
            if (belowBoundary) {
                // Out-of-range values reuse NumberFormatException so a single catch handles both;
                // the boundary flags choose which tip is shown.
                throw new NumberFormatException("Number out of bounds");
            }
            aboveBoundary = value > highBoundary;
            if (aboveBoundary) {
                throw new NumberFormatException("Number out of bounds");
            }

            // We can append the string because no corrections to input value
            // need to be made or recognized, so just append and finish.
            super.insertString(offset, string, attributes);

            // A successful insert clears any tip left over from an earlier rejected keystroke.
            ValidationPopup.hideValidationTip();
        } catch (NumberFormatException exc) {

            // Show a "validation tip" Tool-Tip type of popup in the field on
            // each failed key press.
            if(aboveBoundary) {
                ValidationPopup.popupValidationTip(owningComponent, getAboveBoundsValidationTip());
            } else if(belowBoundary) {
                ValidationPopup.popupValidationTip(owningComponent, getBelowBoundsValidationTip());
            } else {
                ValidationPopup.popupValidationTip(owningComponent, getNumericValidationTip());
            }
        }
    }

    private String getNumericValidationTip() {
        if(languageInfo != null) {
            return languageInfo.getText("ipconfig.validation-tip.numeric-values-only");
        }
        return DefaultNumericValidationTip;
    }

    private String getAboveBoundsValidationTip() {
        String message = DefaultAboveBoundsValidationTip;

        if(languageInfo != null) {
            message = languageInfo.getText("ipconfig.validation-tip.above-boundary");
        }
        
        // Shows the first rejected value: with highBoundary 65535 the tip reads "must be less than
        // 65536".
        message = MessageFormat.format(message, highBoundary + 1);
        
        return message;
    }

    private String getBelowBoundsValidationTip() {
        String message = DefaultBelowBoundsValidationTip;

        if(languageInfo != null) {
            message = languageInfo.getText("ipconfig.validation-tip.below-boundary");
        }

        // With lowBoundary 1 the tip reads "must be greater than 0".
        message = MessageFormat.format(message, lowBoundary - 1);

        return message;
    }
    
    private class MyFocusListener implements FocusListener {

        @Override
        public void focusGained(FocusEvent e) {
        }

        /**
         * Hide the validation tip when the owning component loses focus.
         */
        @Override
        public void focusLost(FocusEvent e) {
            ValidationPopup.hideValidationTip();
        }
    }

    public void setLanguageInfo(LanguageInfo languageInfo) {
        this.languageInfo = languageInfo;
    }

  
    /**
     * These bounds are static, so they are shared by every BacnetPortDocument.
     */
    private static Integer highBoundary = 65535; //default
    private static Integer lowBoundary = 1; //default
}
