package com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.StandardEditorUtils;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * The editor of a control whose definition cannot be found: it only shows why, since the
 * properties cannot be edited without the definition.
 */
public class UnknownEditor implements ControlEditor
{
    private final String errorMessage;

    public UnknownEditor(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    /**
     * The control, editor utilities and language are not used: without the definition there is
     * nothing to bind them to.
     */
    @Override
    public void createUI(@NotNull JPanel callingParent,
                         @NotNull ControlInstanceInternal undoableControl,
                         @NotNull StandardEditorUtils editorUtils,
                         @NotNull LanguageInfo languageInfo)
    {
        // Read-only, wrapped at word boundaries and transparent, so a long message reads as a red
        // label that fits the panel width.
        JTextArea message = new JTextArea(errorMessage);
        message.setEditable(false);
        message.setLineWrap(true);
        message.setWrapStyleWord(true);
        message.setForeground(Color.RED);
        message.setOpaque(false);
        callingParent.add(message);
    }

    /**
     * Nothing is bound to a property, so there is nothing to refresh.
     */
    @Override
    public void updatePropertyValues()
    {
        // nothing is shown but the message
    }

    @Override
    public void editorClosing()
    {
        // nothing can have been edited
    }
}
