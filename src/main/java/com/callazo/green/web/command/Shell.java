/*
 * Runs a gsh child process at the current node's path with the command arguments and collects its
 * stdout and stderr in one in-memory buffer. Once the process ends, the buffer is shown as a popup
 * unless the arguments start with -nomsg. Exit status 0 gives SUCCESS, 127 gives 1, and any other
 * status gives FAILURE. An interrupted wait, or a process that cannot be created or found, also
 * gives FAILURE after an ERROR line is written to the buffer.
 */
package com.callazo.green.web.command;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.web.servlets.lvl5.util.JscriptSimple;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/*
 * Runs a gsh command at the current location and sends its
 * stdout and stderr to the GUI.
*/
public class Shell
  extends AbstractCommand
{
  /**
   * Starts up a new gsh process for the command arguments. If output is to be
   * sent to the user this is done after the process is completed.
   *
   * @return Integer constant indicating result.
   */
  public int execute() throws Exception
  {
    ManualCommandContext thisContext = (ManualCommandContext) commandContext;

    // Without a selected location there is no path to hand to gsh, so the user is asked for one.
    if (null == thisContext.node)
    {
        thisContext.list.addItem(new JscriptSimple("top.popup(\""+CJIO.js("Location must be selected to run " + thisContext.action)+"\")"));
        return FAILURE;
    }

    ByteArrayOutputStream results = new ByteArrayOutputStream();
    CoreWriter writer = null;
    boolean sendResultsMessageToUser = true;
    try
    {
        String gshArgs = null;
        // Example: args "-nomsg ls" gives gshArgs "ls", since substring(7) drops the six-character
        // flag and the space after it.
        if (thisContext.args != null && thisContext.args.trim().startsWith("-nomsg"))
        {
            gshArgs = thisContext.args.substring(7);
            sendResultsMessageToUser = false;
            // In this branch output is written straight into the buffer, which is never decoded
            // for display.
            writer = new CoreWriter(results, "actionservlet", CoreWriter.Type.HTML); 
        }
        else
        {
            gshArgs = thisContext.args;
            // The UTF-8 writer matches the UTF-8 decoding in sendResultsMessageToUser.
            Writer encodingWriter = new OutputStreamWriter(results, "UTF-8");
            writer = new CoreWriter(encodingWriter, "actionservlet", CoreWriter.Type.HTML);
        }
        
        CoreProcess child = CoreProcess.init.exec("gsh",
                                     new String[]{"gsh",
                                                   "-n", 
                                                   thisContext.node.getPath(),
                                                   "-w",
                                                   "-c", gshArgs},
                                     null, // use servlet's environment
                                     1);
        // stdout and stderr share one writer, so their text lands interleaved in the same buffer.
        child.stderr = child.stdout = writer;
        child.setUser(thisContext.wbs);
        child.start();
        // The process must finish before the buffer is read, or later output would be missing from
        // the popup.
        child.waitFor();
        if(sendResultsMessageToUser)
        {
            sendResultsMessageToUser(results, thisContext);
        }
        int status = child.getStatus();
        return (status == 0) ? SUCCESS
            : (status == 127) ? 1 // 127 indicates gsh could not find script
            : FAILURE;
    }
    catch (InterruptedException ex)
    {
      if (writer != null)
      {
          writer.println("ERROR: servlet interrupted waited for \"" + thisContext.action + "\" to return");
      }
    } catch (CoreProcessCreationException cex)
    {
      if (writer != null)
      {
          writer.println("ERROR: could not create process for command line \"" + thisContext.action + "\", error=" + cex);
      }
    } catch(CoreProcessNotFoundException cex)
    {
      if (writer != null)
      {
          writer.println("ERROR: could not find executable for command line \"" + thisContext.action + "\", error=" + cex);
      }
    }

    // Reached only after one of the caught exceptions, so the popup includes the ERROR line
    // written above.
    if(sendResultsMessageToUser)
    {
        sendResultsMessageToUser(results, thisContext);
    }
    return FAILURE;
  }

  /**
   * Decodes the buffer as UTF-8; when nothing was written it shows a Command complete line with
   * the arguments instead, so the user still gets a popup.
   */
  private static void sendResultsMessageToUser(ByteArrayOutputStream results, ManualCommandContext thisContext) throws UnsupportedEncodingException
  {
      String resultString = results.toString("UTF-8");
      if(resultString == null || resultString.length() == 0)
      {
          resultString = "Command complete: \"" + thisContext.args + "\"\r\n";
      }
      thisContext.list.addItem(new JscriptSimple("top.popup(\"" + CJIO.js(resultString) + "\")"));
  }
}
