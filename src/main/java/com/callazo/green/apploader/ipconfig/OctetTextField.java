package com.callazo.green.apploader.ipconfig;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Text field for one octet of a 4-octet IP-address or netmask.
 * The whole contents of the field are selected when it gains focus, and focus moves on once three characters are entered.
 * The field is given its original text; the original text is used to detect a change in the contents of the field.
 * If the field has been changed, a line border will be drawn around this field.
 */
public class OctetTextField extends JTextField {
  private OctetTextField() {}

  public OctetTextField(HasChangedStateChangeListener hasChangedStateChangeListener) {
    this.hasChangedStateChangeListener = hasChangedStateChangeListener;
    standardBorder = this.getBorder();
    setHorizontalAlignment(this.RIGHT);
    setDocument(null);
  }

  public void paint(Graphics graphics) {
    // With highlighting off, a changed field keeps its standard border.
    if (!inErrorState()) if (highlightIsChanged && hasChanged()) this.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
                         else this.setBorder(standardBorder);
    super.paint(graphics);
  }

  protected class ChangeListener implements DocumentListener {
    public void changedUpdate(DocumentEvent documentEvent) {
      resetInErrorState();
      setHasChanged(isChanged());
      transferFocus();
    }

    public void removeUpdate(DocumentEvent documentEvent) {
      resetInErrorState();
      setHasChanged(isChanged());
      transferFocus();
    }

    public void insertUpdate(DocumentEvent documentEvent) {
      resetInErrorState();
      setHasChanged(isChanged());
      transferFocus();
    }

    private void transferFocus() {
      int octetDocumentLength = getDocument().getLength();
      // Only a length of exactly 3 moves focus on, so any edit that leaves three characters,
      // including a deletion from four, moves on as well.
      if (octetDocumentLength == 3) OctetTextField.this.transferFocus();
    }
  }

  /**
   * Moves the change listener to the new document; a null document keeps the current one.
   *
   * @see javax.swing.text.JTextComponent#setDocument(javax.swing.text.Document)
   */
  public void setDocument(Document document) {
    // A null document keeps the current one; the listener is removed first so it is never attached
    // twice.
    if (document != null) {
      if (getDocument() != null) {
        getDocument().removeDocumentListener(changeListener);
      }
      super.setDocument(document);
    }
    if (getDocument() != null) {
      getDocument().addDocumentListener(changeListener);
    }
  }

  private boolean isChanged() {
    // If the current value is different from the original value,
    // then the value has changed.
    return (!this.getText().equals(originalValue));
  }

  private static String DEFAULT_VALUE = "";
  private ChangeListener changeListener = new ChangeListener();
  private String originalValue = DEFAULT_VALUE;
  private boolean hasChanged = false;
  private HasChangedStateChangeListener hasChangedStateChangeListener;
  private Border standardBorder;

  private void setHasChanged(boolean hasChanged) {
    if (this.hasChanged != hasChanged) {
      this.hasChanged = hasChanged;
      if (hasChangedStateChangeListener != null) hasChangedStateChangeListener.hasChangedStateChange(this, this.hasChanged);
      if (!inErrorState()) if (highlightIsChanged && hasChanged()) this.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
                           else this.setBorder(standardBorder);
      this.revalidate();
      this.repaint();
    }
  }

  public boolean hasChanged() {
    return hasChanged;
  }

  /**
   * setText fires document events against the old originalValue, so the changed flag is forced
   * back to false once the new original is stored.
   */
  public void initValue(String value) {
    this.setText(value);
    originalValue = value;
    resetInErrorState();
    setHasChanged(false);
  }

  public void setText(String t) {
    super.setText(t);
    resetInErrorState();
  }

  private boolean inErrorState = false;

  public boolean inErrorState() {
    return inErrorState;
  }

  public void setInErrorState() {
    inErrorState = true;
    this.setBorder(BorderFactory.createLineBorder(Color.RED, 2));
    this.revalidate();
    this.repaint();
  }

  public void resetInErrorState() {
    inErrorState = false;
    this.setBorder(standardBorder);
    this.revalidate();
    this.repaint();
  }

  protected void processFocusEvent(FocusEvent event) { // make the whole text get selected when this field gets focus (instead of leaving the cursor at the beginning of the field.)
    super.processFocusEvent(event);
    if (event.getID() == FocusEvent.FOCUS_GAINED) selectAll();
  }

  public static interface HasChangedStateChangeListener {
    public void hasChangedStateChange(OctetTextField octetTextField, boolean hasChanged);
  }

  // whether to show the blue box for changed fields.
  private boolean highlightIsChanged = true;
  /**
   * Only the border is affected; changed-state tracking and listener calls carry on as before.
   */
  public void setHightlightIsChanged(boolean highlightIsChanged) {this.highlightIsChanged = highlightIsChanged;}
}
