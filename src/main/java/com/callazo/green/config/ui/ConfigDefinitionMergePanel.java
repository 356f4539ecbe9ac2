/*
 * Panel of four check boxes that lets the user choose which point attributes to merge; all four
 * start selected. getRules packs their current states into an AttributeMergeRule.
 */
package com.callazo.green.config.ui;

import com.callazo.green.core.data.AttributeMergeRule;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class ConfigDefinitionMergePanel extends JPanel {
    
    private JCheckBox pointNameButton = new JCheckBox("Point Name");
    private JCheckBox pointNumberButton = new JCheckBox("Point Number");
    private JCheckBox pointExpanderButton = new JCheckBox("Point Expander");
    private JCheckBox pointTypeButton = new JCheckBox("Point Type");


    public ConfigDefinitionMergePanel() {
        setupUI();
    }

    protected void setupUI() {
        // The panel keeps JPanel's default FlowLayout, so the boxes sit in a row under the titled
        // border.
        setBorder(BorderFactory.createTitledBorder("SiteBuilder Overrides"));
        this.add(pointNameButton);
        this.add(pointNumberButton);
        this.add(pointExpanderButton);
        this.add(pointTypeButton);

        pointNameButton.setSelected(true);
        pointNumberButton.setSelected(true);
        pointExpanderButton.setSelected(true);
        pointTypeButton.setSelected(true);
    }
    
    public boolean isPointNameMerged() {
        return pointNameButton.isSelected();
    }

    public boolean isPointNumberMerged() {
        return pointNumberButton.isSelected();
    }

    public boolean isPointExpanderMerged() {
        return pointExpanderButton.isSelected();
    }

    public boolean isPointTypeMerged() {
        return pointTypeButton.isSelected();
    }

    public AttributeMergeRule getRules() {
        // Arguments follow the order name, number, expander, type. The states are read when
        // getRules is called, so each call reflects the current check marks.
        return new AttributeMergeRule(isPointNameMerged(), isPointNumberMerged(), isPointExpanderMerged(), isPointTypeMerged());
    }
}
