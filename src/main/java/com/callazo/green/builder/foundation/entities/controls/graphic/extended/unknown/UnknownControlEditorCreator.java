/*
 * Supplies the editor for a control that could not be resolved. The create method returns an
 * UnknownEditor that carries the stored error message. Every field-adding method does nothing, and
 * every method that would return a nested builder returns null, so callers cannot chain calls on
 * those results.
 */
package com.callazo.green.builder.foundation.entities.controls.graphic.extended.unknown;

import com.callazo.green.addonsupport.viewbuilder.control.editor.ChoiceBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.editor.ControlEditorBuilder;
import com.callazo.green.addonsupport.viewbuilder.control.editor.CustomComponentFactory;
import com.callazo.green.addonsupport.viewbuilder.control.editor.FileFieldListener;
import com.callazo.green.builder.foundation.entities.controls.graphic.extended.properties.StandardPropertyAssistant;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditor;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.ControlEditorCreator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UnknownControlEditorCreator implements ControlEditorCreator
{
    /**
     * Passed unchanged to each UnknownEditor, and nothing here checks it for null.
     */
    private String errorMessage;

    public UnknownControlEditorCreator(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public ControlEditor create(StandardPropertyAssistant standardPropertyAssistant)
    {
        // The property assistant is ignored, and each call builds a new editor.
        return new UnknownEditor(errorMessage);
    }

    /**
     * Returns null instead of a nested builder, so calling any method on the result throws
     * NullPointerException.
     */
    public ControlEditorBuilder createWithinTab(String tabName)
    {
        return null;
    }

    public ControlEditorBuilder createWithinTitledBorder(String title)
    {
        return null;
    }

    /**
     * Adds nothing, and the other void add methods below behave the same way.
     */
    public void addTextField(@NotNull String propertyID)
    {
    }

    public void addCheckBox(@NotNull String booleanPropertyID)
    {
    }

    /**
     * Returns null instead of a ChoiceBuilder, as addRadioGroup does.
     */
    public ChoiceBuilder addDropList(@NotNull String propertyID, boolean allowEmpty)
    {
        return null;
    }

    public ChoiceBuilder addRadioGroup(@NotNull String propertyID, boolean eachOnSeparateLine)
    {
        return null;
    }

    public void addMicroblockPathAndProperty(@NotNull String propertyID, @NotNull String microblockPropertyID)
    {
    }

    public void addFileField(@NotNull String propertyID, @Nullable FileFieldListener fileFieldListener, @NotNull String description, @NotNull String... extensions)
    {
    }

    public void addColorPicker(@NotNull String propertyID)
    {
    }

    public void addVerticalSpace(int height)
    {
    }

    public void addCustomComponent(@NotNull CustomComponentFactory customInterfaceControlFactory)
    {
    }

    public void addControlSizeFields()
    {
    }
}
