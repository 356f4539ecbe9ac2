/*
 * Adds a vertically stacked panel to the parent panel and builds a nested list of element
 * descriptions inside it. The title is looked up through the add-on text lookup, and the panel is
 * framed by spacing and a titled border. The nested elements are built by their own
 * description-based helper, which is given this panel as their parent.
 */
package com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements;

import com.callazo.green.builder.foundation.entities.controls.graphic.extended.ControlInstanceInternal;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.UIElementDescriptionBasedControlEditorHelper;
import com.callazo.green.builder.userinterface.graphical.editors.control.graphic.extended.uielements.description.PropertyEditorUIElementDescription;

import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.jetbrains.annotations.NotNull;

public class TitledBorderUIElement extends VisualOnlyUIElement {
    @NotNull
    private final String titleOrResourceKey;
    @NotNull
    private final List<PropertyEditorUIElementDescription> subDescriptions;

    public TitledBorderUIElement(@NotNull String titleOrResourceKey,
                                 @NotNull List<PropertyEditorUIElementDescription> subDescriptions)
    {
        this.titleOrResourceKey = titleOrResourceKey;
        this.subDescriptions = subDescriptions;
    }

    @Override
    public void buildUI(ControlInstanceInternal controlInstance, BuildUIHelper buildUIHelper, BuildUIState buildUIState)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        // The panel is added to the parent before its children are built, so it keeps its position
        // among its siblings.
        buildUIState.getParentPanel().add(panel);
        String title = buildUIHelper.lookupTextFromAddOn(titleOrResourceKey);
        // The titled frame is on the outside, with 10 pixels of left and right padding inside it
        // that keeps the children away from the frame lines.
        Border innerBorder = BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
                                                                BorderFactory.createEmptyBorder(0, 10, 0, 10));
        // A 10-pixel empty gap above the frame separates this group from the element before it.
        Border border = BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0), innerBorder);
        panel.setBorder(border);
        UIElementDescriptionBasedControlEditorHelper helper = buildUIHelper.createUIElementDescriptionBasedControlEditorHelper(subDescriptions);
        helper.initialize(panel, controlInstance);
    }
}
