/*
 * Supplies the opening and closing NOBR tags that callers write around a group of elements.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.web.coreaccess.PrimitiveBinder;

public class GroupNoBreak
{
   public GroupNoBreak(PrimitiveBinder primBinder)
   {
   }

   public String begin()
   {
      return "<NOBR>";
   }

   public String end()
   {
      return "</NOBR>";
   }
}
