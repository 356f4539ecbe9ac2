/*
 * Base updater that stores a copy of a control's parameter values and an id; the control type is
 * read from slot 7.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.web.coreaccess.Updater;

public abstract class AbstractUpdater
   implements Updater
{
   private String[] paramVals;
   private String id;

   public void setParameterValues(String[] parameterValues)
   {
      // keep a private copy of the caller's values
      String[] clone = new String[parameterValues.length];

      System.arraycopy(parameterValues,0,clone,0,clone.length);

      paramVals = clone;
   }

   public String[] getParameterValues()
   {
      if (paramVals == null)
         return null;

      // Clears slots 0 and 8 in the stored array itself and returns that array, so callers share
      // it; at least nine values must be stored.
      paramVals[0] = null;
      paramVals[8] = null;

      return paramVals;
   }

   public String getControlType()
   {
      if (paramVals != null && paramVals.length>7)
         return paramVals[7];

      return null;
   }

   public String getId()
   {
      return id;
   }

   public void setId(String id)
   {
      this.id = id;
   }
}
