/*
 * Pairs a Locale with a complete-translation flag and orders entries complete first, then by
 * display name.
 */
package com.callazo.salamander.foundation.project;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class SupportedLocale implements Comparable {
   private Locale locale;
   private boolean isCompleteTranslation;

   public SupportedLocale(Locale locale, boolean isCompleteTranslation) {
      this.locale = locale;
      this.isCompleteTranslation = isCompleteTranslation;
   }

   public Locale getLocale() {
      return locale;
   }

   public boolean isCompleteTranslation() {
      return isCompleteTranslation;
   }

   @java.lang.Override
   public boolean equals(Object otherLocale) {
      // Equal only when both the locale and the flag match.
      if (otherLocale instanceof SupportedLocale otherSupportedLocale){
         return (this.locale.equals(otherSupportedLocale.getLocale()) && isCompleteTranslation == otherSupportedLocale.isCompleteTranslation());
      }
      else
         return false;
   }

   @java.lang.Override
   public int compareTo(@NotNull Object otherObject) {
      // Stays 0 for another type or an equal entry.
      int compare = 0;
      if (otherObject instanceof SupportedLocale otherSupportedLocale){
         if (!equals(otherSupportedLocale)){
            // Complete translations sort first, then by display name
            compare = Boolean.compare(otherSupportedLocale.isCompleteTranslation(), this.isCompleteTranslation);
            // If this is complete and the other is not, Boolean.compare(false, true) is -1, so
            // this sorts first.
            if (compare == 0){
               // Display names follow the JVM default locale, so the order can change with it.
               compare = this.locale.getDisplayName().compareTo(otherSupportedLocale.getLocale().getDisplayName());
            }
         }
      }
      return compare;
   }
}
