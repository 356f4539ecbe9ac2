/*
 * Shows and edits the general properties of a touch view in a Swing panel. The panel holds the
 * factory, admin and user password fields, two password-management radio buttons with a reset
 * checkbox, a table of custom target device attributes, and a download-exclusion checkbox. The
 * constructor builds the widgets and then attaches a password validator listener to each of the
 * four password fields. `load` copies a `TouchViewAdapter`'s values into the widgets, re-validates
 * them, and shows or hides the custom-touch sections. `saveWithNoUndoRedoToken` writes the values
 * back through the actuator inside one change set. `evaluatePasswordState` decides from the button
 * state whether the admin and user fields are enabled and validated. `isInputValid` combines the
 * per-field validity flags with the factory-password match.
 */
package com.callazo.viewbuilder.touchview.userinterface.editors.view;

import com.callazo.green.builder.common.validators.PasswordValidator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditor;
import com.callazo.green.builder.userinterface.graphical.editors.BasicEditorAbstract;
import com.callazo.green.builder.userinterface.graphical.editors.NoTokenSaveEditor;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableField;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateablePasswordField;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableTextField;
import com.callazo.green.builder.userinterface.graphical.editors.view.Validateable;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.SpringUtilities;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TargetDeviceAttributes;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.actuators.TouchViewPropertiesActuator;
import com.callazo.viewbuilder.touchview.userinterface.editors.control.validators.ValidateableTextFieldOnKeyDocumentListener;
import com.callazo.viewbuilder.userinterface.view.customtouchcreation.CustomTargetDeviceAttributesTable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Being a `NoTokenSaveEditor` lets a caller save without an undo/redo token. Being `Validateable`
 * exposes `isInputValid` so a caller can check the fields before saving.
 */
public class TouchViewPropertiesGeneralEditor extends BasicEditorAbstract implements NoTokenSaveEditor, Validateable
{

  /**
   * Inner padding in pixels for the bordered password, lower-password and download-rule panels,
   * and for the sides and bottom of the radio-button panel; it is not limited to admin widgets.
   */
  private static final int ADMIN_PAD = 8;
  /**
   * Length bounds handed to `PasswordValidator.createBasicValidator`; one validator built from
   * them is shared by all four password fields.
   */
  private static final int MIN_PASSWORD_LENGTH = 0;
  private static final int MAX_PASSWORD_LENGTH = 10;

  /**
   * Every save goes through this actuator; it is fixed at construction.
   */
  private final TouchViewPropertiesActuator touchViewPropertiesActuator;

  private ValidateablePasswordField factoryPasswordField;
  private ValidateablePasswordField factoryConfirmPasswordField;
  private ValidateableTextField adminPasswordField;
  private ValidateableTextField userPasswordField;
  private JCheckBox adminPasswordResetCheckbox;
  private JRadioButton allowPasswordManagementRadioButton;
  private JRadioButton alwaysUsePasswordsRadioButton;
  private JLabel passwordErrorLabel;

  /**
   * The listeners are kept so that `load` and `evaluatePasswordState` can call `validate()`
   * directly after changing text or enablement, instead of waiting for a keystroke.
   */
  private ValidateableTextFieldOnKeyDocumentListener factoryFieldDocumentListener;
  private ValidateableTextFieldOnKeyDocumentListener factoryConfirmFieldDocumentListener;
  private ValidateableTextFieldOnKeyDocumentListener adminFieldDocumentListener;
  private ValidateableTextFieldOnKeyDocumentListener userFieldDocumentListener;

  /**
   * One instance is shared by both radio buttons and the reset checkbox, so any of them re-runs
   * `evaluatePasswordState`.
   */
  private UsePasswordsCheckBoxListener usePasswordsListener = new UsePasswordsCheckBoxListener();

  /**
   * Set by a successful `load`; `getEditedObject` returns it and every actuator call in the save
   * path targets it.
   */
  private TouchViewAdapter editedView;
  private JLabel adminLabel;
  private JLabel userLabel;
  /**
   * These two panels are kept as fields so `load` can hide them for views that are not
   * `CustomTouchViewAdapter`s.
   */
  private JComponent customTouchTargetDisplayPanel;
  private CustomTargetDeviceAttributesTable customTargetDeviceAttributesTable;
  private JPanel downloadRulePanel;
  private JCheckBox downloadRuleExcludeCheckbox;

