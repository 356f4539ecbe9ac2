package com.callazo.green.web.servlets.lvl5.util;

import com.callazo.green.common.CJPrintWriterElement;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

/**
 * Allows a supporting class to output itself directly to a
 * PrintWriter object.
 * 
 */
public class JscriptPrintWriter implements JscriptMsg
{
   private CJPrintWriterElement object;

   /**
    * Constructor.
    *
    * @param object the object which knows how to output itself to a
    *               PrintWriter.
    */
   public JscriptPrintWriter(CJPrintWriterElement object)
   {
      this.object = object;
   }

   public void encodeHtml(PrintWriter out)
   {
      // Output is delegated wholly to the wrapped element.
      object.outputElement(out);
   }   

   public void encodeHtml(JspWriter out) throws IOException
   {
       // Only PrintWriter output is supported; JscriptMsgList.jspWrite swallows this exception, so
       // such an item is skipped there.
       throw new IOException("invalid use of encodeHTML!");
   }

   public boolean hasInsertOrder()
   {
      // False means JscriptMsgList always appends this at the end in arrival order.
      return false;
   }

   public boolean insertBefore(Class testClass)
   {
      return false;
   }
}
