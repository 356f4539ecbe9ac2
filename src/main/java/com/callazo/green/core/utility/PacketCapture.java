/*
 * Runs an external packet capture tool for one user session and keeps that session's capture
 * settings. getPacketCapture creates the instance on first use and stores it in the session. When
 * the tool is installed, the constructor lists adapters by running it with -D and selects the
 * first one. Callers change settings through the setters, record the wanted state with
 * setCapturing, then call commitCapturing, which starts or stops the tool process to match. Unless
 * captureAll is set, the tool gets a filter built from the web server ports and the IP socket
 * connection ports, and closing the session stops a running capture.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ExternalProcess;
import com.callazo.green.common.Feature;
import com.callazo.green.common.FileLogger;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.IPSocketConnection;
import com.callazo.green.core.ui.UserSession;
import com.callazo.green.core.ui.UserSessionScoped;
import com.callazo.green.webserver.SSLMode;
import com.callazo.green.webserver.WebserverSettingsManager;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates the use of a command line packet capture utility
 * Abstracts the differences between Windows (WinDump) and Linux (tcpdump)
 * Provides user-friendly types for network adapter configuration
 */

public class PacketCapture
    implements UserSessionScoped
{
    private static final CJTrace trace = new CJTrace(PacketCapture.class);

    /**
     * Chosen once at class load by operating system and word size. The path is relative, so
     * getAbsolutePath and exists resolve it against the process working directory.
     */
    private static File captureExecutable;

    private static final String CAPTURE_FILE_BASE_NAME = "capture";
    private static final String CAPTURE_FILE_EXTENSION = ".pcap";
    private static final String WBS_KEY = "PCAP";

    static
    {
        if (CJProduct.isOsWindows())
            captureExecutable = new File("bin" + File.separator + "WinDump.exe");
        else if (CJProduct.isOS64bit())
            captureExecutable = new File("bin" + File.separator + "tcpdump64bit");
        else
            captureExecutable = new File("bin" + File.separator + "tcpdump32bit");
    }

    public static PacketCapture getPacketCapture(UserSession wbs)
    {
        // A missing entry creates and stores a new instance, so later calls with the same session
        // get the same object.
        PacketCapture result = (PacketCapture) wbs.get(WBS_KEY);
        if (result == null)
        {
            result = new PacketCapture();
            wbs.put(WBS_KEY,result);
        }

        return result;
    }

    /**
     * Stays null when the capture tool is not installed, because the constructor lists adapters
     * only in that case.
     */
    private List<NetworkAdapter> adapters;
    /**
     * Non-null only while a started tool process is held, which is exactly what isCapturing
     * reports.
     */
    private ExternalProcess captureProc = null;
    private String currentAdapter;
    private String captureFileName;
    private File captureDirectory;

    /**
     * Wanted state set by setCapturing; it takes effect only when commitCapturing runs.
     */
    private boolean tryToCapture = false;
    private boolean captureHttp = false;
    private boolean captureAll = false;

    private PacketCapture()
    {
        if (isCaptureInstalled())
        {
            adapters = findAdapters();
            // If the tool lists no adapters, currentAdapter stays null until setCurrentAdapter is
            // called.
            if (!adapters.isEmpty())
            {
                NetworkAdapter firstAdapter = adapters.get(0);
                currentAdapter = firstAdapter.getId();
            }
        }

        captureDirectory = FileLogger.getCurrentLogDirectory();
        captureFileName = CAPTURE_FILE_BASE_NAME;
    }

    public String getCaptureFileName()
    {
        // Only letters, digits, underscores and hyphens are accepted, which keeps the name a
        // single path component; any other name falls back to the base name. "my-cap" gives
        // my-cap.pcap while "../x" gives capture.pcap, and an empty name matches the pattern and
        // is returned unchanged.
        if (captureFileName.matches("[a-zA-Z_0-9\\-]*"))
            return captureFileName;

        return CAPTURE_FILE_BASE_NAME;
    }

    public void setCaptureFileName(String newName)
    {
        captureFileName = newName;
    }

    public String getCurrentAdapter()
    {
        return currentAdapter;
    }

    public void setCurrentAdapter(String adapterKey)
    {
        currentAdapter = adapterKey;
    }

    public List<NetworkAdapter> getAdapters()
    {
        return adapters;
    }

    public boolean getCaptureHttp()
    {
        return captureHttp;
    }

    public void setCaptureHttp(boolean capture)
    {
        captureHttp = capture;
    }

    public boolean getCaptureAll()
    {
        return captureAll;
    }

    public void setCaptureAll(boolean capture)
    {
        captureAll = capture;
    }

    /**
     * One line of the tool's -D listing, split at its first dot into an id passed to -i and a
     * description shown to the user.
     */
    public class NetworkAdapter
    {
        private String id;
        private String description;

        NetworkAdapter(String rawString)
        {
            // "2.any (Pseudo-device)" gives id "2" and description "any (Pseudo-device)". A line
            // with no dot, or with the dot first, leaves both fields null, and
            // findAdaptersUsingExecutable drops it by checking the description.
            int index = rawString.indexOf('.');
            if (index > 0)
            {
                id = rawString.substring(0,index);
                description = rawString.substring(index + 1);
            }
        }

        public String getId()
        {
            return id;
        }

        public String getDescription()
        {
            return description;
        }

        @Override
        public String toString()
        {
            return description;
        }
    }

    public void commitCapturing()
    {
        if (tryToCapture)
        {
            // The directory is created before the tool is launched so that the -w output path can
            // be written.
            captureDirectory.mkdirs();

            // A request while a process is already held does nothing, so repeated commits do not
            // start a second capture.
            if (captureProc == null)
            {
                List<String> commandLine = new ArrayList<>();

                commandLine.add(captureExecutable.getAbsolutePath());
                // Read as tcpdump options: -p turns off promiscuous mode, -w writes raw packets to
                // the file, -i picks the adapter id, -s 0 keeps whole packets and -c stops after
                // 100000 packets.
                commandLine.add("-p");
                commandLine.add("-w");
                commandLine.add(new File(captureDirectory, getCaptureFileName() + CAPTURE_FILE_EXTENSION).getAbsolutePath());
                commandLine.add("-i");
                commandLine.add(currentAdapter);
                commandLine.add("-s");
                commandLine.add("0");
                commandLine.add("-c");
                commandLine.add("100000");

                if (!captureAll)
                    commandLine.addAll(getFilterExpression());

                try
                {
                    String commandArray[] = commandLine.toArray(new String[commandLine.size()]);
                    captureProc = new ExternalProcess(commandArray);
                }
                catch (Throwable th)
                {
                    // If building the process throws, captureProc stays null, nothing is started
                    // and isCapturing keeps reporting false.
                    th.printStackTrace();
                }

                if (captureProc != null)
                    captureProc.start();
            }
        }
        else
        {
            if (captureProc != null)
            {
                try
                {
                    // captureProc is cleared only after stop returns; if the wait is interrupted
                    // the reference is kept and isCapturing still reports true.
                    captureProc.stop();
                    captureProc = null;
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    public void setCapturing(boolean captureNow)
    {
        tryToCapture = captureNow;
    }

    public boolean isCapturing()
    {
        return captureProc != null;
    }

    public static boolean isCaptureInstalled()
    {
        return captureExecutable.exists();
    }

    public List<File> getCaptureFiles()
    {
        // The backslash escapes the dot, so the pattern matches names ending in .pcap, such as
        // capture.pcap.
        return CJFileUtils.findFiles(captureDirectory,".*\\" + CAPTURE_FILE_EXTENSION + "$",true,false);
    }

    //----- Helper functions -----

    private List<NetworkAdapter> findAdapters()
    {
        List<NetworkAdapter> results = findAdaptersUsingExecutable();

        // Adapters are reordered only when the Embedding feature is supported; otherwise they keep
        // the tool's order.
        if (Feature.Embedding.isSupported())
        {
            if (!results.isEmpty())
                sortAdapters(results);
        }
        return results;
    }

    private List<NetworkAdapter> findAdaptersUsingExecutable()
    {
        List<NetworkAdapter> results = new ArrayList<>();

        try
        {
            // waitFor blocks until the listing finishes so that the whole output is parsed; an
            // interrupted wait returns an empty list.
            ExternalProcess proc = new ExternalProcess(new String[]{captureExecutable.getAbsolutePath(), "-D"});

            proc.start();
            proc.waitFor();

            // Every output line the constructor can parse becomes an adapter; other lines are skipped.
            String[] rawArray = proc.getOutput().split("\\n");
            for(String nextRaw: rawArray)
            {
                NetworkAdapter adapter = new NetworkAdapter(nextRaw);
                if (adapter.getDescription() != null)
                    results.add(adapter);
            }
        }
        catch (InterruptedException e)
        {
        }

        return results;
    }

    /**
     * Moves adapters whose description starts with "any " to the front of the caller's list. Each
     * one is inserted at index 0, so several of them end up reversed: [eth0, any a, lo, any b]
     * becomes [any b, any a, eth0, lo].
     */
    private void sortAdapters(List<NetworkAdapter> results)
    {
        List<NetworkAdapter> sortedResults = new ArrayList<>();
        for(NetworkAdapter adapter: results)
        {
            // Unparsable lines were skipped when listing, so getDescription is set here.
            if (adapter.getDescription().indexOf("any ") == 0)
                sortedResults.add(0,adapter);
            else
                sortedResults.add(adapter);
        }

        results.clear();

        results.addAll(sortedResults);
    }

    /**
     * Builds the filter as separate arguments, with port terms inside parentheses. Ports 80 and
     * 8443 give: ip and ( port 80 or port 8443 ).
     */
    private List<String> getFilterExpression()
    {
        List<String> ports = getHostPorts();

        List<String> result = new ArrayList<>();
        result.add("ip");
        result.add("and");
        result.add("(");
        addOrElements("port",result,ports);
        result.add(")");

        return result;
    }

    /**
     * Adds prefix and element for each element, with "or" only between pairs. [a, b, c] adds port
     * a or port b or port c, and an empty list adds nothing.
     */
    private void addOrElements(String prefix, List<String> baseList, List<String> elements)
    {
        Iterator<String> it = elements.iterator();
        while(it.hasNext())
        {
            baseList.add(prefix);
            String next = it.next();
            baseList.add(next);
            if (it.hasNext())
                baseList.add("or");
        }
    }

    public List<String> getHostAddresses()
    {
        List<String> result = new ArrayList<>();

        try
        {
            // Resolves the local host name back to every address it maps to. On lookup failure the
            // error is logged and an empty list is returned.
            InetAddress[] inet = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            for(InetAddress nextAddress: inet)
                result.add(nextAddress.getHostAddress());
        }
        catch (UnknownHostException e)
        {
            trace.error("Error looking up addresses for host", e);
        }

        return result;
    }

    /**
     * Ports are decimal strings, with web server ports first when captureHttp is set; the same
     * port can appear more than once if several connections share it.
     */
    public List<String> getHostPorts()
    {
        List<String> results = new ArrayList<>();

        // Should we capture web messages?
        if (captureHttp)
        {
            WebserverSettingsManager conf = new WebserverSettingsManager();

            // Regular listening port for web server
            conf.loadConfigQuietly();
            results.add(Integer.toString(conf.getPortNumber()));

            if (conf.getSSLMode() != SSLMode.off)
                results.add(Integer.toString(conf.getSSLPortNumber()));
        }

        // Gather all ports used by connections
        Iterator it = ConnectionManager.getConnectionsIterator();
        while(it.hasNext())
        {
            Connection next = (Connection) it.next();
            // Only IP socket connections contribute a port; other connection types are skipped.
            if (next instanceof IPSocketConnection)
                results.add(Integer.toString(((IPSocketConnection)next).getPort()));
        }

        return results;
    }

    @SuppressWarnings("unused")
    public String getFilterExpressionDebug()
    {
        StringBuilder result = new StringBuilder();
        List<String> filter = getFilterExpression();
        for(String part: filter)
        {
            result.append(part);
            result.append(" ");
        }

        return result.toString();
    }

    //----- Overrides for UserSessionScoped -----

    @Override
    public void userSessionClosed()
    {
        // The flag is cleared before committing because commitCapturing reads it to decide to stop
        // the process.
        if (isCapturing())
        {
            setCapturing(false);
            commitCapturing();
        }

        if (trace.verbose)
            trace.info("Closing PacketCapture");
    }

    @Override
    public void finalize()
        throws Throwable
    {
        // Runs the same stop sequence when the instance is collected, so a capture still running
        // then is stopped too.
        userSessionClosed();

        super.finalize();
    }

    //----- for Testing -----

    public static void main(String[] args)
    {
        // Builds an instance directly, outside any session, and prints the filter arguments that
        // would be passed to the tool.
        PacketCapture cap = new PacketCapture();
        List<String> filter = cap.getFilterExpression();
        for(String part: filter)
        {
            System.out.print(part);
            System.out.print(" ");
        }
    }
}
