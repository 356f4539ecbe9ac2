/*
 * A checked CJException that carries, besides its message, a string of the objects concerned, read
 * back through getParameterString.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.common.CJException;

public class NetworkVisibilityException extends CJException
{

      String objectlist;

      public NetworkVisibilityException(String msg, String lst)
      {
            super(msg);
            objectlist = lst;
       }

      public String getParameterString()
      {
            return objectlist;
      }
}
