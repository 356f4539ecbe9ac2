/*
 * Declares helpers that a custom editor component can call. They wire a text component to a save
 * callback, create and size standard fields, and report the standard component height and the
 * user's locale. They also find another custom component by property ID, and text lookup by
 * resource key is inherited.
 */
package com.callazo.green.addonsupport.viewbuilder.control.editor;

import com.callazo.green.addonsupport.viewbuilder.control.ResourceLookup;

import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utilities that are accessible to provide customized editors.
 */
public interface CustomEditorUtils extends ResourceLookup
{
    void setupTextComponent(@NotNull JTextComponent component, @NotNull SaveCallback callback);

    // factory calls for adding standard components to your custom editor
    @NotNull
    JTextField newMicroblockExpressionField();

    void sizeLabel(@NotNull JLabel field);

    void sizeField(@NotNull JComponent field);

    int getStandardComponentHeight();

    @NotNull
    Locale getUserLocale();

    @Nullable
    CustomComponent findCustomComponent(@NotNull String propertyId);

    public static interface SaveCallback
    {
        void saveValues();
    }
}
