package com.callazo.green.apploader.ipconfig;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Display and allow modification of the BACnet port setting.
 */
@SuppressWarnings("serial")
public class BACnetPortField extends JTextField {

    private BACnetPortField() {
    }

    public BACnetPortField(HasChangedStateChangeListener hasChangedStateChangeListener) {
        this.hasChangedStateChangeListener = hasChangedStateChangeListener;
        // Captured before any border change so the non-changed and non-error states can always
        // restore the look-and-feel border.
        standardBorder = getBorder();
        setHorizontalAlignment(JTextField.RIGHT);
        // Passing null keeps the default document but still registers the change listener on it,
        // so edits are tracked from construction.
        setDocument(null);
    }

    @Override
    public void paint(Graphics g) {
        // The border is re-derived on every paint from the changed state, unless the field
        // shows a red error border set by setInErrorState.
        if (inErrorState()) {
            // Keep the red error border.
        } else if (hasChanged()) {
            setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
        } else {
            // Restore the border supplied by the L&F when the field was created.
            setBorder(standardBorder);
        }
        super.paint(g);
    }

    /**
     * Every edit first clears the error state, then recomputes changed-ness against originalValue;
     * a replaced document keeps this single listener instance.
     */
    protected class ChangeListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent e) {
            resetInErrorState();
            setHasChanged(isChanged()); // will notify change listeners
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            resetInErrorState();
            setHasChanged(isChanged()); // will notify change listeners
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            resetInErrorState();
            setHasChanged(isChanged()); // will notify change listeners
        }
    }

    public interface HasChangedStateChangeListener {

        /**
         * A change listener called by this BACnet port field if the field's
         * document data has been changed (true) or reverted (false).
         *
         * @param bacnetPortField The bacnet port field that has changed.
         * @param hasChanged True if changed, false if not.
         */
        void hasChangedStateChange(BACnetPortField bacnetPortField, boolean hasChanged);
    }

    /*
     Begin document text member attributes. These are a set attributes manage
     and guard access to the data string for this text document.
     */
    private ChangeListener changeListener = new ChangeListener();

    /**
     * A non-null document is swapped in after detaching the listener from the old one, so only one
     * document ever notifies this field.
     */
    @Override
    public void setDocument(Document document) {

        if (document != null) {
            // Document != null means we are attaching a new document.
            // Detach from listening to current document.
            if (getDocument() != null) {
                getDocument().removeDocumentListener(changeListener);
            }

            super.setDocument(document); // Set new document.
        }

        if (getDocument() != null) {
            // Listen to the current document, whether it was just attached or
            // already present (setDocument(null) from our constructor).
            getDocument().addDocumentListener(changeListener);
        }

    }
    /*
     End document text member attributes.
     */


     /*
     Begin document state member attributes used to identify true data changes relative to initially loaded data.
     */
    /**
     * Test whether the current document text string is changed relative to the
     * initially input string.
     *
     * @return Returns true if changed. False otherwise.
     */
    private boolean isChanged() {
        // A null originalValue would always compare unequal here; initValue with null makes the
        // field report changed.
        return !getText().equals(originalValue);
    }
    private static String DEFAULT_VALUE = "";

    // Store/hold the initially input string used for comparison to any updated text string value..
    private String originalValue = DEFAULT_VALUE;

    // Hold document's changed-status. Change the stored value ONLY when it changes. Else ChangeListener will call too often.
    private boolean hasChanged = false;
    private HasChangedStateChangeListener hasChangedStateChangeListener;

    private Border standardBorder;

    /**
     * Set the "has current document changed" status and hold the value in
     * {@code this.hasChanged}. Updates the border to illustrate "changed".
     * <p>
     * The registered listener is notified only when the status actually
     * changes.
     *
     * @param hasChanged True if the text document is changed. False if it is
     * not.
     */
    private void setHasChanged(boolean hasChanged) {

        // Only upgrade hasChanged status when it changes.
        if (this.hasChanged != hasChanged) {
            this.hasChanged = hasChanged;

            // The listener is notified before the border update, so it may read hasChanged() and
            // see the new value.
            if (hasChangedStateChangeListener != null) {
                hasChangedStateChangeListener.hasChangedStateChange(this, this.hasChanged);
            }

            // While the field shows a red error border, the changed/unchanged border is left
            // alone.
            if (!inErrorState()) {
                if (hasChanged()) {
                    setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
                } else {
                    // Restore the border supplied by the L&F when the field
                    // was created.
                    setBorder(standardBorder);
                }
            }

            revalidate();
            repaint();
        }
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    /**
     * Use this method to set the initial text value. It also establishes
     * {@code originalValue}, against which later changes are compared, and
     * resets the changed state.
     *
     * @param localizedStr The initial text value.
     */
    public void initValue(String localizedStr) {

        // setText fires document events before originalValue is updated, so the listener may
        // briefly see a change against the old value; setHasChanged(false) below then reverts it.
        this.setText(localizedStr);
        originalValue = localizedStr;

        resetInErrorState();
        setHasChanged(false);
    }

    @Override
    public void setText(String t) {
        // Replacing text clears any error border, since the new content has not yet been judged
        // invalid.
        super.setText(t);
        resetInErrorState();
    }

    /*
     End document state member attributes used to identify true data changes relative to initially loaded data.*/

    /*
     Begin document state member attributes used to identify document state when data does not parse and requires input correction.
     */

    // Local boolean used to track "inErrorState"--Document text contents do not parse to number.
    private boolean inErrorState = false;

    /**
     * Test whether the current document text string does NOT produce an
     * acceptable input value.
     *
     * @return Returns true if in Red-Border state (invalid data contents). False
     * otherwise.
     */
    public boolean inErrorState() {
        return inErrorState;
    }

    /**
     * Nothing in this class sets the error state; callers do this after their own parsing fails.
     */
    public void setInErrorState() {
        inErrorState = true;
        setBorder(BorderFactory.createLineBorder(Color.RED, 2));

        revalidate();
        repaint();
    }

    public void resetInErrorState() {
        inErrorState = false;

        // Restore the border supplied by the L&F when the field was created.
        setBorder(standardBorder);
        revalidate();
        repaint();
    }

    /*
     * End document state member attributes used to identify document state when data does not parse and requires input correction. 
     */
    /*
     * Set focus gain method for numeric-oriented input field to auto-select its contents ONLY.
     */
    @Override
    protected void processFocusEvent(FocusEvent event) {
        super.processFocusEvent(event);
        
        // Selecting all on focus lets a typed digit replace the whole port rather than being
        // appended to it.
        if(event.getID() == FocusEvent.FOCUS_GAINED) {
            this.selectAll();
        }
    }
}
