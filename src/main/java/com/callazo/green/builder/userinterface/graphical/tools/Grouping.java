/*
 * Builds a titled panel holding group and ungroup buttons, each driven by the action that
 * ActionsDirector supplies for that action class.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.GroupEntitiesAction;
import com.callazo.green.builder.userinterface.graphical.actions.UngroupEntitiesAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Grouping {
    private ActionsDirector actions;
    private JPanel display = new JPanel();

    public Grouping(ActionsDirector actions, LanguageInfo languageInfo) {
        this.actions = actions;
        // Must run after actions is assigned, because the buttons look up their actions during
        // init.
        init(languageInfo);
    }

    public Component getDisplay() {
        return display;
    }

    private void init(LanguageInfo languageInfo) {
        display.setLayout(new BoxLayout(display, BoxLayout.Y_AXIS));
        display.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("grouping")));
        
        // Five-pixel spacers above and below the button row.
        display.add(Box.createRigidArea(new Dimension(0,5)));
        display.add(getGroupingTool(languageInfo));
        display.add(Box.createRigidArea(new Dimension(0,5)));
    }

    /** Creates the panel with the group and ungroup buttons. */
    private Component getGroupingTool(LanguageInfo languageInfo) {
        JPanel horizontalAlignmentPanel = new JPanel();
        horizontalAlignmentPanel.setLayout(new BoxLayout(horizontalAlignmentPanel, BoxLayout.X_AXIS));

        JButton groupButton = new InternationalizedBuilderButton(actions.getAction(GroupEntitiesAction.class ), languageInfo, SwingConstants.LEFT);
        // Mnemonic 0 removes any keyboard mnemonic the button takes from its action.
        groupButton.setMnemonic(0);
        JButton ungroupButton = new InternationalizedBuilderButton(actions.getAction(UngroupEntitiesAction.class ), languageInfo, SwingConstants.LEFT);
        ungroupButton.setMnemonic(0);

        // Glue on both ends centers the two buttons, which are kept five pixels apart.
        horizontalAlignmentPanel.add(Box.createHorizontalGlue());
        horizontalAlignmentPanel.add(groupButton);
        horizontalAlignmentPanel.add(Box.createRigidArea(new Dimension(5,0)));
        horizontalAlignmentPanel.add(ungroupButton);
        horizontalAlignmentPanel.add(Box.createHorizontalGlue());

        return horizontalAlignmentPanel;
    }
}
