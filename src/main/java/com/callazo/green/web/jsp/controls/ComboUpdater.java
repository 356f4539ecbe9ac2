/*
 * Writes the script call that refreshes a combo control from an association's last value,
 * optionally formatting it for display; values sent to the core pass through unchanged.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJIO;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValueFormatter;

import java.io.IOException;
import java.io.Writer;

public class ComboUpdater extends AbstractUpdater
{
   private ValueFormatter formatter;
   private boolean usesConvertableHtml = false;
   
   public void generateUpdateCode(Association assoc, Writer writer)
      throws CJDataValueException
   {
      SingleValuedAssociation primAssoc = (SingleValuedAssociation)assoc;
      String displayValue;

      if (formatter == null)
         displayValue = primAssoc.getLastValue();
      else
         displayValue = formatter.toDisplayString(primAssoc.getLastValue());

      // A null display value, whether there is no value or the formatter returned null, is shown
      // as "?", while the master value argument still becomes the literal null.
      if (displayValue == null)
         displayValue = "?";
      
      try
      {
         String masterValue = null;
         
         if (primAssoc.getLastValue() == null)
         {
            masterValue = "null";
         }
         else
         {
            masterValue = "\"" + CJIO.js(primAssoc.getLastValue()) + "\"";
         }
         
         // Arguments: association id, updater id, the raw value quoted after CJIO.js, the display
         // text after CJIO.js, and the convertable-HTML flag.
         writer.write("\n\r" + "window.updateCombo(\"" + primAssoc.getId() + "\", \"" + this.getId() +
                          "\", " + masterValue + ", " + "\"" + CJIO.js(displayValue) + "\", " + 
                          usesConvertableHtml + ");");
      }
      catch (IOException e)
      {
         // Write failures are rethrown as CJDataValueException, with the IOException text in the
         // message.
         throw new CJDataValueException("Could not write to the writer provided: " + e);
      }
   }

   /**
    * Returns the value as given; no conversion is applied before it goes to the core.
    */
   public String formatValueForCore(String value)
      throws CJDataValueException
   {
      return value; 
   }

   public void setFormatter(ValueFormatter valFormatter)
   {
      formatter = valFormatter;
   }
   
   public ValueFormatter getFormatter()
   {
      return formatter;
   }
   
   public void setUsesConvertableHtml(boolean usesConvertable)
   {
      usesConvertableHtml = usesConvertable;
   }
   
   public boolean usesConvertableHtml()
   {
      return usesConvertableHtml;
   }
}
