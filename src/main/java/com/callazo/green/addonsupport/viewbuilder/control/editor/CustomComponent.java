package com.callazo.green.addonsupport.viewbuilder.control.editor;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor component supplied by an add-on; the editor drives loading, saving, enabling, showing and
 * validation through these calls.
 */
public interface CustomComponent
{
    // NOTE: if the main component size is dynamic (reports a different size after sub-components have been added)
    // we may need to add a callback mechanism to inform the editor
    @NotNull
    JComponent getMainUIComponent();

    /**
     * Some components have some sort of 'header' component that is of an arbitrary size and does not scroll with the
     * main component. This is useful for instance when some buttons are to be displayed on the tab header while the
     * underlying tab scrolls vertically within the Editor.
     *
     * @return the header component, or null if there is none
     */
    @Nullable
    JComponent getHeaderComponent();

    /**
     * Loads the component's fields from the current control instance values.
     */
    void updateValuesFromControlInstance();

    /**
     * Writes the component's field values back into the control instance.
     */
    void saveValuesToControlInstance();

    void enable(boolean enabled);

    void show(boolean visible);

    /**
     * Checks the entered values.
     */
    void validate();

    // use to semi-automatically enable and show the state of the components
    @Nullable
    String[] getPropertyIds();
    // TODO: One possible issue with this is if the properties are different depending on the situation (non-changing
    // invidiual component might needs special enable/show handling
}
