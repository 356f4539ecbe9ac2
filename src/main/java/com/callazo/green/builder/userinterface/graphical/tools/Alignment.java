/*
 * Builds a titled panel of alignment buttons for editor entities, made of two rows stacked
 * vertically: a horizontal group and a vertical group, each in its own titled sub-panel. Every
 * button wraps an action fetched by its class from the ActionsDirector, so clicking it runs that
 * shared action, and its text comes through LanguageInfo. The whole panel is built once in the
 * constructor. getDisplay hands it out, and setEnabled relies on both sub-panels already existing.
 */
package com.callazo.green.builder.userinterface.graphical.tools;

import com.callazo.green.builder.userinterface.graphical.actions.ActionsDirector;
import com.callazo.green.builder.userinterface.graphical.actions.AlignBottomAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignLeftAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignRightAction;
import com.callazo.green.builder.userinterface.graphical.actions.AlignTopAction;
import com.callazo.green.builder.userinterface.graphical.actions.CenterHorizontalAction;
import com.callazo.green.builder.userinterface.graphical.actions.CenterVerticalAction;
import com.callazo.green.builder.userinterface.graphical.actions.SpaceEvenlyBetweenHorizontalAction;
import com.callazo.green.builder.userinterface.graphical.actions.SpaceEvenlyBetweenVerticalAction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.border.Border;

/*
 * Alignment is supported by a small panel full
 * of buttons.  There are vertical and horizontal alignment tools.
 * The steps to alignment are always the same. one selects desired
 * entities on their editors, selects the appropriate alignment
 * button, and watches as the magic happens.
 */

public class Alignment {
    /**
     * Source of the align and spacing actions; buttons look them up by class rather than creating
     * their own.
     */
    private ActionsDirector actions;

    private JPanel alignmentPanel = new JPanel();
    /**
     * Assigned while init builds the tool rows, and later used by setEnabled.
     */
    private JPanel horizontalAlignmentPanel;
    private JPanel verticalAlignmentPanel;

    public Alignment(ActionsDirector actions,LanguageInfo languageInfo) {
        this.actions = actions;
        init(languageInfo);
    }

    public Component getDisplay() {
        return alignmentPanel;
    }

