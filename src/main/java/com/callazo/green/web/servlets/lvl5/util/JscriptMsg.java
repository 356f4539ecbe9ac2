/*
 * Contract for script messages: each writes itself to a PrintWriter or JspWriter and may ask to
 * precede messages of a given class.
 */
package com.callazo.green.web.servlets.lvl5.util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.jsp.JspWriter;

/**
 * JscriptMsg response
 */
public interface JscriptMsg
{
   public void encodeHtml(PrintWriter out);
   public void encodeHtml(JspWriter out) throws IOException;

   public boolean hasInsertOrder();
   public boolean insertBefore(Class testClass);
}
