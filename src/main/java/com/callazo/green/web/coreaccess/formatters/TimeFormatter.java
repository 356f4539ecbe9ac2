package com.callazo.green.web.coreaccess.formatters;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This is used to convert a time displayed as hh:mm:ss:dd to a database value,
 * with checks to ensure seconds fields can't be greater than 59 etc.
 * Unknowns can be represented as *.
 */
public class TimeFormatter implements ValueFormatter {

   /**
    * Bit flags for the display mask; 15 combines all four fields, and the same bits select which
    * fields may hold a wildcard.
    */
   public static final int SHOW_HOURS = 1;
   public static final int SHOW_MINUTES = 2;
   public static final int SHOW_SECONDS = 4;
   public static final int SHOW_HUNDREDTHS = 8;

   private ListFormatter ampmListFormatter = null;

   String displayIfNull = null;

   private boolean showHours = true;
   private boolean showMinutes = true;
   private boolean showSeconds = true;
   private boolean showHundredths = true;
   private boolean showAMPM = false;
   private boolean allowWildcardHour = true;
   private boolean allowWildcardMinute = true;
   private boolean allowWildcardSecond = true;
   private boolean allowWildcardHundredth = true;
   private boolean useLeadingZeros = false;

   // Caches the time each time parseStrToTimeElements() is called.
   private CJTimeContent timeContent = null;

   public TimeFormatter() {
   }

   /**
    * Use leading zeros, default is no leading zeros.
    */
   public void setUseLeadingZeros(){
      this.useLeadingZeros = true;
   }

   /**
    * Caches the parsed time so the display methods can read it; a failed parse clears the cache,
    * so those methods then return the null display text.
    */
   private void parseStrToTimeElements(String strTime) throws CJDataValueException {
      // Always a new object, so a time that a caller handed to toDisplayString is not overwritten.
      timeContent = new CJTimeContent();
      
      try {
         this.timeContent = timeContent.parse(strTime);
      }
      catch (CJDataValueException ex) {
         timeContent = null;
         throw ex;
      }
   }

