/*
 * Represents one baud rate entry for an enumeration field. The integer value is paired with its
 * decimal text, which is used as the display label, and with a flag telling whether the rate is an
 * approved value.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;

public class BaudRateChoice implements EnumerationEditorField.EnumerationChoice<Integer> {
  private Integer rate;
  private String rateAsString;
  private boolean isApprovedValue;

  public BaudRateChoice(int rate, boolean isApprovedValue) {
    this.rate = rate;
    // Built once here, so toString returns the same text every time, for example "9600" for a rate
    // of 9600.
    rateAsString = Integer.toString(rate);
    this.isApprovedValue = isApprovedValue;
  }

  public Integer getValue() {
    return rate;
  }

  public boolean isApprovedValue() { return isApprovedValue; }

  public String toString() {
    return rateAsString;
  }

}
