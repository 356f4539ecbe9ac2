/*
 * Integer-only text model that accepts an edit only when the whole resulting text parses as an int
 * from 0 to 0xFFFF (65535). insertString builds the would-be text and checks it. It then either
 * passes the insert on to PlainDocument or drops it and shows a tip on the owning component
 * through the shared ValidationPopup. Tip texts come from the LanguageInfo when one is set,
 * otherwise from the English defaults with the limit formatted in. A focus listener added to the
 * owner hides any tip when focus leaves it.
 */
package com.callazo.green.apploader.ipconfig;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.MessageFormat;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NetworkNumberDocument extends PlainDocument {
  public NetworkNumberDocument(JComponent owningComponent) {
    this(owningComponent, null);
  }

  public NetworkNumberDocument(JComponent owningComponent, LanguageInfo languageInfo) {
    this.owningComponent = owningComponent;
    this.owningComponent.addFocusListener(new MyFocusListener());
    this.languageInfo = languageInfo;
  }

  /**
   * Rejected text is dropped quietly: no exception leaves this method and the document stays as it
   * was. The two flags record which check failed so the catch block can pick the tip, and a parse
   * failure leaves both false. Example: with "65" present, inserting "536" at offset 2 gives
   * "65536", which is above 65535, so the insert is skipped and the above-bounds tip shows.
   * Inserting "" into an empty document parses "" and fails, which gives the numeric tip.
   */
  public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
    boolean aboveBoundary = false;
    boolean belowBoundary = false;
    try {
      StringBuffer testBuffer = new StringBuffer(this.getText(0, this.getLength()));
      testBuffer.insert(offset, string);
      String testString = testBuffer.toString();
      int value = Integer.valueOf(testString).intValue(); // detect a malformed number
      if (belowBoundary = (value < this.lowBoundary.intValue())) throw new NumberFormatException("Number out of bounds");
      // detect value above limit
      if (aboveBoundary = (value > this.highBoundary.intValue())) throw new NumberFormatException("Number out of bounds");
      super.insertString(offset, string, attributes);
      ValidationPopup.hideValidationTip();
    } catch (NumberFormatException e) {
      if (aboveBoundary) ValidationPopup.popupValidationTip(owningComponent, getAboveBoundsValidationTip());
      else if (belowBoundary) ValidationPopup.popupValidationTip(owningComponent, getBelowBoundsValidationTip());
      else ValidationPopup.popupValidationTip(owningComponent, getNumericValidationTip());
    }
  }

  private String getNumericValidationTip() {
    if (languageInfo != null) return languageInfo.getText("ipconfig.validation-tip.numeric-values-only");
    else return DefaultNumericValidationTip;
  }

  private String getAboveBoundsValidationTip() {
    String message = DefaultAboveBoundsValidationTip;
    if (languageInfo != null) message = languageInfo.getText("ipconfig.validation-tip.above-boundary");
    // Reports the first rejected value, highBoundary + 1, so the default reads "must be less than
    // 65536".
    message = MessageFormat.format(message, new Object[]{new Integer(highBoundary.intValue() + 1)});
    return message;
  }

  private String getBelowBoundsValidationTip() {
    String message = DefaultBelowBoundsValidationTip;
    if (languageInfo != null) message = languageInfo.getText("ipconfig.validation-tip.below-boundary");
    message = MessageFormat.format(message, new Object[]{new Integer(lowBoundary.intValue() - 1)});
    return message;
  }

  private class MyFocusListener implements FocusListener {
    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
      ValidationPopup.hideValidationTip();
    }
  }

  public void setLanguageInfo(LanguageInfo languageInfo) {
    this.languageInfo = languageInfo;
  }

  private JComponent owningComponent;
  private LanguageInfo languageInfo;
  private static final String DefaultNumericValidationTip = "numeric values only";
  private static final String DefaultAboveBoundsValidationTip = "must be less than {0}";
  private static final String DefaultBelowBoundsValidationTip = "must be greater than {0}";
  private static Integer highBoundary = new Integer(0xFFFF);
  private static Integer lowBoundary = new Integer(0);
}