   /**
    * Gets the database value of the supplied time
    *
    * @param value the time to get the database value for, expected as the shown fields separated by ":"
    * @return the database value for the supplied time
    * @throws CJDataValueException if the value failed to be turned into a database value or any of the hh,mm,ss or dd fields have an invalid number in them, e.g. 24 for hours etc
    */
   @Override
   public String fromDisplayString(String value) throws CJDataValueException {
      // Guards the field list before any parsing starts: at least one time field must be shown,
      // and AM/PM adds one more token at the end.
      if (value == null) return value;

      //save the old values so they can be set if the users parts are not defined
      int oldHours = timeContent == null ? 0 : timeContent.hour;
      int oldMinutes = timeContent == null ? 0 : timeContent.minute;
      int oldSeconds = timeContent == null ? 0 : timeContent.second;
      int oldHundredths = timeContent == null ? 0 : timeContent.hundred;

      try {
         int numFieldsExpected = 0;
         if(showHours) numFieldsExpected++;
         if(showMinutes) numFieldsExpected++;
         if(showSeconds) numFieldsExpected++;
         if(showHundredths) numFieldsExpected++;
         if(numFieldsExpected == 0) throw new CJDataValueException("Invalid display format for time");
         if(showAMPM) numFieldsExpected++;

         // StringTokenizer skips empty tokens, so "1::3" counts as two fields and is rejected when
         // three are expected.
         StringTokenizer st = new StringTokenizer(value, ":");
         if(st.countTokens() != numFieldsExpected){ //not the right number of fields
            throw new CJDataValueException("Invalid time content \"" + value + "\" - missing required fields.");
         }

         String[] timeFields = new String[numFieldsExpected];
         for(int i = 0; i < numFieldsExpected; i++){
            timeFields[i] = st.nextToken();
         }

         StringBuffer sb = new StringBuffer(11);
         if(showHours){
            // 12-hour input becomes 24-hour: 12 PM stays 12, 1 PM gives 13, 12 AM gives 0. Any
            // suffix other than "PM" is taken as AM.
            if(showAMPM && !"*".equals(timeFields[0])){//need to parse t to an int and add 12 if needed
               int hours;
               try {
                  hours = Integer.parseInt(timeFields[0]);
               }
               catch (NumberFormatException nfe) {
                  throw new CJDataValueException("Invalid time content \"" + value + "\" - invalid hour field.");
               }
               if("PM".equals(timeFields[numFieldsExpected - 1])){// PM selected so we need to add 12 onto the hours
                  if(hours < 12){//needs to add 12 on - but only if it isn't 12
                     hours += 12;
                  }
               } else {//must be AM
                  if(hours == 12){//needs to set to 0
                     hours = 0;
                  }
               }
               sb.append(hours);
            } else {// no ampm, or wildcard
               if("*".equals(timeFields[0]) && !allowWildcardHour) throw new CJDataValueException("Wildcard not allowed for hour field");
               sb.append(timeFields[0]);
            }
         } else {
            // A hidden field keeps the value of the last parsed time; 255 marks a wildcard there
            // and is written back as "*".
            if(oldHours == CJTimeContent.ANY /*wildcard*/){
               sb.append("*");
            } else {
               sb.append(oldHours);
            }
         }
         sb.append(":");
         if(showMinutes){
            // Index of the minute token: 1 when hours come first, otherwise 0.
            int minutePosition = 0;
            if(showHours) minutePosition = 1;//skip hours
            if("*".equals(timeFields[minutePosition]) && !allowWildcardMinute) throw new CJDataValueException("Wildcard is not allowed for minute field.");
            sb.append(timeFields[minutePosition]);
         } else {
            if(oldMinutes == CJTimeContent.ANY /*wildcard*/){
               sb.append("*");
            } else {
               sb.append(oldMinutes);
            }
         }
         sb.append(":");
         if(showSeconds){
            // Each shown field before seconds moves the index on by one.
            int secondPosition = 0;
            if(showMinutes) secondPosition++;//skip minutes
            if(showHours) secondPosition++;//skip hours too
            if("*".equals(timeFields[secondPosition]) && !allowWildcardSecond) throw new CJDataValueException("Wildcard is not allowed for second field.");
            sb.append(timeFields[secondPosition]);
         } else {
            if(oldSeconds == CJTimeContent.ANY /*wildcard*/){
               sb.append("*");
            } else {
               sb.append(oldSeconds);
            }
         }
         sb.append(":");
         if(showHundredths){
            int hundredsPosition = 0;
            if(showSeconds) hundredsPosition++;//skip seconds
            if(showMinutes) hundredsPosition++;//skip minutes too
            if(showHours) hundredsPosition++;//finally skip hours too
            if("*".equals(timeFields[hundredsPosition]) && !allowWildcardHundredth) throw new CJDataValueException("Wildcard is not allowed for hundredth field.");
            sb.append(timeFields[hundredsPosition]);
         } else {
            if(oldHundredths == CJTimeContent.ANY /*wildcard*/){
               sb.append("*");
            } else {
               sb.append(oldHundredths);
            }
         }
         // The string is always rebuilt as four fields, e.g. "3:15:*:0", and must parse before the
         // range checks below read timeContent.
         parseStrToTimeElements(sb.toString());// sets hour, minute etc values
         value = sb.toString();
      }
      catch (CJDataValueException dvex) {
         // Input containing the null display text maps to a null database value instead of an
         // error.
         if (getDisplayIfValueNull() != null)
            if (value.indexOf(getDisplayIfValueNull()) >= 0)
               return null;

         throw dvex;
      }

      // check data ranges
      if (timeContent.hour > 23 && timeContent.hour != CJTimeContent.ANY)
         throw new CJDataValueException("Invalid number of hours " + timeContent.hour);
      // 0xff is the wildcard marker, so it passes every range check.
      if (timeContent.minute > 59 && timeContent.minute != CJTimeContent.ANY)
         throw new CJDataValueException("Invalid number of minutes " + timeContent.minute);
      if (timeContent.second > 59 && timeContent.second != CJTimeContent.ANY)
         throw new CJDataValueException("Invalid number of seconds " + timeContent.second);
      if (timeContent.hundred > 99 && timeContent.hundred != CJTimeContent.ANY)
         throw new CJDataValueException("Invalid number of hundredths " + timeContent.hundred);

      return value;
   }

