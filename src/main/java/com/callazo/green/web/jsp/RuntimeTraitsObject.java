package com.callazo.green.web.jsp;

import java.io.Writer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public interface RuntimeTraitsObject
{
   /**
    * Renders this object's output for the current request into out.
    */
   public void write(Writer out, PageContext pageContext)
   throws JspException;
   
   // Most likely the constructed output changes with each request, as opposed to
   // the compiled default meta data/state (configured via tag attributes)
   public boolean hasPrimitiveIDs();
}
