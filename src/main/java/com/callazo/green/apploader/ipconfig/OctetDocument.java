/*
 * Keeps an IP address octet field to whole numbers from 0 to 255 by checking each insert against
 * the text it would produce. Valid inserts go through to PlainDocument and clear any tip. Invalid
 * ones are dropped, and a tip is shown below the owning component through the shared
 * ValidationPopup. Tip texts come from the LanguageInfo when one is set, otherwise from the
 * English defaults. When focus leaves the owner, the tip is hidden.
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

public class OctetDocument extends PlainDocument {
  public OctetDocument(JComponent owningComponent) {
    this(owningComponent, null);
  }

  public OctetDocument(JComponent owningComponent, LanguageInfo languageInfo) {
    this.owningComponent = owningComponent;
    this.owningComponent.addFocusListener(new MyFocusListener());
    this.languageInfo = languageInfo;
  }

  /**
   * The check runs on the full candidate text, not just the typed piece. With "25" present, typing
   * "6" at the end gives "256", which is rejected as above bounds, while typing "1" at the front
   * gives "125", which is kept. A non-number such as "2a" leaves both flags false and yields the
   * numeric tip.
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
    message = MessageFormat.format(message, new Object[] {new Integer(highBoundary.intValue() + 1)});
    return message;
  }

  private String getBelowBoundsValidationTip() {
    String message = DefaultBelowBoundsValidationTip;
    if (languageInfo != null) message = languageInfo.getText("ipconfig.validation-tip.below-boundary");
    // The value shown is one below the limit, so the default reads "must be greater than -1"; a
    // candidate such as "-3" parses and lands here.
    message = MessageFormat.format(message, new Object[] {new Integer(lowBoundary.intValue() - 1)});
    return message;
  }

  private class MyFocusListener implements FocusListener {
    public void focusGained(FocusEvent e) {}
    public void focusLost(FocusEvent e) { ValidationPopup.hideValidationTip(); }
  }

  public void setLanguageInfo(LanguageInfo languageInfo) {
    this.languageInfo = languageInfo;
  }

  private JComponent owningComponent;
  private LanguageInfo languageInfo;
  private static final String DefaultNumericValidationTip = "numeric values only";
  private static final String DefaultAboveBoundsValidationTip = "must be less than {0}";
  private static final String DefaultBelowBoundsValidationTip = "must be greater than {0}";
  private static Integer highBoundary = new Integer(255);
  private static Integer lowBoundary = new Integer(0);
}