   /**
    * Display a time thats in an attributes value format
    *
    * @param time the time to display
    * @return the String representation of the supplied time object.
    */
   public String toDisplayString(CJTimeContent time){
      // Replaces the cached time, which the next fromDisplayString call uses to fill hidden
      // fields.
      this.timeContent = time;//copy to the cached time so the display methods use it
      return toDisplayString();
   }

   @Override
   public String toDisplayString(String value) {
      if (value == null) return getDisplayIfValueNull();

      try {
         parseStrToTimeElements(value);
      }
      catch (CJDataValueException e) {
         return getDisplayIfValueNull();
      }

      return toDisplayString();
   }

   private String toDisplayString(){
      return this.getTimeAsString() + (this.showsAMPM() ? (" " + this.getTimeSuffixAsString()) : "");
   }

   public String getTimeAsString(String value){
      if (value == null) return getDisplayIfValueNull();

      try {
         parseStrToTimeElements(value);
      }
      catch (CJDataValueException e) {
         return getDisplayIfValueNull();
      }

      return getTimeAsString();
   }

   private String getTimeAsString(){
      if (timeContent == null) return this.getDisplayIfValueNull();

      StringBuffer time = new StringBuffer();

      if (showHours){
         if (timeContent.hour == CJTimeContent.ANY) time.append("*");
         else if (this.showsAMPM()){
            // Hour 0 shows as 12 and hours above 12 drop by 12, so 13 shows as 1 and 12 stays 12.
            if (timeContent.hour == 0) time.append("12");
            else if (timeContent.hour > 12) appendInt(time, timeContent.hour-12, useLeadingZeros);
            else appendInt(time, timeContent.hour, useLeadingZeros);
         }
         else appendInt(time, timeContent.hour,useLeadingZeros);
         // A separator is added only when a later field follows, so no trailing ":" is left.
         if (showMinutes | showSeconds | showHundredths)
            time.append(":");
      }

      if (showMinutes){
         if (timeContent.minute == CJTimeContent.ANY) time.append("*");
         else appendInt(time, timeContent.minute, showHours | useLeadingZeros);
         if (showSeconds | showHundredths)
            time.append(":");
      }

      if (showSeconds){
         if (timeContent.second == CJTimeContent.ANY) time.append("*");
         else appendInt(time, timeContent.second, showMinutes | useLeadingZeros);
         if (showHundredths)
            time.append(":");
      }

      if (showHundredths){
         if (timeContent.hundred == CJTimeContent.ANY) time.append("*");
         else appendInt(time, timeContent.hundred, showSeconds| useLeadingZeros);
      }

      return time.toString();
   }

   private void appendInt(StringBuffer buff, int val, boolean leadingZeroIfNeeded) {
      // Only values 0 to 9 get the pad, so the result is at most two digits for values below 100.
      if(val < 10 && leadingZeroIfNeeded) buff.append('0');
      buff.append(val);
   }

   public String getTimeSuffixAsString(String value){
      if (value == null) return getDisplayIfValueNull();

      try {
         parseStrToTimeElements(value);
      }
      catch (CJDataValueException e) {
         return getDisplayIfValueNull();
      }

      return getTimeSuffixAsString();
   }
   
   private String getTimeSuffixAsString(){
      if (timeContent == null) return this.getDisplayIfValueNull();
      // Hour 12 and above is PM; the wildcard 255 also counts as PM. This needs the AM/PM list to
      // have been set.
      boolean pmValue = timeContent.hour >= 12;
      return this.ampmListFormatter.toDisplayString(pmValue ? "PM" : "AM");
   }

   @Override
   public void setDisplayIfValueNull(String valueIfNull) {
      this.displayIfNull = valueIfNull;
   }

   @Override
   public String getDisplayIfValueNull() {
      return this.displayIfNull;
   }

