/*
 * Resets the shared modem pool when modem_action is "resetmodems"; any other value does nothing.
 */
package com.callazo.green.web.servlets.lvl5.commands;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ModemManager;

public class Modems extends AbstractCommand
{
      private static final CJTrace trace = new CJTrace(Modems.class);

      public void execute()
    {
            String modemAction = request.getParameter("modem_action");
          if (modemAction.equals("resetmodems"))
          {
              ModemManager.resetModemPool();
              // The trace entry is written after the reset returns, and only when general tracing
              // is on.
              if ( trace.general )
                  trace.info("resetting modem pool");
          }
    }
}
