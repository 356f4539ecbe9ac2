/*
 * A connection-status command prints either summary or verbose statistics for all comm
 * connections. Given a connection name, it prints that connection's parameters or its connection
 * points in the current node's session. The order of the arguments picks the mode, and every path
 * writes to stdout and returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Iterator;
import java.util.List;

public class Connstat extends CoreBuiltinBase
{
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_COMMON;
        info.userPriv = 0xfc ;
        info.description = "Displays statistics regarding all comm connections.";
        info.usage       = "connstat [-v] ........................ displays statistics\r\n" +
                           "connstat <connName> [pts] ........ Lists connection points\r\n" +
                           "connstat <connName> [pars] .. show parameters of connection\r\n";
    }


    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    public int builtinMain()
    {

        // When -v is given, no connection name is read, so the named-connection path cannot be
        // reached together with -v.
        boolean verbose = nextStringArgIs("-v");
        String  connName = "";
        if ( ! verbose )
            connName = nextStringArg("");
        if ( connName.equals(""))
          {
          if ( verbose )
              {
              // Verbose mode prints the detailed connection status first and the statistics block
              // after it.
              CommunicationsInformation.appendConnectionStatusVerbose(stdout);
              CommunicationsInformation.appendStatusWithStatistics(stdout);
              }
          else
              {
              CommunicationsInformation.appendConnectionStatus(stdout);
              }
          }
        else
            {
            Connection conn = ConnectionManager.getConnection(connName);
            // The second word defaults to "pars" and is read before the null check. Any word other
            // than "pts" or "pars" prints nothing.
            String arg  = nextStringArg("pars");
            if (conn != null)
                {
                if (arg.equals("pts"))
                    {

                    // Points are found relative to the current node's session. Each element is
                    // cast to CoreNode and printed through its toString.
                    List points  = conn.findMyConnectionPoints(currentNode.getSession());
                    stdout.println("Connection has " + points.size() + " connection points.  They are: ");
                    Iterator iter = points.iterator();
                    while ( iter.hasNext() )
                          {
                          CoreNode network = (CoreNode) iter.next();
                          stdout.println("" + network);

                          }
                    }
                else if (arg.equals("pars"))
                    {
                    stdout.println(conn.toString());
                    }
                }
            else
                stdout.println("Can not find connection " + connName);
            }
        return 0;
    }
}
