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
 * Text field that remembers its original text and reports when its contents differ from it,
 * drawing a blue border while changed and a red one while in error.
 */
public class NetworkNumberField extends JTextField {
  private NetworkNumberField() {
  }

  public NetworkNumberField(HasChangedStateChangeListener hasChangedStateChangeListener) {
    this.hasChangedStateChangeListener = hasChangedStateChangeListener;
    standardBorder = this.getBorder();
    this.setHorizontalAlignment(this.RIGHT);
    // Passing null installs the change listener on the default document JTextField already
    // created.
    setDocument(null);
  }

  public void paint(Graphics graphics) {
    // The border is reset on every paint unless in error, so a red error border set by
    // setInErrorState is kept on the next repaint.
    if (!inErrorState()) if (hasChanged()) this.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
                         else this.setBorder(standardBorder);
    super.paint(graphics);
  }

  protected class ChangeListener implements DocumentListener {
    public void changedUpdate(DocumentEvent documentEvent) {
      resetInErrorState();
      // Every edit clears the error state and recomputes changed-ness against the original text.
      setHasChanged(isChanged());
    }

    public void removeUpdate(DocumentEvent documentEvent) {
      resetInErrorState();
      setHasChanged(isChanged());
    }

    public void insertUpdate(DocumentEvent documentEvent) {
      resetInErrorState();
      setHasChanged(isChanged());
    }
  }

  /**
   * Moves the change listener to the new document; a null document keeps the current one.
   *
   * @see javax.swing.text.JTextComponent#setDocument(javax.swing.text.Document)
   */
  public void setDocument(Document document) {
    // A null document keeps the current one.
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
      // The changed border is only applied when not in error, so a red error border is not
      // overwritten here.
      if (!inErrorState()) if (hasChanged()) this.setBorder(BorderFactory.createLineBorder(Color.BLUE, 2));
                           else this.setBorder(standardBorder);
      this.revalidate();
      this.repaint();
    }
  }

  public boolean hasChanged() {
    return hasChanged;
  }

  /**
   * The text is set before originalValue is updated, so the document events fired by setText
   * compare against the old value; setHasChanged(false) afterwards brings the flag back into line.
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

  /**
   * Selection runs after the normal focus handling so the caret placement done there does not undo
   * it.
   */
  protected void processFocusEvent(FocusEvent event) { // make the whole text get selected when this field gets focus (instead of leaving the cursor at the beginning of the field.)
    super.processFocusEvent(event);
    if (event.getID() == FocusEvent.FOCUS_GAINED) selectAll();
  }

  public static interface HasChangedStateChangeListener {
    public void hasChangedStateChange(NetworkNumberField networkNumberField, boolean hasChanged);
  }
}