  /**
   * `buildGeneralPanel` must run first because it creates the four password fields that the
   * listener calls below dereference; reversing the order would throw a NullPointerException.
   */
  public TouchViewPropertiesGeneralEditor(TouchViewPropertiesActuator touchViewPropertiesActuator, LanguageInfo languageInfo)
  {
    this.touchViewPropertiesActuator = touchViewPropertiesActuator;
    buildGeneralPanel(languageInfo);

    PasswordValidator passwordValidator = PasswordValidator.createBasicValidator(MIN_PASSWORD_LENGTH, MAX_PASSWORD_LENGTH, languageInfo);

    factoryFieldDocumentListener        = addPasswordValidatorListener(factoryPasswordField, passwordValidator);
    factoryConfirmFieldDocumentListener = addPasswordValidatorListener(factoryConfirmPasswordField, passwordValidator);
    adminFieldDocumentListener          = addPasswordValidatorListener(adminPasswordField, passwordValidator);
    userFieldDocumentListener           = addPasswordValidatorListener(userPasswordField, passwordValidator);
  }

  /**
   * Registers the listener on the field's document, so every text insert or removal re-validates
   * the field, and returns the listener so the caller can keep it for explicit `validate()` calls.
   */
  private ValidateableTextFieldOnKeyDocumentListener addPasswordValidatorListener(ValidateableField field, PasswordValidator passwordValidator)
  {
    ValidateableTextFieldOnKeyDocumentListener fieldDocumentListener = new ValidateableTextFieldOnKeyDocumentListener(field, passwordValidator);
    field.getDocument().addDocumentListener(fieldDocumentListener);
    return fieldDocumentListener;
  }

  /**
   * Stacks the sections vertically with 5-pixel rigid gaps: passwords, then custom target
   * attributes, then download rule.
   */
  private void buildGeneralPanel(LanguageInfo languageInfo)
  {
    this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    this.add(Box.createRigidArea (new Dimension(0, 5)));
    this.add(createPasswordPanel(languageInfo));
    this.add(Box.createRigidArea (new Dimension(0, 5)));
    customTouchTargetDisplayPanel = createCustomTouchTargetDisplayPanel(languageInfo);
    this.add(customTouchTargetDisplayPanel);
    this.add(Box.createRigidArea (new Dimension(0, 5)));
    downloadRulePanel = createDownloadRuleDisplayPanel(languageInfo);
    this.add(downloadRulePanel);
  }

