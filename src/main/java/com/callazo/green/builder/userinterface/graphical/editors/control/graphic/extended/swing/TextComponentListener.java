/*
 * Saves a text component's edits through a callback when Enter is pressed while it has focus or
 * when it loses focus, and selects all its text when focus arrives so typing replaces the old
 * value. The constructor does all the registration, so constructing an instance is enough to wire
 * it up.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.swing;

import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomEditorUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;

public class TextComponentListener implements ActionListener, FocusListener {
    private JTextComponent textComponent;
    private CustomEditorUtils.SaveCallback saveCallback;

    public TextComponentListener(@NotNull CustomEditorUtils.SaveCallback saveCallback, @NotNull JTextComponent textComponent) {
        this.saveCallback = saveCallback;
        this.textComponent = textComponent;
        // Registered only for the focused state, so Enter saves only while this component has
        // focus.
        textComponent.registerKeyboardAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
        textComponent.addFocusListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        saveCallback.saveValues();
    }

    @Override
    public void focusLost(FocusEvent e) {
        saveCallback.saveValues();
    }

    @Override
    public void focusGained(FocusEvent e) {
        textComponent.selectAll();
    }
}
