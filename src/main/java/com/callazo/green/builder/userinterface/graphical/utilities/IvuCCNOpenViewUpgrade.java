/*
 * Asks the user whether to upgrade a file that cannot be opened and, if they agree, runs an
 * Upgrade3_1GraphicsProcessor on that file in the background, optionally with a replacement zone
 * fill color. A caller invokes upgrade with a completion callback and the file; the caller then
 * blocks inside a modal dialog until OK disposes it, and the shared okToUpgrade flag and Yes radio
 * button decide whether the background run starts. The object passes itself to the processor as
 * its UIInteraction, so starting and complete turn the wait cursor on and off, and complete hands
 * control back to the caller's UpgradeCompleteInteraction. The radio buttons, checkbox, color
 * picker and OK button are built once and reused by every dialog.
 */
package com.callazo.green.builder.userinterface.graphical.utilities;

import com.callazo.green.builder.foundation.Foundation;
import com.callazo.green.builder.foundation.utilities.Upgrade3_1GraphicsProcessor;
import com.callazo.green.builder.userinterface.graphical.ColorPickerPanel;
import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.WaitCursorAssistant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class IvuCCNOpenViewUpgrade implements BatchFileProcessor.UIInteraction {

  //Option to choose to upgrade or not
  //Checkbox for Replacement Fill color, if yes for upgrade
  //Color Picker for Replacement Fill Color for Upgrade

  private JFrame frame;
  private final Foundation foundation;
  private LanguageInfo languageInfo;
  private Upgrade3_1GraphicsProcessor upgrade31GraphicsProcessor;

  private JCheckBox replacementColorCheckBox;
  private JPanel buildUpgradePanel;
  private JRadioButton upgradeYesRadioButton;
  private JRadioButton upgradeNoRadioButton;
  private ButtonGroup upgradeOptionButtonGroup;
  private File upgradingFile = null;
  private UpgradeCompleteInteraction upgradeCompleteInteraction = null;
  private WaitCursorAssistant waitCursor;
  private JButton okButton;
  private JDialog upgradeDialog;
  /**
   * Only the OK button sets this to true, and upgrade resets it first, so a dialog closed from its
   * title bar leaves it false and no upgrade runs.
   */
  private Boolean okToUpgrade = false;

  public IvuCCNOpenViewUpgrade(JFrame frame, Foundation foundation, LanguageInfo languageInfo) {
    this.foundation = foundation;
    this.languageInfo = languageInfo;
    // The cast requires the given frame's parent, if any, to be a JFrame. Dialogs and error boxes
    // are owned by that parent, or by the frame itself when it has none, while the wait cursor
    // still uses the given frame's glass pane.
    JFrame parent = (JFrame) frame.getParent();
    this.frame = parent == null ? frame : parent;
    this.waitCursor = new WaitCursorAssistant(frame.getGlassPane(), this.frame);
    init();
  }

  private void init() {
    // Created once with this object as its UI callback and reused by every upgrade call.
    upgrade31GraphicsProcessor = new Upgrade3_1GraphicsProcessor(this, foundation);

    upgradeYesRadioButton = new JRadioButton(languageInfo.getText("general.yes"));
    upgradeNoRadioButton = new JRadioButton(languageInfo.getText("general.no"));
    upgradeOptionButtonGroup = new ButtonGroup();
    upgradeOptionButtonGroup.add(upgradeYesRadioButton);
    upgradeOptionButtonGroup.add(upgradeNoRadioButton);
    // Yes is preselected, so pressing OK without touching the options upgrades the file.
    upgradeYesRadioButton.setSelected(true);
    upgradeYesRadioButton.addActionListener(upgradeOptionButtonListener);
    upgradeNoRadioButton.addActionListener(upgradeOptionButtonListener);

    replacementColorPickerPanel = new ColorPickerPanel(ColorPickerPanel.Type.Standard, languageInfo);
    replacementColorPickerPanel.setCurrentColor(Color.LIGHT_GRAY);
    replacementColorCheckBox = new JCheckBox(languageInfo.getText("ivu-ccn.upgrade.replacement-zone-fill-color-title"));
    replacementColorCheckBox.addActionListener(replacementFillColorCheckBoxListener);
    // setSelected fires no action event, so the picker's enabled state is only synced later in
    // initUpgradePanel.
    replacementColorCheckBox.setSelected(true);

    okButton = new JButton(languageInfo.getText("general.ok"));
    okButton.addActionListener(okButtonListener);
  }

  public boolean isFileEligibleForUpgrade(File file) {
    return upgrade31GraphicsProcessor.isFileEligibleForUpgrade(file);
  }

  /**
   * The caller's callback is reached only through complete, which follows a processor run, so
   * choosing No or closing the dialog starts nothing and never calls it.
   */
  public void upgrade(UpgradeCompleteInteraction upgradeCompleteInteraction, File file) {
    this.upgradingFile = file;
    this.upgradeCompleteInteraction = upgradeCompleteInteraction;
    okToUpgrade = false;
    //title
    String title = languageInfo.getText("file.cannot-open.title");

    this.initUpgradePanel();

    // A new modal dialog is built on every call; setVisible below blocks this thread until a
    // listener disposes it.
    this.upgradeDialog = new JDialog(this.frame, title, true);
    this.upgradeDialog.getContentPane().setLayout(new BoxLayout(this.upgradeDialog.getContentPane(), BoxLayout.Y_AXIS));
    this.upgradeDialog.setSize(new Dimension(400, 300));
    this.upgradeDialog.getContentPane().add(buildUpgradePanel);
    this.upgradeDialog.setVisible(true);

    //we have to wait for upgrade panel to make it's decision before doing upgrade
    if (okToUpgrade && upgradeYesRadioButton.isSelected()) {
      upgrade(upgradingFile);
    }
  }

  /**
   * The panel is rebuilt on each call, but the shared controls are reused, so their selections
   * carry over from the previous dialog. A Swing component has one parent, so adding them here
   * moves them out of the old panel; only their texts are reset.
   */
  private void initUpgradePanel() {
    buildUpgradePanel = new JPanel();
    buildUpgradePanel.setLayout(new BoxLayout(buildUpgradePanel, BoxLayout.Y_AXIS));
    buildUpgradePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // The file name fills the first placeholder of the localized message.
    String message = MessageFormat.format(languageInfo.getText("file.cannot-open.upgrade-needed.message"),
        upgradingFile.getName());
    MultilineLabel errorMessageLabel = new MultilineLabel(message);
    errorMessageLabel.setAlignmentX(Component.CENTER_ALIGNMENT);

    JPanel upgradePanel = new JPanel();
    upgradePanel.setLayout(new BoxLayout(upgradePanel, BoxLayout.Y_AXIS));
    upgradePanel.setBorder(BorderFactory.createTitledBorder(languageInfo.getText("file.cannot-open.upgrade-needed.group-box-title")));

    JPanel uprageOptionPanel = new JPanel();
    uprageOptionPanel.setLayout(new BoxLayout(uprageOptionPanel, BoxLayout.X_AXIS));

    JLabel upgradeOptionLabel = new JLabel(languageInfo.getText("file.cannot-open.upgrade-needed.prompt"));
    upgradeYesRadioButton.setText(languageInfo.getText("general.yes"));
    upgradeNoRadioButton.setText(languageInfo.getText("general.no"));
    uprageOptionPanel.add(Box.createRigidArea(new Dimension(20, 0)));
    uprageOptionPanel.add(upgradeOptionLabel);
    uprageOptionPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    uprageOptionPanel.add(upgradeYesRadioButton);
    uprageOptionPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    uprageOptionPanel.add(upgradeNoRadioButton);
    uprageOptionPanel.add(Box.createHorizontalGlue());

    JPanel colorPickerPanelsPanel = new JPanel();
    colorPickerPanelsPanel.setLayout(new BoxLayout(colorPickerPanelsPanel, BoxLayout.X_AXIS));
    replacementColorCheckBox.setText(languageInfo.getText("ivu-ccn.upgrade.replacement-zone-fill-color-title"));

    colorPickerPanelsPanel.add(Box.createRigidArea(new Dimension(40, 0)));
    colorPickerPanelsPanel.add(replacementColorCheckBox);
    colorPickerPanelsPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    colorPickerPanelsPanel.add(replacementColorPickerPanel);
    colorPickerPanelsPanel.add(Box.createHorizontalGlue());

    upgradePanel.add(uprageOptionPanel);
    upgradePanel.add(Box.createRigidArea(new Dimension(0, 10)));
    upgradePanel.add(colorPickerPanelsPanel);
    upgradePanel.add(Box.createRigidArea(new Dimension(0, 10)));

    JPanel okButtonPanel = new JPanel();
    okButtonPanel.setLayout(new BoxLayout(okButtonPanel, BoxLayout.X_AXIS));
    okButton.setText(languageInfo.getText("general.ok"));
    okButtonPanel.add(Box.createHorizontalGlue());
    okButtonPanel.add(okButton);
    okButtonPanel.add(Box.createHorizontalGlue());

    buildUpgradePanel.add(Box.createRigidArea(new Dimension(0, 10)));
    buildUpgradePanel.add(errorMessageLabel);
    buildUpgradePanel.add(Box.createRigidArea(new Dimension(0, 25)));
    buildUpgradePanel.add(upgradePanel);
    buildUpgradePanel.add(Box.createRigidArea(new Dimension(0, 15)));
    buildUpgradePanel.add(Box.createVerticalGlue());
    buildUpgradePanel.add(okButtonPanel);
    buildUpgradePanel.add(Box.createRigidArea(new Dimension(0, 10)));

    //general settings
    replacementFillColorCheckBoxListener.actionPerformed(null);
    upgradeOptionButtonListener.actionPerformed(null);

  }

  /**
   * Runs the processor on a SwingWorker thread so the dialog's caller is not blocked. The fill
   * color comes from the picker, or is null when the checkbox is cleared.
   */
  private void upgrade(final File file) {
    //spawn thread so we don't block UI
    SwingWorker worker = new SwingWorker() {
      public Object construct() {
        upgrade31GraphicsProcessor.setFindEmbeddedImageInFileType(Upgrade3_1GraphicsProcessor.Upgrade.All);
        //checkbox is unchecked - no replacement zone fill color
        if (!replacementColorCheckBox.isSelected()) {
          upgrade31GraphicsProcessor.setReplacementZoneFillColor(null);
        } else {
          upgrade31GraphicsProcessor.setReplacementZoneFillColor(replacementColorPickerPanel.getCurrentColor());
        }

        // The processor receives a one-element batch holding just this file.
        upgrade31GraphicsProcessor.start(new File[]{file});
        return null;
      }
    };
    worker.start();

  }

  private ActionListener replacementFillColorCheckBoxListener = new ActionListener() {
    public void actionPerformed(ActionEvent event) {
      replacementColorPickerPanel.setEnabled(replacementColorCheckBox.isSelected());
    }
  };

  /**
   * The flag must be set before dispose, because dispose ends the modal setVisible in upgrade,
   * which then reads it.
   */
  private ActionListener okButtonListener = new ActionListener() {
    public void actionPerformed(ActionEvent event) {
      okToUpgrade = true;
      upgradeDialog.dispose();
    }
  };

  /**
   * The checkbox is enabled only while Yes is selected, and the picker only while Yes is selected
   * and the checkbox is checked.
   */
  private ActionListener upgradeOptionButtonListener = new ActionListener() {
    public void actionPerformed(ActionEvent event) {
      replacementColorCheckBox.setEnabled(upgradeYesRadioButton.isSelected());
      replacementColorPickerPanel.setEnabled(upgradeYesRadioButton.isSelected() &&
          replacementColorCheckBox.isSelected());
    }
  };

  /**
   * This field is assigned in init; the listeners above read it only when fired, so its place
   * after them is harmless.
   */
  private ColorPickerPanel replacementColorPickerPanel;


  ////////interface Impl implementation

  public void complete(List<BatchFileProcessor.ProccessedFileInfo> successfullyProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> notProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> errors) {
    // The three result lists are ignored; the wait cursor is ended before the caller is told the
    // upgrade is done.
    waitCursor.endWaitCursor();
    upgradeCompleteInteraction.upgradeComplete();
  }

  public void processingFileComplete(File processedFile, String optionalInfo, BatchFileProcessor.Result result) {
    // Only failures are reported, with the processor's info text as the message under a fixed
    // title.
    if (result == BatchFileProcessor.Result.Failure) {
      JOptionPane.showMessageDialog(frame, optionalInfo, "ERROR", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void starting() {
    waitCursor.beginWaitCursor();
  }

  /**
   * Implemented by callers of upgrade to learn when a started upgrade has finished.
   */
  public interface UpgradeCompleteInteraction {
    public void upgradeComplete();
  }

  public void fileCount(int fileCount) {
    //nothing to do
  }

  public void reportProgress(File currentlyProcessingFile, int percentageCompleteInt) {
    //nothing to do
  }


}
