/*
 * Runs discovery shell commands for a verified browser session whose user holds functional
 * privilege 251. "discovery delete unused" deletes discovered nodes under the current location and
 * commits. Any other command runs as a gsh child process whose output goes through a CoreWriter
 * into a pipe, where a pump thread turns each line into a script call on the parent page.
 * "discover sites here" instead first checks for a connection, runs without the pump, and ends
 * with a script jumping to the discovered tree location.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.bacnet.discovery.DiscoveryUtility;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.process.CorePipedWriter;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreProcessCreationException;
import com.callazo.green.core.process.CoreProcessNotFoundException;
import com.callazo.green.core.process.CoreWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DiscoveryServlet extends ServletBase
{
	private static final CJTrace trace = new CJTrace(DiscoveryServlet.class);

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		if(trace.general)
		{
			trace.info("doGet given path:" + req.getServletPath() + "  query "+req.getQueryString());
		}
        WebBrowserSession wbs = null;
        try
        {
            // Without a valid session the request ends with no response written.
            wbs = WebBrowserSession.verifySession(req);
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("no user session found", e);
            return;
        }
        final String shellCommand = req.getParameter("command");

		if (shellCommand == null)
		{
			System.out.println("The command was not specified, doing nothing");
			return;
		}

		// functional privilege 251 is required to run discovery commands
		if(!wbs.hasFunctionalPrivilege(251))
		{
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
        if ("discovery delete unused".equalsIgnoreCase(shellCommand))
        {
            // Only direct children of the current location in category 32 are considered; a
            // database error on one node skips it, and a single commit follows the loop.
            List<CoreNode> deleteThese = wbs.getCurrentLocation().getChildrenByCategory(32);
            for(CoreNode node: deleteThese)
            {
                try
                {
                    if (node.isDiscovered())
                    {
                        // A discovered node with no category 32 children is deleted; one with such
                        // children is deleted only if it is in category 4096 and its driver has at
                        // most one category 32 child, so a driver with two such children keeps the
                        // device.
                        if (node.hasChildrenOfCategory(32))
                        {
                            // a hardware device is deleted if its driver has at most one child of this category
                            if (node.isInCategory(4096))
                            {
                                CoreHWDevice device = (CoreHWDevice) node;
                                if (!(device.getDriver().getChildrenByCategory(32).size() > 1))
                                {
                                    node.delete();
                                }
                            }
                        }
                        else
                            node.delete();
                    }
                }
                catch (CoreDatabaseException e) {
                    /* quietly ignore this node */
                }
            }
            wbs.getCurrentLocation().getSession().commit();
            return;
        }
		try {
			resp.setContentType("text/html");
			resp.setHeader("Cache-Control", "no-cache");
			// A minimal buffer, plus a PrintWriter that flushes on println, sends each popup line
			// to the client as it is written rather than at the end.
			resp.setBufferSize(1);
			OutputStream os = resp.getOutputStream();
			final PrintWriter out = new PrintWriter(os, true);

			if (!wbs.hasFunctionalPrivilege(251))
			{
				out.print("<SCRIPT>parent.main.appendPopupText(\"");
				out.print(CJIO.html("You must have the privilege: " + PrivilegeSet.getPrivilegeDisplayName(251)));
				out.println("\")</SCRIPT>");
				out.close();
				return;
			}
			// create a pipe that receives the process output
			final CorePipedWriter pipe = new CorePipedWriter();
			CoreWriter writer = new CoreWriter(pipe, "discoveryservlet", CoreWriter.Type.HTML);

			Thread  pump = null;

			if (!isDiscoverSites(shellCommand))
			{
				pump = new Thread()
				{
					public void run()
					{
						StringBuffer line = new StringBuffer();
						for (; ; )
						{
							// Reads one character at a time; carriage returns are dropped, and a
							// newline or the -1 end value closes the current line, escaped with
							// CJIO.html, into an appendPopupText script call.
							char ch = (char) pipe.read();
							if (ch == '\r')
								continue;
							if (ch == (char) -1 || ch == '\n')
							{
								out.println("<SCRIPT>parent.main.appendPopupText(\"" + CJIO.html(line.toString()) +
										"\")</SCRIPT>");
								// After each line, 30 writes of ten spaces add 300 characters of
								// padding before the flush.
								for (int i = 0; i < 30; i++)
									out.write("          ");
								out.flush();
								// Only the end value stops the loop; the last line is still sent
								// first, even when it is empty.
								if (ch == (char) -1)
									break;

								line = new StringBuffer();
								continue;
							}

							line.append(ch);
						}
					}
				};
				pump.start();
			}
			else
			{
				try
				{
					DiscoveryUtility.findConnectedConnection();
				}
				catch (CJException e)
				{
					out.print("<SCRIPT>parent.main.appendPopupText(\"");
					out.print(CJIO.html("No connection available for discovery: " + e.getMessage()));
					out.println("\")</SCRIPT>");
					out.close();
					return;
				}
			}
			try
			{
				// The command runs as gsh with the current location path after -n and the command
				// after -c, under the session's user; stdout and stderr both feed the pipe through
				// writer.
				CoreProcess child = CoreProcess.init.exec("gsh",
						new String[]{"gsh", "-n", wbs.getCurrentLocation().getPath(), "-c", shellCommand},
						null, 1);
				child.stderr = writer;
				child.stdout = writer;
				child.setUser(wbs);
				child.start();

				// Blocks until the child ends; an interruption or a failure to create or find the
				// process is reported in the popup, and the request goes on to the cleanup below.
				child.waitFor();
			}
			catch (InterruptedException e)
			{
				reportException(out, "ERROR: servlet interrupted waited for '" + CJIO.html(shellCommand) + "' to return");
			}
			catch (CoreProcessCreationException e)
			{
				reportException(out, "ERROR: could not create process for command line '" + CJIO.html(shellCommand) + "', error=" + e);
			}
			catch (CoreProcessNotFoundException e)
			{
				reportException(out, "ERROR: could not find executable for command line '" + CJIO.html(shellCommand) + "', error=" + e);
			}

			pipe.close();
			if (pump != null)
			{
				// Waits at most 10000 ms for the pump to send its remaining lines before the
				// stream is closed.
				pump.join(10000);
			}
			if (isDiscoverSites(shellCommand))
			{
				out.println("<SCRIPT>window.parent.main.jumpToTreeLocation('/trees/network/discovered');</SCRIPT>");
			}
			out.close();
		} catch (Exception e) {
			System.out.println("Error occured while discovering objects" + e.toString());
		}
	}

	private void reportException(PrintWriter out, String escapedLine)
	{
		out.println("<SCRIPT>parent.main.appendPopupText(\"" + escapedLine + "\")</SCRIPT>");
	}

	private boolean isDiscoverSites(String command)
	{
		return "discover sites here".equalsIgnoreCase(command);
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		doGet(req, resp);
	}
}
