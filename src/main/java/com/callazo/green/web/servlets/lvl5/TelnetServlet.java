/*
 * Connects a browser session to a gsh process over plain HTTP requests. POST bodies are copied
 * into a piped stream that the process reads as its terminal input. GET requests wait up to one
 * second on a non-blocking NIO pipe that gathers the process's output, and they return that output
 * or a 204. Each TelnetSession is stored in the WebBrowserSession, and doGet/doPost expect one to
 * have been created earlier by makeTelnetSession. After each delivery of output, the process's
 * current node DBID is saved in the wbs, so a session made later starts again at that node through
 * getTelnetLocation.
 */
package com.callazo.green.web.servlets.lvl5;

import com.callazo.green.common.CJInvalidSessionException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreReader;
import com.callazo.green.core.process.CoreTty;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.process.TelnetUserSession;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.web.InvalidLocationException;
import com.callazo.green.web.PlatformUserSession;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TelnetServlet extends HttpServlet
{
    private static final CJTrace trace = new CJTrace(TelnetServlet.class);

    /**
     * Milliseconds handed to Selector.select, so one GET waits at most about a second for output
     * before it answers 204.
     */
    private static final int POLL_WAIT_TIME = 1000;
    /**
     * The wbs key under which the single TelnetSession for a browser session is stored.
     */
    private static final String TELNETSESSION_WBSKEY = "telnetsession";
    /**
     * The wbs key holding the Long DBID of the last node the process was at, written by doGet and
     * read by getTelnetLocation.
     */
    public static final String TELNETSESSION_WBSLOC  = "telnetloc";


    // This class implements the result output
    // buffering for the shell session
    public static class ImpatientPipe
    {
        /**
         * The process writes to the sink through a blocking stream, and the servlet thread reads
         * the source without blocking.
         */
        private Pipe     resultsPipe;
        /**
         * This buffer is reused on every copyData call, so output moves in chunks of at most 100
         * bytes and calls on one pipe must not overlap.
         */
        ByteBuffer copyBuffer = ByteBuffer.allocate(100);    // for transferring output
        /**
         * Only the pipe source is registered, so any selected key means the source is readable.
         */
        Selector  selector;     // For monitoring our pipe

        public ImpatientPipe() throws IOException
        {
            try
            {
                resultsPipe = Pipe.open();
                selector = Selector.open();

            }
            catch (IOException e)
            {
                if (trace.general) trace.error("Error initializing nio objects: ", e);
                throw e;
            }

            // A channel must be non-blocking before it can be registered with a selector, so this
            // has to come before the register call.
            resultsPipe.source().configureBlocking(false);
            // The sink stays blocking because Channels.newOutputStream refuses to write to a
            // non-blocking channel.
            resultsPipe.sink().configureBlocking(true);
            resultsPipe.source().register(selector, SelectionKey.OP_READ);
        }


        // Return the output stream to use for output by the
        // shell process. All output will go through the selector
        // so that we can optimize waits of the servlet thread
        OutputStream getOutputStream()
        {
            // Writes block whenever the pipe's internal buffer is full, until a GET drains it
            // through copyData.
            return Channels.newOutputStream(resultsPipe.sink());
        }

        // Return true if there is available data from the shell process
        // to forward back to the browser
        boolean hasData(int timeToWait) throws IOException
        {
            // Returns as soon as the source is readable, or after timeToWait ms with zero keys.
            int selections = selector.select(timeToWait);
            return (selections > 0);

        }

        // Copy all output from the shell program to the supplied
        // stream.
        void copyData(OutputStream outStream) throws IOException
        {
            // Relies on hasData having just returned true, so the single registered key is in the
            // selected set.
            Iterator<SelectionKey> it = selector.selectedKeys().iterator();
            SelectionKey key = it.next();
            if (key.isReadable())
            {
                WritableByteChannel outChannel = Channels.newChannel(outStream);

                // The source is non-blocking, so read returns 0 once the currently buffered bytes
                // are used up and -1 once the sink is closed, and both end the loop.
                while (resultsPipe.source().read(copyBuffer) > 0)
                {
                    // flip switches from filling to draining: after a 37-byte read, position 37
                    // becomes limit 37 and position 0.
                    copyBuffer.flip();
                    // A channel write can be partial, so it repeats until the chunk is fully sent.
                    while (copyBuffer.hasRemaining())
                        outChannel.write(copyBuffer);

                    copyBuffer.clear();
                }
            }
            // The key is removed from the selected set, so the set is empty again before the next
            // hasData select.
            it.remove();
        }

    }

    // Start a gsh shell session for the browser session,
    // running in another thread
    public static class TelnetSession implements UserSession.Listener
    {
        private static int nextSessionId = 0;

        /**
         * Connected to servletOutStream below, and the process reads it through its CoreReader.
         */
        private PipedInputStream  ttyInStream;     // You write, gsh reads
        /**
         * Written by doPost, and its bytes show up on ttyInStream.
         */
        private PipedOutputStream servletOutStream;
        private PipedInputStream  servletInStream;
        private ImpatientPipe pipe;
        private WebBrowserSession wbs;

        /**
         * The process running gsh, and doGet reads its current node to record the location.
         */
        CoreProcess coreThread;

        /**
         * Opens the output pipe, links the input pipes, resolves the start node, execs gsh, then
         * gives it a tty built on these streams before starting it.
         */
        public TelnetSession(WebBrowserSession session)
        {
            ttyInStream = new PipedInputStream();
            servletOutStream = new PipedOutputStream();
            servletInStream = new PipedInputStream();
            wbs = session;

            CoreDataSession cs = null;
            try
            {
                pipe = new ImpatientPipe();

                // The pair must be linked before doPost writes to servletOutStream.
                ttyInStream.connect(servletOutStream);

                // The data session is used only to resolve the start node and is closed in
                // finally.
                cs = CoreDataSession.open(wbs);

                // The recorded telnet location is used if there is one, otherwise the browser's
                // current tree location, and its path is gsh's last argument.
                CoreNode locationNode = getTelnetLocation(wbs, cs);
                String locationString = locationNode.getPath();

                // Arguments for gsh, starting at the telnet location
                String[] args = {"-gsh", "-s", "-1", "-n", locationString};

                // Start gsh for our new tty
                coreThread = CoreProcess.init.exec("gsh", args, null, 1);

                TelnetUserSession user = new TelnetUserSession(wbs.getOperator(),
                                                               "?", coreThread.ctty.getWriter());
                coreThread.setUser(user);
            }
            catch (Exception e)
            {
                // Failures here are logged and not rethrown, and construction goes on to set up
                // the tty.
                if (trace.general) trace.error("LoginPrompt spawn failed: ", e);
                e.printStackTrace();
            }
            finally
            {
                if (cs != null) cs.close();
            }

            // Replaces the process's controlling tty, so input comes from the piped stream and
            // text output goes into the ImpatientPipe sink.
            coreThread.ctty = new CoreTty(
                                          new CoreReader(ttyInStream, "in"),
                                          new CoreWriter(pipe.getOutputStream(), "out", CoreWriter.Type.TEXT));

            // stdout and stderr share one writer, so both come back mixed in the single stream the
            // browser polls.
            coreThread.stdin = coreThread.ctty.getReader();
            coreThread.stdout = coreThread.ctty.getWriter();
            coreThread.stderr = coreThread.ctty.getWriter();

            // Start the shell process
            UserSession.addListener(this);
            // The listener is registered before the start, so closing the owning browser session
            // always reaches stop.
            coreThread.start();
        }


        /**
         * Maps the given node to its counterpart in the process's own data session before moving
         * the process there, so the process must already have a current node.
         */
        public void setLocation(CoreNode node) throws CoreDatabaseException
        {
            coreThread.setCurrentNode(coreThread.getCurrentNode().getSession().getCorrespondingCoreNode(node));
        }

        // Terminate the current session
        public void stop()
        {
            // This should cause the shell process to go away
            coreThread.stdin.close();
            // After stdin is closed the user is closed and the listener removed, so later session
            // closes no longer call stop.
            coreThread.getUser().close();
            UserSession.removeListener(this);
        }

        public ImpatientPipe getPipe()
        {
            return pipe;
        }

        
        public void sessionActivated(UserSession session)
        {
        }

        
        public void sessionClosed(UserSession session)
        {
            // Compares by identity, so only the browser session that owns this TelnetSession stops
            // it.
            if( session == wbs ) stop();
        }

        
        public void sessionNavigated(UserSession session)
        {
        }
    }

    // Create a new telnet session
    public static TelnetSession makeTelnetSession(WebBrowserSession wbs)
    {
        // Building the session starts the process at once, and storing it replaces any earlier
        // session under the same key.
        TelnetSession newSession = new TelnetSession(wbs);
        wbs.put(TELNETSESSION_WBSKEY, newSession);
        return newSession;
    }

    // Get an existing telnet session
    public static TelnetSession getTelnetSession(WebBrowserSession wbs)
    {
        // Null when no session was stored for this browser session.
        return (TelnetSession) wbs.get(TELNETSESSION_WBSKEY);
    }

    public static CoreNode getTelnetLocation(WebBrowserSession wbs, CoreDataSession cs) throws InvalidLocationException, CoreNotFoundException
    {
        // A recorded location takes priority over the browser's tree location.
        Long locDBID = (Long) wbs.get(TELNETSESSION_WBSLOC);
        CoreNode locationNode;
        if (locDBID != null) // we have a recorded location to use, so use it
            locationNode = cs.getNode(locDBID);
        else // we don't have a recorded location, so fall back to the web browser location
            locationNode = wbs.getLocationObject().getTreeLocationNode(cs);

        return locationNode;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException
    {
        // Stops caches from answering the repeated polling GETs.
        response.setHeader("Cache-Control", "no-cache");
        WebBrowserSession wbs = null;
        TelnetSession ts = null;

        try
        {
            wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("Can't find wbs for telnet session", e);
            return;
        }

        ts = getTelnetSession(wbs);

        // A close parameter with any value stops the process and forgets the session.
        if (request.getParameter("close") != null)
        {
            ts.stop();
            wbs.remove(TELNETSESSION_WBSKEY);
        }
        else
        {
            try
            {
                // Holds this request thread for up to POLL_WAIT_TIME while waiting for output.
                if (ts.getPipe().hasData(POLL_WAIT_TIME))
                {
                    ts.getPipe().copyData(response.getOutputStream());
                    // Flushing sends the output that is ready now instead of letting it wait in
                    // the container's buffer.
                    response.getOutputStream().flush();

                    // save the latest telnet location into the wbs so it can be used on a browser reload/reconnect
                    if (ts.coreThread.hasCurrentNode())
                        wbs.put(TELNETSESSION_WBSLOC, ts.coreThread.getCurrentNode().getDbidObject());
                }
                else
                {
                    // 204 tells the client there was nothing to send yet and it should poll again.
                    response.setStatus(HttpServletResponse.SC_NO_CONTENT); // no data to return yet
                }
            }
            catch (IOException e)
            {
            }
        }

    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
        throws IOException, ServletException
    {
        response.setHeader("Cache-Control", "no-cache");
        WebBrowserSession wbs = null;
        TelnetSession ts = null;

        try
        {
            wbs = (WebBrowserSession) PlatformUserSession.findCurrentSession(request);
        }
        catch (CJInvalidSessionException e)
        {
            trace.error("Can't find wbs for telnet session", e);
            return;
        }

        ts = getTelnetSession(wbs);

        InputStream in = request.getInputStream();
        // The body is copied into the process's input pipe.
        nonGreedyStreamCopy(in, ts.servletOutStream);

        // The flush lets the process reading ttyInStream see the bytes.
        ts.servletOutStream.flush();
    }


    /**
     * Blocks only for the first byte, then copies only what available() reports, in chunks of up
     * to 512. With 700 bytes more available, it reads 512 and then 188. Bytes not yet available
     * when the loop checks are left unread.
     */
    private void nonGreedyStreamCopy(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[512];

        // Read blocking for the first byte
        int inChar = in.read();
        // An empty body writes nothing to the process.
        if (inChar < 0)
            return; // empty body, nothing to forward
        out.write(inChar);

        // Get whatever else we can without blocking
        while (in.available() > 0)
        {
            int num = in.available();
            // read can return fewer bytes than asked for, so num is reused to write exactly the
            // count read.
            num = in.read(buffer, 0, Math.min(num, buffer.length));
            out.write(buffer, 0, num);
        }
    }
}
