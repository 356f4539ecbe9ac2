/*
 * Builds a titled layering box holding one centred row of four buttons, wired to the
 * move-to-front, move-forward, move-backward and move-to-back actions taken from the
 * ActionsDirector. The panel is created in the constructor and handed out through getDisplay, and
 * each button's text comes from the LanguageInfo.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.MoveBackwardAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveForwardAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToBackAction;
import com.callazo.green.builder.userinterface.graphical.actions.MoveToFrontAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

public class Layering {
    private ActionsDirector actions;
    private JPanel layeringPanel;

    public Layering(ActionsDirector actions, LanguageInfo lookup) {
        layeringPanel = new JPanel();
        this.actions = actions;
        // Runs after actions is set, because the buttons look up their actions from it.
        init(lookup);
    }

    public Component getDisplay() {
        return layeringPanel;
    }

    private void init(LanguageInfo lookup) {
        layeringPanel.setLayout(new BoxLayout(layeringPanel, BoxLayout.Y_AXIS));
        layeringPanel.setBorder(BorderFactory.createTitledBorder(lookup.getText("layering")));
        // 5-pixel vertical gaps above and below the button row.
        layeringPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        layeringPanel.add(getGroupingTool(lookup));
        layeringPanel.add(Box.createRigidArea(new Dimension(0, 5)));
    }

    private Component getGroupingTool(LanguageInfo lookup) {
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));

        JButton moveForwardButton = new InternationalizedBuilderButton(actions.getAction(MoveForwardAction.class), lookup, 2);
        // Passing 0 clears any mnemonic key the button would otherwise take from its action.
        moveForwardButton.setMnemonic(0);
        JButton moveBackwardButton = new InternationalizedBuilderButton(actions.getAction(MoveBackwardAction.class), lookup, 2);
        moveBackwardButton.setMnemonic(0);
        JButton moveToFrontButton = new InternationalizedBuilderButton(actions.getAction(MoveToFrontAction.class), lookup, 2);
        moveToFrontButton.setMnemonic(0);
        JButton moveToBackButton = new InternationalizedBuilderButton(actions.getAction(MoveToBackAction.class), lookup, 2);
        moveToBackButton.setMnemonic(0);
        // Glue at both ends centres the row; the buttons run front, forward, backward, back.
        mainPanel.add(Box.createHorizontalGlue());
        mainPanel.add(moveToFrontButton);
        mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        // Two 5-pixel struts in a row leave a 10-pixel gap between move-to-front and move-forward,
        // while the other gaps are 5 pixels.
        mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        mainPanel.add(moveForwardButton);
        mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        mainPanel.add(moveBackwardButton);
        mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        mainPanel.add(moveToBackButton);
        mainPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        mainPanel.add(Box.createHorizontalGlue());
        return mainPanel;
    }

    public void setEnabled(boolean on) {
        // Sets the flag on the outer panel only; Swing does not pass it on to the buttons inside.
        layeringPanel.setEnabled(on);
    }
}
