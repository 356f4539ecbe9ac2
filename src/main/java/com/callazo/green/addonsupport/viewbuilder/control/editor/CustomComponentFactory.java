package com.callazo.green.addonsupport.viewbuilder.control.editor;

import com.callazo.green.addonsupport.viewbuilder.control.ControlInstance;

import org.jetbrains.annotations.NotNull;

/**
 * Factory that creates a {@link CustomComponent} that is used to add elements to the Editor not
 * provided by the standard ControlEditorBuilder
 */
public interface CustomComponentFactory
{
    /**
     * Component is intended to be used for customized values entry if none of the standard values provided by
     * the {@link ControlEditorBuilder} provide the needed behavior.
     * @param controlInstance
     * @param customEditorUtils
     * @return
     */
    @NotNull
    CustomComponent createComponent(@NotNull ControlInstance controlInstance, @NotNull CustomEditorUtils customEditorUtils);
}