    private void init(LanguageInfo languageInfo) {
        // Y_AXIS stacks, from top to bottom, a 5-pixel gap, the horizontal row, the vertical row,
        // and another 5-pixel gap.
        alignmentPanel.setLayout(new BoxLayout(alignmentPanel, BoxLayout.Y_AXIS));
        // The title text comes from LanguageInfo under the key alignment; the sub-panels use the
        // keys horizontal and vertical.
        alignmentPanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("alignment")));
        alignmentPanel.add(Box.createRigidArea(new Dimension(0,5)));

        // Each tool is wrapped in an X_AXIS row with 5-pixel rigid areas on both sides, which pads
        // it inside the outer titled border.
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(getHorizontalAlignmentTool(languageInfo));
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        JPanel panel2 = new JPanel();
        panel2.setLayout(new BoxLayout(panel2,BoxLayout.X_AXIS));
        panel2.add(Box.createRigidArea(new Dimension(5,0)));
        panel2.add(getVerticalAlignmentTool(languageInfo));
        panel2.add(Box.createRigidArea(new Dimension(5,0)));

        alignmentPanel.add(panel);
        alignmentPanel.add(panel2);
        alignmentPanel.add(Box.createRigidArea(new Dimension(0,5)));
    }

    private Component getHorizontalAlignmentTool(LanguageInfo languageInfo) {
        horizontalAlignmentPanel = new JPanel();
        Border horizontalBorder = BorderFactory.createTitledBorder(languageInfo.getText("horizontal"));
        horizontalAlignmentPanel.setBorder(horizontalBorder);
        horizontalAlignmentPanel.setLayout(new BoxLayout(horizontalAlignmentPanel, BoxLayout.Y_AXIS));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // The four buttons appear in this order: align left, center horizontally, align right, and
        // space evenly between.
        JButton alignButton = new InternationalizedBuilderButton(actions.getAction(AlignLeftAction.class), languageInfo, 2);
        // VK_UNDEFINED clears any mnemonic the button may have taken from its action, so none of
        // these buttons gets a keyboard shortcut.
        alignButton.setMnemonic(KeyEvent.VK_UNDEFINED);
        JButton spaceButton = new InternationalizedBuilderButton(actions.getAction(CenterHorizontalAction.class),languageInfo, 2);
        spaceButton.setMnemonic(KeyEvent.VK_UNDEFINED);
        JButton centerButton = new InternationalizedBuilderButton(actions.getAction(AlignRightAction.class), languageInfo, 2);
        centerButton.setMnemonic(KeyEvent.VK_UNDEFINED);
        JButton centerDiagram = new InternationalizedBuilderButton(actions.getAction(SpaceEvenlyBetweenHorizontalAction.class),languageInfo, 2);
        centerDiagram.setMnemonic(KeyEvent.VK_UNDEFINED);

        // Glue on both ends centres the buttons when the row is wider than they need, and the
        // rigid areas keep a fixed 5-pixel gap between neighbours.
        panel.add(Box.createHorizontalGlue());
        panel.add(alignButton);
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(spaceButton);
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(centerButton);
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(centerDiagram);
        panel.add(Box.createHorizontalGlue());
        horizontalAlignmentPanel.add(panel);
        // Adds a 5-pixel gap under the buttons, inside the titled border.
        horizontalAlignmentPanel.add(Box.createRigidArea(new Dimension(0,5)));
        return horizontalAlignmentPanel;
    }

    private Component getVerticalAlignmentTool(LanguageInfo languageInfo) {
        verticalAlignmentPanel = new JPanel();
        Border verticalBorder = BorderFactory.createTitledBorder(languageInfo.getText("vertical"));
        verticalAlignmentPanel.setBorder(verticalBorder);
        verticalAlignmentPanel.setLayout(new BoxLayout(verticalAlignmentPanel, BoxLayout.Y_AXIS));

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // Same layout as the horizontal tool, with align top, center vertically, align bottom and
        // space evenly between, in that order.
        JButton alignButton = new InternationalizedBuilderButton(actions.getAction(AlignTopAction.class),languageInfo,2);
        alignButton.setMnemonic(KeyEvent.VK_UNDEFINED);

        JButton spaceButton = new InternationalizedBuilderButton(actions.getAction(CenterVerticalAction.class),languageInfo,2);
        spaceButton.setMnemonic(KeyEvent.VK_UNDEFINED);

        JButton centerButton = new InternationalizedBuilderButton(actions.getAction(AlignBottomAction.class),languageInfo,2);
        centerButton.setMnemonic(KeyEvent.VK_UNDEFINED);

        JButton centerDiagram = new InternationalizedBuilderButton(actions.getAction(SpaceEvenlyBetweenVerticalAction.class),languageInfo,2);
        centerDiagram.setMnemonic(KeyEvent.VK_UNDEFINED);

        panel.add(Box.createHorizontalGlue());
        panel.add(alignButton);
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(spaceButton);
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(centerButton);
        panel.add(Box.createRigidArea(new Dimension(5,0)));
        panel.add(centerDiagram);
        panel.add(Box.createHorizontalGlue());
        verticalAlignmentPanel.add(panel);
        verticalAlignmentPanel.add(Box.createRigidArea(new Dimension(0,5)));
        return verticalAlignmentPanel;
    }

    /**
     * Applies the flag to the outer panel and to both titled sub-panels in turn.
     */
    public void setEnabled(boolean enable) {
        alignmentPanel.setEnabled(enable);
        horizontalAlignmentPanel.setEnabled(enable);
        verticalAlignmentPanel.setEnabled(enable);
    }
}
