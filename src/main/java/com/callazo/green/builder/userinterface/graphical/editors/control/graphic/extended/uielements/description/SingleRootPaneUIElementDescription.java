/*
 * Builds the top-level panel of an editor that has no tabs. The element it returns only lays out
 * Swing: it adds a vertical panel with a margin to the parent panel from the build state. It then
 * hands that panel and the instance to a helper made for the sub-descriptions. The list is stored
 * as given, so later changes to it show in later builds and in equality.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.UIElementDescriptionBasedControlEditorHelper;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.BuildUIHelper;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.BuildUIState;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.PropertyEditorUIElement;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.VisualOnlyUIElement;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Describes the one root panel that holds all elements of an editor that has no tabs.
 */
public class SingleRootPaneUIElementDescription implements PropertyEditorUIElementDescription
{
    /**
     * The same list the caller passed in; it is read on each build, not when the element is
     * created.
     */
    @NotNull private final List<PropertyEditorUIElementDescription> subDescriptions;

    public SingleRootPaneUIElementDescription(@NotNull List<PropertyEditorUIElementDescription> subDescriptions)
    {
        this.subDescriptions = subDescriptions;
    }

    @NotNull
    public List<PropertyEditorUIElementDescription> getSubDescriptions()
    {
        return subDescriptions;
    }

    @Override
    @NotNull
    public PropertyEditorUIElement createUIElement(ControlInstanceInternal controlInstance,
                                                   @NotNull LanguageInfo languageInfo)
    {
        // The control instance and language given here are ignored; buildUI works on the instance
        // passed to it instead.
        return new VisualOnlyUIElement()
        {
            @Override
            public void buildUI(ControlInstanceInternal instance, BuildUIHelper buildUIHelper, BuildUIState buildUIState)
            {
                // Same margin as a tab, so an editor looks alike with or without tabs.
                JPanel panel = new JPanel();
                // Stacks the sub-elements from top to bottom.
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                // Ten pixels of empty space on every side.
                panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                // Added to the panel taken from the build state, which must be set before buildUI
                // runs.
                buildUIState.getParentPanel().add(panel);
                // A new helper on each build, made for the sub-descriptions; it receives the new
                // panel, so the sub-elements sit inside the margin.
                UIElementDescriptionBasedControlEditorHelper helper = buildUIHelper.createUIElementDescriptionBasedControlEditorHelper(subDescriptions);
                helper.initialize(panel, instance);
            }
        };
    }

    @Override
    public boolean equals(Object that)
    {
        // Equal when the sub-description lists hold equal descriptions in the same order.
        return EqualsBuilder.reflectionEquals(this, that);
    }

    @Override
    public int hashCode()
    {
        // Follows the list's hash code, so it changes if the list is changed.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public String toString()
    {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SIMPLE_STYLE);
    }
}
