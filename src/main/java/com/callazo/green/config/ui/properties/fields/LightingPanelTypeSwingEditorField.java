/*
 * An enumeration field that adds a red "Verify your Lighting Control Panel Model." warning below
 * the base component. The warning starts hidden and is shown or hidden by setForcedToView.
 */
package com.callazo.green.config.ui.properties.fields;

import com.callazo.green.toolscommon.properties.swing.fields.EnumerationSwingEditorField;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LightingPanelTypeSwingEditorField extends EnumerationSwingEditorField
{
    private JLabel forcedToViewMessage;

    public LightingPanelTypeSwingEditorField(String header, boolean isEditable)
    {
        super(header, isEditable);
        addForcedToViewMessage();
    }

    /**
     * Only the label is toggled, so its panel and the spacer above it stay in the layout either
     * way.
     */
    public void setForcedToView(boolean forcedToView) {
        forcedToViewMessage.setVisible(forcedToView);
    }

    /**
     * This adds to getComponent(), so it relies on the super constructor having already built that
     * component.
     */
    private void addForcedToViewMessage() {
        JPanel forcedToViewMessagePanel = new JPanel();
        forcedToViewMessagePanel.setLayout(new BoxLayout(forcedToViewMessagePanel, BoxLayout.X_AXIS));

        forcedToViewMessage = new JLabel("Verify your Lighting Control Panel Model.");
        forcedToViewMessage.setVisible(false);
        forcedToViewMessage.setForeground(Color.RED);

        forcedToViewMessage.add(Box.createHorizontalGlue());
        forcedToViewMessagePanel.add(forcedToViewMessage);
        forcedToViewMessage.add(Box.createHorizontalGlue());
        // The 10-pixel rigid area is always present, so the gap remains even while the message is
        // hidden.
        getComponent().add(Box.createRigidArea(new Dimension(0, 10)));
        getComponent().add(forcedToViewMessagePanel);
    }
}