  /**
   * Builds a single-checkbox row framed by a gray line and `ADMIN_PAD` padding; the checkbox state
   * is saved through `setExcludeFromDownload`.
   */
  private JPanel createDownloadRuleDisplayPanel(LanguageInfo languageInfo)
  {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
    panel.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(ADMIN_PAD, ADMIN_PAD, ADMIN_PAD, ADMIN_PAD)));
    downloadRuleExcludeCheckbox = new JCheckBox(languageInfo.getText("configure.view-properties.download-rule-exclude-checkbox-title"));
    BasicEditorAbstract.sizeField(downloadRuleExcludeCheckbox);
    panel.add(downloadRuleExcludeCheckbox);
    return panel;
  }

  /**
   * Places the factory-password grid above the admin/user section. The lower section sits in its
   * own vertical wrapper panel.
   */
  private JPanel createPasswordPanel(LanguageInfo languageInfo)
  {
    JPanel passwordPanel = new JPanel();
    passwordPanel.setLayout(new BoxLayout(passwordPanel, BoxLayout.Y_AXIS));
    passwordPanel.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(ADMIN_PAD, ADMIN_PAD, ADMIN_PAD, ADMIN_PAD)));

    JPanel passwordBoxPanel = new JPanel();
    passwordBoxPanel.setLayout(new BoxLayout(passwordBoxPanel, BoxLayout.Y_AXIS));

    passwordBoxPanel.add(createLowerPasswordBoxPanel(languageInfo));


    passwordPanel.add(createFactoryPasswordPanel(languageInfo));
    passwordPanel.add(passwordBoxPanel);

    return passwordPanel;
  }

  /**
   * Both factory fields share one `FactoryPasswordDocumentListener`, so typing in either field
   * re-checks whether they match and shows or hides the red error label.
   */
  private JPanel createFactoryPasswordPanel(LanguageInfo languageInfo)
  {
    JPanel factoryPanel = new JPanel(new SpringLayout());
    JLabel passwordLabel = new JLabel(languageInfo.getText("configure.view-properties.factory-password-title"));
    JLabel passwordConfirmLabel = new JLabel(languageInfo.getText("configure.view-properties.factory-password-confirm-title"));

    final FactoryPasswordDocumentListener passwordDocumentListener = new FactoryPasswordDocumentListener();
    factoryPasswordField = new ValidateablePasswordField();

    factoryPasswordField.getDocument().addDocumentListener(passwordDocumentListener);

    factoryConfirmPasswordField = new ValidateablePasswordField();
    factoryConfirmPasswordField.getDocument().addDocumentListener(passwordDocumentListener);

    BasicEditorAbstract.sizeField(factoryPasswordField);
    BasicEditorAbstract.sizeField(factoryConfirmPasswordField);

    passwordErrorLabel = new JLabel(languageInfo.getText("configure.view-properties.factory-password-error-message"));
    passwordErrorLabel.setForeground(Color.RED);
    Font labelFont = passwordErrorLabel.getFont();
    // Shrinks only the error label to a 10-point variant of its current font.
    Font smallLabelFont = labelFont.deriveFont(10f);
    passwordErrorLabel.setFont(smallLabelFont);

    factoryPanel.add(passwordLabel);
    factoryPanel.add(factoryPasswordField);
    factoryPanel.add(passwordConfirmLabel);
    factoryPanel.add(factoryConfirmPasswordField);
    // The rigid area fills the left cell of the third row so the error label lines up under the
    // fields.
    factoryPanel.add(Box.createRigidArea(new Dimension(2, 2)));
    factoryPanel.add(passwordErrorLabel);
    // The six components are added in row-major order to fill a 3-row by 2-column grid. The
    // numbers are rows, columns, initial x/y offsets and x/y padding; adding or removing a
    // component here requires changing the row count.
    SpringUtilities.makeCompactGrid(factoryPanel, 3, 2, 5, 5, 5, 5);

    return factoryPanel;
  }

  /**
   * The `ButtonGroup` makes the two radio buttons mutually exclusive. The reset checkbox is
   * indented 20 pixels under the allow-management button because `evaluatePasswordState` enables
   * it only while that button is selected.
   */
  private JPanel createRadioButtonPanel(LanguageInfo languageInfo)
  {
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
    mainPanel.setBorder(BorderFactory.createEmptyBorder(0, ADMIN_PAD, ADMIN_PAD, ADMIN_PAD));

    allowPasswordManagementRadioButton = new JRadioButton(languageInfo.getText("configure.view-properties.allow-password-management-radiobutton-title"));
    alwaysUsePasswordsRadioButton = new JRadioButton(languageInfo.getText("configure.view-properties.always-use-passwords-radiobutton-title"));
    adminPasswordResetCheckbox = new JCheckBox(languageInfo.getText("configure.view-properties.reset-password-checkbox-title"));

    // Neither button is selected at construction; `load` sets one of them through
    // `setAllowPasswordManagementButtonState`.
    ButtonGroup buttonGroup = new ButtonGroup();
    buttonGroup.add(allowPasswordManagementRadioButton);
    buttonGroup.add(alwaysUsePasswordsRadioButton);

    allowPasswordManagementRadioButton.addActionListener(usePasswordsListener);
    alwaysUsePasswordsRadioButton.addActionListener(usePasswordsListener);
    adminPasswordResetCheckbox.addActionListener(usePasswordsListener);

    BasicEditorAbstract.sizeField(allowPasswordManagementRadioButton);
    BasicEditorAbstract.sizeField(alwaysUsePasswordsRadioButton);
    BasicEditorAbstract.sizeField(adminPasswordResetCheckbox);

    JPanel topRadioButtonPanel = new JPanel();
    topRadioButtonPanel.setLayout(new BoxLayout(topRadioButtonPanel, BoxLayout.X_AXIS));
    topRadioButtonPanel.add(allowPasswordManagementRadioButton);
    // Horizontal glue pushes each row's control to the left edge instead of letting the box layout
    // centre it.
    topRadioButtonPanel.add(Box.createHorizontalGlue());

    JPanel checkBoxPanel = new JPanel();
    checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.X_AXIS));
    checkBoxPanel.add(Box.createRigidArea(new Dimension(20, 0)));
    checkBoxPanel.add(adminPasswordResetCheckbox);
    checkBoxPanel.add(Box.createHorizontalGlue());

    JPanel bottomRadioButtonPanel = new JPanel();
    bottomRadioButtonPanel.setLayout(new BoxLayout(bottomRadioButtonPanel, BoxLayout.X_AXIS));
    bottomRadioButtonPanel.add(alwaysUsePasswordsRadioButton);
    bottomRadioButtonPanel.add(Box.createHorizontalGlue());

    mainPanel.add(topRadioButtonPanel);
    mainPanel.add(checkBoxPanel);
    mainPanel.add(bottomRadioButtonPanel);

    return mainPanel;
  }


  /**
   * Builds the bordered section holding the radio-button panel above a 2-by-2 grid of admin and
   * user labels and fields.
   */
  private JPanel createLowerPasswordBoxPanel(LanguageInfo languageInfo)
  {
    JPanel outerPanel = new JPanel();
    BoxLayout outerLayout = new BoxLayout(outerPanel, BoxLayout.Y_AXIS);
    outerPanel.setLayout(outerLayout);
    outerPanel.setBorder(new CompoundBorder(BorderFactory.createLineBorder(Color.GRAY), BorderFactory.createEmptyBorder(ADMIN_PAD, ADMIN_PAD, ADMIN_PAD, ADMIN_PAD)));

    adminLabel = new JLabel(languageInfo.getText("configure.view-properties.admin-password-title"));
    userLabel = new JLabel(languageInfo.getText("configure.view-properties.user-password-title"));
    adminPasswordField = new ValidateableTextField();
    // Unlike the factory fields, these are plain text fields, so admin and user passwords are
    // shown and read as ordinary text.
    userPasswordField = new ValidateableTextField();

    JPanel innerPannel = new JPanel(new SpringLayout());
    innerPannel.add(adminLabel);
    innerPannel.add(adminPasswordField);
    innerPannel.add(userLabel);
    innerPannel.add(userPasswordField);

    BasicEditorAbstract.sizeField(adminPasswordField);
    BasicEditorAbstract.sizeField(userPasswordField);

    innerPannel.setBorder(BorderFactory.createEmptyBorder(0, 5, 5, 5));

    // Two rows (admin, user) by two columns (label, field) with an initial x offset of 10; the
    // components were added above in row-major order to match.
    SpringUtilities.makeCompactGrid(innerPannel, 2, 2, 10, 0, 5, 5);

    outerPanel.add(createRadioButtonPanel(languageInfo));
    outerPanel.add(innerPannel);

    return outerPanel;
  }

  @Override
  public String getTitleResourceKey()
  {
    return "general.general-tab";
  }

  /**
   * The table starts with an empty attribute list; `load` fills it only for custom touch views.
   * The header is added as its own component because the table is not inside a scroll pane, which
   * would otherwise display it.
   */
  public JComponent createCustomTouchTargetDisplayPanel(LanguageInfo languageInfo)
  {
    JPanel targetDisplayPanel = new JPanel();
    targetDisplayPanel.setLayout(new BoxLayout(targetDisplayPanel, BoxLayout.Y_AXIS));
    targetDisplayPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));

    JPanel titlePanel = new JPanel();
    titlePanel.setLayout(new BoxLayout(titlePanel, BoxLayout.X_AXIS));
    JLabel titleLabel = new JLabel(languageInfo.getText("touchview.custom-touch.target-device-attributes.title"));
    titlePanel.add(Box.createHorizontalGlue());
    titlePanel.add(titleLabel);
    titlePanel.add(Box.createHorizontalGlue());

    // frame the targetDeviceAttributesTable with a gray line on the top and sides
    JPanel tablePanel = new JPanel();
    tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
    // Each `createCompoundBorder(outside, inside)` call nests the new border inside the previous
    // ones. The 5-pixel empty padding therefore sits outside gray lines on the top, left and
    // right, and no bottom line is drawn.
    Border tablePanelBorder = BorderFactory.createCompoundBorder();
    tablePanelBorder = BorderFactory.createCompoundBorder(tablePanelBorder, BorderFactory.createEmptyBorder(5, 5, 5, 5));
    tablePanelBorder = BorderFactory.createCompoundBorder(tablePanelBorder, BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY));
    tablePanelBorder = BorderFactory.createCompoundBorder(tablePanelBorder, BorderFactory.createMatteBorder(0, 1, 0, 0, Color.GRAY));
    tablePanelBorder = BorderFactory.createCompoundBorder(tablePanelBorder, BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));
    tablePanel.setBorder(tablePanelBorder);

    customTargetDeviceAttributesTable = new CustomTargetDeviceAttributesTable(new ArrayList<TargetDeviceAttributes>(0), languageInfo);
    customTargetDeviceAttributesTable.setConfigurationMode(true);
    customTargetDeviceAttributesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    customTargetDeviceAttributesTable.setEnabled(true);
    customTargetDeviceAttributesTable.setRowSelectionAllowed(true);
    customTargetDeviceAttributesTable.setFocusable(true);

    // In this vertical box the 5-by-0 rigid area adds width only, not height.
    tablePanel.add(Box.createRigidArea (new Dimension(5, 0)));
    tablePanel.add(customTargetDeviceAttributesTable.getTableHeader());
    tablePanel.add(customTargetDeviceAttributesTable);

    targetDisplayPanel.add(Box.createRigidArea (new Dimension(0, 5)));
    targetDisplayPanel.add(titlePanel);
    targetDisplayPanel.add(Box.createRigidArea (new Dimension(0, 1)));
    targetDisplayPanel.add(tablePanel);

    return targetDisplayPanel;
  }

  @Override
  public Class getEditClass()
  {
    return TouchViewAdapter.class;
  }


  @Override
  public Object getEditedObject()
  {
    return editedView;
  }


  /**
   * Returns false and changes nothing unless `editClass` is a `TouchViewAdapter`. Each `setText`
   * is followed by a `validate()` so the field's validity flag reflects the loaded value at once.
   */
  @Override
  public boolean load(Object editClass, View view, BasicEditor rootEditor)
  {
    if( editClass instanceof TouchViewAdapter )
    {
      this.view = view;
      this.editedView = (TouchViewAdapter) editClass;

      factoryPasswordField.setText( editedView.getFactoryPassword());
      factoryFieldDocumentListener.validate();
      // Loading the same value into the confirm field makes the two factory fields match. The
      // shared document listener then hides the error label that could have shown after only the
      // first field was set.
      factoryConfirmPasswordField.setText( editedView.getFactoryPassword());
      factoryConfirmFieldDocumentListener.validate();
      adminPasswordField.setText( editedView.getAdminPassword());
      adminFieldDocumentListener.validate();
      userPasswordField.setText( editedView.getUserPassword());
      userFieldDocumentListener.validate();
      adminPasswordResetCheckbox.setSelected(editedView.getAdminPasswordReset());
      downloadRuleExcludeCheckbox.setSelected(editedView.getExcludedFromDownload());

      // Button state must be set before `evaluatePasswordState`, which reads it. `setSelected`
      // does not fire action events, so `usePasswordsListener` does not run and the explicit call
      // is needed.
      setAllowPasswordManagementButtonState(editedView.isAllowPasswordManagementOnDevice());
      evaluatePasswordState();

      // The decision uses the `view` argument, not `editClass`. For a custom view, the target
      // device attributes array is wrapped by `Arrays.asList` as a fixed-size list for the table.
      if (this.view instanceof CustomTouchViewAdapter)
      {
        customTouchTargetDisplayPanel.setVisible(true);
        downloadRulePanel.setVisible(true);
        CustomTouchView customTouchView = (CustomTouchView) ((CustomTouchViewAdapter) this.view).getTouchView();
        customTargetDeviceAttributesTable.setTouchDisplayAttributesList(Arrays.asList(customTouchView.getTargetDeviceAttributes().copy()));
      }
      else
      {
        customTouchTargetDisplayPanel.setVisible(false);
        downloadRulePanel.setVisible(false);
      }


      return true;
    }
    return false;
  }

  public void valuesChanged(Object source)
  {

  }

  /**
   * Admin and user fields count as valid whenever `evaluatePasswordState` has disabled them, so
   * their contents block saving only while passwords are in use.
   */
  public boolean isInputValid()
  {
    return
        factoryPasswordField.getIsValid()
        && factoryConfirmPasswordField.getIsValid()
        && adminPasswordField.getIsValid()
        && userPasswordField.getIsValid()
        && doFactoryPasswordsMatch();
  }


  /**
   * Compares the raw `char` arrays element by element; two empty fields match, and so do fields
   * with identical text.
   */
  private boolean doFactoryPasswordsMatch()
  {
    return Arrays.equals(factoryPasswordField.getPassword(), factoryConfirmPasswordField.getPassword());
  }

  /**
   * Sets both buttons explicitly, so exactly one is selected after `load`.
   */
  private void setAllowPasswordManagementButtonState(boolean allowPasswordManagement)
  {
    allowPasswordManagementRadioButton.setSelected(allowPasswordManagement);
    alwaysUsePasswordsRadioButton.setSelected(!allowPasswordManagement);
  }

  /**
   * All setters run between `startChangeSet` and `endChangeSet`, and the result of `endChangeSet`
   * is returned. The factory password is converted from `char[]` to `String`, while the confirm
   * field only gates `isInputValid` and is not saved. Admin and user text is passed even when
   * those fields are disabled.
   */
  public boolean saveWithNoUndoRedoToken()
  {
    touchViewPropertiesActuator.startChangeSet();

    touchViewPropertiesActuator.setFactoryPassword(new String(factoryPasswordField.getPassword()), editedView);
    touchViewPropertiesActuator.setAdminPassword(adminPasswordField.getText(), editedView);
    touchViewPropertiesActuator.setUserPassword(userPasswordField.getText(), editedView);
    touchViewPropertiesActuator.setAllowPasswordManagementOnDevice(allowPasswordManagementRadioButton.isSelected(), editedView);
    touchViewPropertiesActuator.setExcludeFromDownload(downloadRuleExcludeCheckbox.isSelected(), editedView);
    touchViewPropertiesActuator.setAdminPasswordReset(adminPasswordResetCheckbox.isSelected(), editedView);

    // Passes the row currently selected in the single-selection table as the target device
    // attributes.
    touchViewPropertiesActuator.updateTargetDeviceAttributes(customTargetDeviceAttributesTable.getSelectedValue(), editedView);

    return touchViewPropertiesActuator.endChangeSet();
  }

  /**
   * Delegates to the no-token save and discards its boolean result.
   */
  public void save()
  {
    saveWithNoUndoRedoToken();
  }

  @Override
  public void initialize()
  {

  }

  /**
   * Keeps the factory mismatch label in sync with both factory fields on every insert or removal.
   */
  private class FactoryPasswordDocumentListener implements DocumentListener
  {
    private void handleUpdate()
    {
      passwordErrorLabel.setVisible(!doFactoryPasswordsMatch());
    }

    public void insertUpdate(DocumentEvent e)
    {
      handleUpdate();
    }

    public void removeUpdate(DocumentEvent e)
    {
      handleUpdate();
    }

    /**
     * Left empty because attribute-only changes do not alter the text being compared.
     */
    public void changedUpdate(DocumentEvent e)
    {
    }
  }

  private class UsePasswordsCheckBoxListener implements ActionListener
  {
    public void actionPerformed(ActionEvent e)
    {
      evaluatePasswordState();
    }
  }

  /**
   * Example: with allow-management selected and reset unchecked, `usePasswords` is false, so the
   * admin and user fields are disabled and forced valid. With always-use selected, `usePasswords`
   * is true whatever the checkbox says, and the checkbox is disabled. With allow-management and
   * reset both selected, `usePasswords` is true and both fields are re-validated.
   */
  private void evaluatePasswordState()
  {
    adminPasswordResetCheckbox.setEnabled(allowPasswordManagementRadioButton.isSelected());
    boolean usePasswords = alwaysUsePasswordsRadioButton.isSelected() || (allowPasswordManagementRadioButton.isSelected() && adminPasswordResetCheckbox.isSelected());

    adminPasswordField.setEnabled(usePasswords);
    adminLabel.setEnabled(usePasswords);

    userPasswordField.setEnabled(usePasswords);
    userLabel.setEnabled(usePasswords);

    if(usePasswords)
    {
      adminFieldDocumentListener.validate();
      userFieldDocumentListener.validate();
    }
    else
    {
      // Forcing the flags to true keeps disabled fields from making `isInputValid` fail on content
      // the user cannot edit.
      adminPasswordField.setIsValid(true);
      userPasswordField.setIsValid(true);
    }
  }

}
