/*
 * Builds date and date-time formats from two integer settings, Date_Format and Time_Format, read
 * from the config tree under /trees/config/system. Each public getter calls one of two pattern
 * builders. The builders pick the field order from the date setting, join numeric fields with a
 * locale separator and may append a time pattern chosen by the time setting. A setting that is
 * missing, empty or 0 is replaced by a locale default, which is written back and committed. Only
 * the report builder honours the leading-zeros flag.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class SystemDateTimeHelper {

  /**
   * Date plus time, with the month spelled out for orders 1 and 2; for example, order 1 with time
   * format 1 gives MMM dd, yyyy h:mm:ss a.
   */
  public static DateFormat getSystemDateFormat() {
    return getFormatHelper(true, false);
  }

  public static DateFormat getSystemDateNumericFormat() {
    return getFormatHelper(true, true);
  }

  /**
   * Unlike getSystemDateNumericFormat, digits are padded only when the reports_leading_zeros
   * setting is true.
   */
  public static DateFormat getSystemDateNumericFormatForFooter() {
    return getReportFormatHelper(true, true);
  }

  public static DateFormat getSystemDateOnlyNumericFormat() {
    return getFormatHelper(false, true);
  }
  
  public static DateFormat getReportFormatHelper(boolean elevateTime, boolean numeric){
    // The pattern starts empty and is applied once it is built; the system locale supplies month
    // names and the AM/PM marker.
    SimpleDateFormat newFormat = new SimpleDateFormat("", LanguageManager.getSystemLocale());
    StringBuffer pattern = new StringBuffer();
    
    // Read here for the date part; getReportTimeFormatString reads the same setting again for the
    // time part.
    boolean use_leading_zeros_for_date = isLeadingZeroesNeeded();

    int dateFormat = getDateFormat();
    switch (dateFormat) {
      case 1: // month, day, year
        if (numeric) {
          if (use_leading_zeros_for_date)
            appendParts(pattern, "MM", "dd", "yyyy");
          else
            appendParts(pattern, "M", "d", "yyyy");
        } else {
          pattern.append("MMM dd, yyyy");
        }
        break;
      case 2: // day, month, year
        if (numeric) {
          if (use_leading_zeros_for_date)
            appendParts(pattern, "dd", "MM", "yyyy");
          else
            appendParts(pattern, "d", "M", "yyyy");
        } else {
          pattern.append("dd MMM, yyyy");
        }
        break;
      case 3: // year, month, day
        // Year-first order is always numeric, so the numeric flag has no effect here.
        if(use_leading_zeros_for_date)
          appendParts(pattern, "yyyy", "MM", "dd");
        else
          appendParts(pattern, "yyyy", "M", "d");
        break;
      default:
        // Any other setting value yields the literal text ??? because '?' is not a pattern letter.
        pattern.append("???");
        break;
    }

    if (elevateTime) {
        pattern.append(" ");
        pattern.append(getReportTimeFormatString());
    }

    newFormat.applyPattern(pattern.toString());
    return newFormat;
  }

  /**
   * Chooses the order the same way as getReportFormatHelper, but numeric day and month are always
   * two digits, and the time comes from getTimeFormatString, which never pads the hour.
   */
  private static DateFormat getFormatHelper(boolean elevateTime, boolean numeric) {
    SimpleDateFormat newFormat = new SimpleDateFormat("", LanguageManager.getSystemLocale());
    StringBuffer pattern = new StringBuffer();

    int dateFormat = getDateFormat();
    switch (dateFormat) {
      case 1: // month, day, year
        if (numeric) {
          appendParts(pattern, "MM", "dd", "yyyy");
        } else {
          pattern.append("MMM dd, yyyy");
        }
        break;
      case 2: // day, month, year
        if (numeric) {
          appendParts(pattern, "dd", "MM", "yyyy");
        } else {
          pattern.append("dd MMM, yyyy");
        }
        break;

      case 3: // year, month, day
        appendParts(pattern, "yyyy", "MM", "dd");
        break;
      default:
        pattern.append("???");
        break;
    }

    if (elevateTime) {
      pattern.append(" ");
      pattern.append(getTimeFormatString());
    }

    newFormat.applyPattern(pattern.toString());
    return newFormat;
  }

  /**
   * Joins three pattern parts with the locale's after_month text between each pair; with a
   * separator of -, for example, MM, dd, yyyy becomes MM-dd-yyyy.
   */
  private static void appendParts(StringBuffer pattern, String part1, String part2, String part3) {
    String after_month = new PropertyResource(LanguageManager.getSystemLocale(), "main").lookup("after_month");
    pattern.append(part1);
    pattern.append(after_month);
    pattern.append(part2);
    pattern.append(after_month);
    pattern.append(part3);
  }

  /**
   * A failure to read the setting counts as false, so padding is off unless the setting is on.
   */
  public static boolean isLeadingZeroesNeeded() {
    boolean use_leading_zeros_for_date;
    try {
      use_leading_zeros_for_date = CoreDataSession.getBooleanAttribute("/trees/config/system/reports_leading_zeros", CoreNode.VALUE, false);
    } catch (CJException e) {
      use_leading_zeros_for_date = false;
    }
    return use_leading_zeros_for_date;
  }

  /**
   * Setting 1 selects a 12-hour clock with AM/PM marker; any other value selects a 24-hour clock.
   */
  public static String getTimeFormatString() {
    int timeFormat;
    timeFormat = getTimeFormat();
    if (timeFormat == 1)
      return "h:mm:ss a";
    else
      return "H:mm:ss";
  }

  /**
   * Pads the hour to two digits only when the leading-zeros setting is on; minutes and seconds are
   * always two digits.
   */
  public static String getReportTimeFormatString() {
    int timeFormat;
    timeFormat = getTimeFormat();
    if (timeFormat == 1)
      return isLeadingZeroesNeeded() ? "hh:mm:ss a" : "h:mm:ss a";
    else
      return isLeadingZeroesNeeded() ? "HH:mm:ss" : "H:mm:ss";
  }

  public static int getTimeFormat() {
    return getFormat("Time_Format");
  }

  public static boolean uses12HourTimeFormat() {
    return (getTimeFormat() == 1);
  }

  public static int getDateFormat() {
    return getFormat("Date_Format");
  }

  /**
   * Returns 1 when opening the session, finding the node or reading it throws a CJException.
   */
  private static int getFormat(String format) {
    int retVal = 1;
    try (CoreDataSession cds = CoreDataSession.open(5)) {
      // Node names are the lowercased setting names; for example, Date_Format reads
      // /trees/config/system/date_format.
      CoreNode node = cds.getRoot().evalToNode("/trees/config/system/" + format.toLowerCase());
      retVal = extractFormatFromNode(node, format);
    } catch (CJException ignored) {
    }
    return retVal;
  }

  private static int extractFormatFromNode(CoreNode node, String format) throws CJDataValueException {
    int retVal;
    String curVal = node.getValueString();
    if (curVal == null || "".equalsIgnoreCase(curVal) || "0".equalsIgnoreCase(curVal)) {
      String value = lookupFormat(format);
      // Unset values are replaced by the locale default and committed, so later reads take the
      // stored branch.
      retVal = setIntValueAndCommit(value, node);
    } else {
      retVal = node.asInteger().getValue();
    }
    return retVal;
  }

  private static String lookupFormat(String format) {
    PropertyResource mainPr = new PropertyResource(LanguageManager.getSystemLocale(), "main");
    String value;
    if ("Date_Format".equalsIgnoreCase(format))
      value = processDateFormat(mainPr);
    else
      value = mainPr.lookup(format);
    return value;
  }

  /**
   * Maps locale position hints to a date order: Month_Position 0 gives 1 (month first), otherwise
   * Year_Position 2 gives 2 (day first), and anything else gives 3 (year first).
   */
  private static String processDateFormat(PropertyResource mainPr) {
    String value = mainPr.lookup("Month_Position");
    if ("0".equalsIgnoreCase(value)) // then month is in the 1st position
      value = "1";
    else {
      value = mainPr.lookup("Year_Position");
      if ("2".equalsIgnoreCase(value)) // then day is in the 1st position
        value = "2";
      else
        value = "3";
    }
    return value;
  }

  private static int setIntValueAndCommit(String value, CoreNode node) {
    int retVal;
    retVal = Integer.parseInt(value);
    node.asInteger().setValue(retVal);
    node.getSession().commit();
    return retVal;
  }
}