   public void setDisplayFormat(String format, boolean localeUsesAMPM) {
      // Text that is not a number falls back to 15, which shows every field.
      int what = 15;//default to show everything

      if (format != null) {
         try {
            what = Integer.parseInt(format);
         }
         catch (NumberFormatException nfe) {
         }
      }

      showHours = ((what & SHOW_HOURS) != 0);
      showMinutes = ((what & SHOW_MINUTES) != 0);
      showSeconds = ((what & SHOW_SECONDS) != 0);
      showHundredths = ((what & SHOW_HUNDREDTHS) != 0);
      // AM/PM is enabled only when hours are shown, since the suffix qualifies the hour.
      showAMPM = localeUsesAMPM & showHours;
   }
   
   /**
    *
    * @param whatMask a bitmask that defines what the formatter should display, from {@link #SHOW_HOURS}, {@link #SHOW_MINUTES}, {@link #SHOW_SECONDS} and {@link #SHOW_HUNDREDTHS}
    * @param locale the locale to get translations for AM and PM suffixes from
    * @param timeFormat if true then the AM/PM suffix will display, and the formatter will display 12 hour time.
    * If timeFormat is false, then the formatter displays 24 hour time.
    */
   public void setDisplayFormat(int whatMask, Locale locale, boolean timeFormat){
      showHours = ((whatMask & SHOW_HOURS) != 0);
      showMinutes = ((whatMask & SHOW_MINUTES) != 0);
      showSeconds = ((whatMask & SHOW_SECONDS) != 0);
      showHundredths = ((whatMask & SHOW_HUNDREDTHS) != 0);
      showAMPM = timeFormat;//if the format is 12 hour, then display the AM/PM suffix
      // The list maps internal "AM"/"PM" to locale text. If timeFormat is false, the previous list
      // is kept.
      if(showAMPM){//need to create a list formatter to translate into current locale
         PropertyResource pr = new PropertyResource(locale, "ButtonText");
         LinkedHashMap<String, String> list = new LinkedHashMap<String, String>(2);//key = internal value, value = display value
         list.put("AM", pr.lookup("AM"));// internal value = AM, display = (locale specific AM)
         list.put("PM", pr.lookup("PM"));// internal value = PM, display = (locale specific PM)
         setAMPMList(new ListFormatter(list));
      }
   }

   public void setWildcards(String wildcards) {
      // Text that is not a number gives 0, so wildcards are then refused in every field.
      int where = 0;//default to no wildcards

      if (wildcards != null) {
         try {
            where = Integer.parseInt(wildcards);
         }
         catch (NumberFormatException nfe) {
         }
      }

      allowWildcardHour = (where & SHOW_HOURS) == SHOW_HOURS;
      allowWildcardMinute = (where & SHOW_MINUTES) == SHOW_MINUTES;
      allowWildcardSecond = (where & SHOW_SECONDS) == SHOW_SECONDS;
      allowWildcardHundredth = (where & SHOW_HUNDREDTHS) == SHOW_HUNDREDTHS;
   }

   public String getDisplayFormatString() {
      StringBuffer str = new StringBuffer();

      if (showHours) {
         str.append("hh");
         if (showMinutes || showSeconds || showHundredths) str.append("_");
      }

      if (showMinutes) {
         str.append("mm");
         if (showSeconds || showHundredths) str.append("_");
      }

      if (showSeconds) {
         str.append("ss");
         if (showHundredths) str.append("_");
      }

      if (showHundredths) {
         str.append("dd");
      }

      // A trailing "_" is always appended, e.g. mask 3 gives "hh_mm_".
      str.append("_");

      return str.toString();
   }

   public boolean showsHours() {
      return showHours;
   }

   public boolean showsMinutes() {
      return showMinutes;
   }

   public boolean showsSeconds() {
      return showSeconds;
   }

   public boolean showsHundredths() {
      return showHundredths;
   }

   public boolean showsAMPM(){
      return showAMPM;
   }

   public void setAMPMList(ListFormatter lFormatter) {
      this.ampmListFormatter = lFormatter;
   }

   public ListFormatter getListFormatter(){
      return this.ampmListFormatter;
   }

}
