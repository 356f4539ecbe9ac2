/*
 * Asks the user in a modal dialog which channel to upgrade a file for and returns one of three
 * Integer codes. showDialog builds a fresh panel around controls that were created once, then
 * blocks in setVisible until OK or Cancel disposes the dialog. The button listeners record the
 * choice in okSelected, and showDialog reads it afterwards. Help text is drawn from localized
 * strings.
 */
package com.callazo.green.builder.userinterface.graphical.utilities;

import com.callazo.green.builder.foundation.BuilderUI;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ViewUpgradeChannelChooser {
  /**
   * showDialog returns these exact objects, not new boxes, so callers comparing with == or equals
   * both match.
   */
  public final static Integer CANCEL_SELECTED = -1;
  public final static Integer ALC_CHANNEL_SELECTED = 0;
  public final static Integer CARRIER_CHANNEL_SELECTED = 1;
  /**
   * !IS_OK unboxes to false and reboxes, so the Cancel listener stores Boolean.FALSE.
   */
  private final static Boolean IS_OK = Boolean.TRUE;
  private JDialog dialog;
  private JButton okButton;
  private JButton cancelButton;
  private JRadioButton alcChannel;
  private JRadioButton carrierChannel;
  private ButtonGroup selectionGroup;
  private Boolean okSelected = Boolean.FALSE;
  private final BuilderUI builderUI;
  private final LanguageInfo languageInfo;

  public ViewUpgradeChannelChooser(BuilderUI builderUI, LanguageInfo languageInfo) {
    this.builderUI = builderUI;
    this.languageInfo = languageInfo;
    // Controls are made once and reused, so the last radio choice is still selected when the
    // dialog is shown again.
    initializeControls(languageInfo);
  }

  private void initializeControls(LanguageInfo languageInfo) {
    okButton = new JButton(languageInfo.getText("general.ok"));
    cancelButton = new JButton(languageInfo.getText("general.cancel"));
    alcChannel = new JRadioButton(languageInfo.getText("ivu-ccn.upgrade.automated-logic-option"));
    carrierChannel = new JRadioButton(languageInfo.getText("ivu-ccn.upgrade.carrier-option"));
    selectionGroup = new ButtonGroup();
    selectionGroup.add(alcChannel);
    selectionGroup.add(carrierChannel);
    // The first option is the default when the user just presses OK.
    alcChannel.setSelected(Boolean.TRUE);
    okButton.addActionListener(new SubmitDialogListener(IS_OK));
    cancelButton.addActionListener(new SubmitDialogListener(!IS_OK));
  }


  public Integer showDialog() {
    // The cast requires the UI's parent to be a JFrame. The dialog is modal and gets a new content
    // panel on each call.
    dialog = new JDialog((JFrame) this.builderUI.getParent(), languageInfo.getText("file.cannot-open.title"), true);
    dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
    dialog.setSize(new Dimension(400, 400));
    dialog.getContentPane().add(createPanel());
    okSelected = Boolean.FALSE;
    dialog.setVisible(true);
    // okSelected is reset on each call, so a dialog closed from the window frame returns
    // CANCEL_SELECTED.
    if (okSelected) {
      return alcChannel.isSelected() ? ALC_CHANNEL_SELECTED : CARRIER_CHANNEL_SELECTED;
    }
    return CANCEL_SELECTED;
  }

  /**
   * Rows are stacked top to bottom: header, two option rows, help texts, then the buttons,
   * separated by 10-pixel gaps.
   */
  private JPanel createPanel() {

    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));


    panel.add(createMessageSubPanel(languageInfo.getText("ivu-ccn.upgrade.option-select-header")));
    panel.add(Box.createRigidArea(new Dimension(0, 10)));

    panel.add(createRadioButtonRow(alcChannel));
    panel.add(Box.createRigidArea(new Dimension(0, 10)));
    panel.add(createRadioButtonRow(carrierChannel));

    panel.add(Box.createRigidArea(new Dimension(0, 10)));
    panel.add(createHelpPanel());

    panel.add(Box.createRigidArea(new Dimension(0, 10)));
    panel.add(createButtonPanel());
    panel.add(Box.createRigidArea(new Dimension(0, 10)));

    return panel;
  }


  private JPanel createButtonPanel() {
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

    buttonPanel.add(Box.createHorizontalGlue());
    buttonPanel.add(okButton);
    buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    buttonPanel.add(cancelButton);
    buttonPanel.add(Box.createHorizontalGlue());


    return buttonPanel;
  }

  private JPanel createHelpPanel() {
    JPanel helpPanel = new JPanel();
    helpPanel.setLayout(new BoxLayout(helpPanel, BoxLayout.Y_AXIS));

    helpPanel.add(createMultilineMessageSubPanel(languageInfo.getText("ivu-ccn.upgrade.warning")));
    helpPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    helpPanel.add(createMessageSubPanel(languageInfo.getText("ivu-ccn.upgrade.notes")));
    helpPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    helpPanel.add(createMultilineMessageSubPanel(languageInfo.getText("ivu-ccn.upgrade.floor-plan")));
    helpPanel.add(Box.createRigidArea(new Dimension(0, 10)));
    helpPanel.add(createMultilineMessageSubPanel(languageInfo.getText("ivu-ccn.upgrade.equipment")));

    return helpPanel;
  }

  /**
   * Used for single-line texts in a plain JLabel, indented 10 pixels and pushed left by trailing
   * glue.
   */
  private JPanel createMessageSubPanel(String text) {
    JPanel subPanel = new JPanel();
    subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));

    subPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    subPanel.add(new JLabel(text));
    subPanel.add(Box.createHorizontalGlue());

    return subPanel;
  }

  private JPanel createMultilineMessageSubPanel(String text) {

    JPanel subPanel = new JPanel();
    MultilineLabel equipmentLabel;

    subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
    subPanel.add(Box.createRigidArea(new Dimension(10, 0)));

    equipmentLabel = new MultilineLabel(text);
    // Top alignment keeps a wrapped label aligned to the top of its row instead of centered.
    equipmentLabel.setAlignmentY(Component.TOP_ALIGNMENT);
    subPanel.add(equipmentLabel);
    subPanel.add(Box.createHorizontalGlue());

    return subPanel;
  }

  /**
   * Gives each radio button the same 10-pixel indent as the message rows.
   */
  private JPanel createRadioButtonRow(JRadioButton radioButton) {

    JPanel alcPanel = new JPanel();
    alcPanel.setLayout(new BoxLayout(alcPanel, BoxLayout.X_AXIS));
    alcPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    alcPanel.add(radioButton);
    alcPanel.add(Box.createHorizontalGlue());

    return alcPanel;
  }

  /**
   * Both buttons use this listener with a fixed flag value, and disposing the dialog ends the
   * modal wait in showDialog.
   */
  private class SubmitDialogListener implements ActionListener {
    private Boolean value;

    public SubmitDialogListener(Boolean value) {
      this.value = value;
    }

    public void actionPerformed(ActionEvent event) {
      okSelected = this.value;
      dialog.dispose();
    }
  }
}
