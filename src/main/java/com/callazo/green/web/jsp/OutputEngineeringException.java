/*
 * Exception carrying a numeric error code, which is passed to CJException, plus optional message
 * parameters; the one-argument constructor leaves the parameters null, so
 * getErrorMessageParameters may return null.
 */
package com.callazo.green.web.jsp;

import com.callazo.green.common.CJException;

/**
 * An Exception that holds useful property information.
 */

public class OutputEngineeringException extends CJException
{
   private String[] errorMessageParameters;
   
   public OutputEngineeringException(int errorNumber, String[] errorMessageParams)
   {
      super(errorNumber);
      errorMessageParameters = errorMessageParams;
   }

   public OutputEngineeringException(int errorNumber)
   {
      super(errorNumber);
      errorMessageParameters = null;
   }
   
   public String[] getErrorMessageParameters()
   {
      return errorMessageParameters;
   }
}
