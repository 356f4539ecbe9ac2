/*
 * Lays out a label and one NetworkNumberField side by side and passes the field's changed state
 * outward. The field reports to this panel, which stores the state and tells its own listener only
 * when the state flips, so callers see a two-level chain. initResources sets the label text and
 * font. It also gives the same LanguageInfo to the field's NetworkNumberDocument so the tips match
 * the label's language. It runs once from init with null, which gives the English defaults, and it
 * may be called again later. Each call ends by capping the panel height at the layout's minimum.
 */
package com.callazo.green.apploader.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class NetworkNumberPanel extends JPanel implements NetworkNumberField.HasChangedStateChangeListener {
  public NetworkNumberPanel() {
    this(null);
  }

  public NetworkNumberPanel(HasChangedStateChangeListener hasChangedStateChangeListener) {
    this.hasChangedStateChangeListener = hasChangedStateChangeListener;
    this.init();
  }

  private void init() {
    this.setLayout(new GridBagLayout());
    // The field must exist before it is added to the grid below; the label already exists because
    // field initializers run before the constructor body.
    initFields();
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    // add the NetworkNumber label
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    gridBagConstraints.anchor = gridBagConstraints.LINE_END;
    gridBagConstraints.fill = gridBagConstraints.NONE;
    gridBagConstraints.insets.right = 5;
    this.add(networkNumberLabel, gridBagConstraints);
    gridBagConstraints.insets.right = 0;
    gridBagConstraints.gridx++;
    this.add(networkNumberField, gridBagConstraints);
    // Giving the preferred, minimum and maximum sizes the same 60 by 22 keeps GridBagLayout from
    // stretching or squeezing the field.
    Dimension fixedDimension = new Dimension(60, 22);
    networkNumberField.setPreferredSize(fixedDimension);
    networkNumberField.setMaximumSize(fixedDimension);
    networkNumberField.setMinimumSize(fixedDimension);
    // string resource internationalization:
    initResources(null);
  }

  private void initFields() {
    networkNumberField = new NetworkNumberField(this);
    setNetworkNumberDocumentType(networkNumberField);
  }

  private void setNetworkNumberDocumentType(NetworkNumberField field) {
    field.setDocument(new NetworkNumberDocument(field));
  }

  public void initResources(LanguageInfo languageInfo) {
    this.languageInfo = languageInfo;
    if (this.languageInfo != null) {
      Font languageFont = this.languageInfo.getFont();
      networkNumberLabel.setFont(languageFont);
      networkNumberLabel.setText(languageInfo.getText("ipconfig.label.networknumber"));
    } else {
      // set some sort of a default font
      Font defaultLabelFont = UIManager.getFont("Label.font");
      networkNumberLabel.setFont(defaultLabelFont);
      networkNumberLabel.setText("Network Number:");
    }
    ((NetworkNumberDocument)networkNumberField.getDocument()).setLanguageInfo(languageInfo);
    sizeAirTerminalStatePanel();
  }

  /**
   * When the preferredSize, label font , and/or label text are changed
   * the panel will probably not be the right sized anymore.  This method ought to be called to
   * rectify that.
   */
  private void sizeAirTerminalStatePanel() {
    // get a layout manager to do some size calculations:
    Dimension prescribeMaximumSize = ((GridBagLayout)getLayout()).minimumLayoutSize(this);
    // limit the maximum height to the minimum layout height, leaving the width unbounded:
    this.setMaximumSize(new Dimension(Integer.MAX_VALUE, prescribeMaximumSize.height));
  }

  /**
   * Enabling or disabling the panel acts on the label and the field.
   */
  public void setEnabled(boolean enable) {
    networkNumberLabel.setEnabled(enable);
    networkNumberField.setEnabled(enable);
  }

  public void hasChangedStateChange(NetworkNumberField networkNumberField, boolean hasChanged) {
    // The field's own flag is read instead of the argument. The outer listener fires only when
    // that flag differs from the stored panel state, so repeated reports of the same state are
    // dropped.
    boolean hasItChanged = networkNumberField.hasChanged();
    if (hasItChanged != hasChanged()) {
      setHasChanged(hasItChanged);
      if (hasChangedStateChangeListener != null) hasChangedStateChangeListener.hasChangedStateChange(this, hasItChanged);
    }
  }

  public String getText() {
    return networkNumberField.getText();
  }

  public void setText(String text) {
    networkNumberField.setText(text);
  }

  public void initValue(String value) {
    networkNumberField.initValue(value);
  }

  private boolean hasChanged = false;

  public boolean hasChanged() {
    return hasChanged;
  }

  private void setHasChanged(boolean hasChanged) { this.hasChanged = hasChanged; }

  public interface HasChangedStateChangeListener {
    public void hasChangedStateChange(NetworkNumberPanel networkNumberPanel, boolean hasChanged);
  }

  private NetworkNumberField networkNumberField;
  private JLabel networkNumberLabel = new JLabel();
  private LanguageInfo languageInfo;
  private HasChangedStateChangeListener hasChangedStateChangeListener;
}
