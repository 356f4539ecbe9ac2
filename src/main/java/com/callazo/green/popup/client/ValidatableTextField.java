/*
 * Text field that shows its validity: invalid means a red one-pixel border and an error tooltip,
 * and valid restores the original border and tooltip. Each key release runs validateField, which
 * can only switch the field back to valid when it holds text, so callers mark it invalid through
 * setStateValid.
 */
package com.callazo.green.popup.client;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;

public class ValidatableTextField extends JTextField implements KeyListener {
    /**
     * Captured when the field is initialized, so this is the look-and-feel border the field had at
     * construction; it is restored whenever the field becomes valid.
     */
    Border originalBorder = getBorder();
    boolean stateValid = true;
    String toolTipTxt = "";
    String errorMsg = "";

    public ValidatableTextField(String text) {
        super(text);
        addKeyListener(this);
    }

    void setToolTipTxt(String toolTipTxt) {
        this.toolTipTxt = toolTipTxt;
    }

    void setStateValid(boolean stateValid) {
        this.stateValid = stateValid;
        if (stateValid) {
            setBorder(originalBorder);
            setToolTipText(toolTipTxt);
            errorMsg = "";
        } else {
            setBorder(BorderFactory.createLineBorder(Color.RED, 1));
        }
        repaint();
    }

    /**
     * When invalid, the one-argument overload sets the red border and this then replaces the
     * tooltip with errorMsg and stores it. When valid, errorMsg is ignored and the stored message
     * is cleared.
     */
    void setStateValid(boolean stateValid, String errorMsg) {
        setStateValid(stateValid);
        if (!stateValid) {
            setToolTipText(errorMsg);
            this.errorMsg = errorMsg;
        }
    }

    boolean isStateValid() {
        return stateValid;
    }

    String getErrorMsg() {
        return this.errorMsg;
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }

    @Override
    public void keyReleased(KeyEvent e) {
        validateField();
    }

    /**
     * Validate that field is not empty.
     */
    void validateField() {
        // An empty document leaves the current state unchanged, so an error set by a caller stays
        // visible until the user types something.
        if (getDocument().getLength() > 0)
            setStateValid(true);
    }

}
