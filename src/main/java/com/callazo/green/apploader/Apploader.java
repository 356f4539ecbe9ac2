/*
 * Loads a clipping into an internal database and downloads it to field devices, either from the
 * command line or through a Swing panel. Without a GUI, main parses the arguments and starts the
 * product core. It then runs a fixed sequence: openClippingFile, build, then formatModule or
 * download, and exits through finished. build replaces the internal database, either fresh from
 * the clipping through ClippingHelper or the one kept from an earlier run. It then writes a
 * connection node of the chosen ConnectionType under the single top-level network and restarts
 * FieldComm. Settings such as port, baud rate, files, connection type and the clipper live in
 * static fields shared by every method, so values set before build decide what the later steps do.
 */
package com.callazo.green.apploader;

import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.web.auth.Authentication;
import com.callazo.green.addonsupport.web.auth.BasicCoreOperatorProvider;
import com.callazo.green.comm.connection.ConnectionBase;
import com.callazo.green.comm.connection.ConnectionException;
import com.callazo.green.comm.connection.IPConnection;
import com.callazo.green.comm.connection.IPServicePortConnection;
import com.callazo.green.comm.connection.RnetConnection;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJObservableValue;
import com.callazo.green.common.CJObserver;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJSyncTimeoutException;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.FileLogger;
import com.callazo.green.common.IOStreamTap;
import com.callazo.green.common.RefName;
import com.callazo.green.common.ui.ApplicationIconUtility;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNetworkUtility;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.WebCTRLHostServerProvider;
import com.callazo.green.core.process.executable.Telnetd;
import com.callazo.green.core.proxy.library.LibraryInvalidException;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class Apploader
{
	private static final CJTrace trace = new CJTrace(Apploader.class);
	/**
	 * Set only by openClippingFile; build, download and initDatabaseDefaults dereference it, so a
	 * clipping must have been opened before a build that creates a new database.
	 */
	static ClippingHelper clipper;

	/**
	 * Name of the internal database that createDatabase creates and openDatabase reopens, so the
	 * -d path reuses whatever the last clipping build left under this name.
	 */
	private static final String DBNAME = "injector";

	private static boolean usingGUI = false;
	private static ConnectionType connectionType = ConnectionType.RNET;

	private static boolean useExistingDatabase = false;
	private static long startTime = 0;

	/**
	 * Serial port used for Rnet, defaulting by operating system;
	 * additionalRnetConnectionConfiguration writes it into the connection node and saves it as a
	 * preference.
	 */
	private static String commPort = CJProduct.isOsUnixBased() ? "/dev/ttyS0" : "COM1";  // default
	private static Integer baudRate = 115200;
	/**
	 * Length of each wait in checkServicePortConnection; isServicePortConnected may wait twice, so
	 * a caller can block for about 10 seconds.
	 */
	private static Integer SERVICE_PORT_CONNECTION_TIMEOUT = 5; // seconds
	/**
	 * These three flags are written by the state observers in verifyRnetAccess and
	 * verifyServicePortAccess and read in their catch blocks to decide whether a connect failure
	 * is ignored, rethrown or only reported.
	 */
	private static boolean accessDenied = false;
	private static boolean unableToConnect = false;
	private static boolean unconfigured = false;
	/**
	 * Failure recorded by setConnection and rethrown by setupConnection; it is reset before each
	 * setConnection call so an old error is not thrown again.
	 */
	private static CJException connectionError = null;

	private static File clippingFile, modstatFile, devicesFile;

	/**
	 * Created only in GUI mode; methods that use it check usingGUI first.
	 */
	private static ApploaderPanel panel;

	/**
	 * These names pick the clone template under /defs/core/connectionclones in createConnection,
	 * and the service port name is also the key used to look up the live connection in
	 * ConnectionManager.
	 */
	public static final String THE_IP_SERVICE_PORT_CONNECTION_REFNAME="bacnetipserviceport";
	public static final String THE_IP_CONNECTION_REFNAME="bacnetip";
	public static final String THE_IPV6_CONNECTION_REFNAME="bacnetipv6";
	public static final String THE_RNET_CONNECTION_REFNAME="bacnetrnet";

	/**
	 * Set by verifyServicePortAccess for the duration of its access check and disconnected before
	 * that method returns.
	 */
	public static IPServicePortConnection servicePortConnectionInstance;

	public static Integer getBaudRate() {
		return baudRate;
	}

	public static File getClippingFile() {
		return clippingFile;
	}

	public static String getCommPort() {
		return commPort;
	}

	public static File getDevicesFile() {
		return devicesFile;
	}

	public static File getModstatFile() {
		return modstatFile;
	}

	public static boolean getUsingExistingDatabase()
	{
		return Apploader.useExistingDatabase;
	}

	public static boolean isEnableAlarmsSelected() {
		// The usingGUI test short-circuits, so panel, which is null without a GUI, is not touched
		// from the command line.
		return usingGUI && panel.isEnableAlarmsSelected();
	}

	public static boolean isRnetConnection() {
		return connectionType == ConnectionType.RNET;
	}

	public static boolean isServicePortConnection() {
		return connectionType == ConnectionType.SERVICE_PORT;
	}

	public static void setBaudRate(Integer newBaudRate) {
		baudRate = newBaudRate;
	}

	public static void setClippingFile(File file)
	{
		Apploader.clippingFile = file;
	}

	public static void setCommPort(String port) {
		commPort = port;
	}

	public static void setDevicesFile(File file)
	{
		Apploader.devicesFile = file;
	}

	public static void setModstatFile(File file)
	{
		Apploader.modstatFile = file;
	}

	public static void setUseExistingDatabase(boolean useExisting)
	{
		Apploader.useExistingDatabase = useExisting;
	}

	public static void main(String[] args)
	{
		FileLogger fileLogger = null;
		IOStreamTap ioTap = IOStreamTap.getInstance();
		try
		{
			fileLogger = FileLogger.createDateStampLogger("apploader");
			ioTap.addOutTap(fileLogger);
		} catch (IOException e) {
			CJProduct.logFault("Error setting log file", e);
		}
		// The checks below read the static fields and parser flags after parsing, so clippingFile
		// and useExistingDatabase must be set by the time parse returns.
		CommandLineParser.parse( args);
		if (args.length == 0 || CommandLineParser.usageOnly)
			return;
		else if (CommandLineParser.invalidArgs)
		{
			String badArgs = "Bad args: ";
			for (String arg : args)
				badArgs += arg + " ";
			System.err.println(badArgs);
			return;
		}

		boolean showGUI = CommandLineParser.showGui;
		if (showGUI)
			Apploader.usingGUI = true;
		else
		{
			// Without a GUI there is no later chance to pick a clipping, so the run stops unless a
			// clipping file or the existing database was named.
			if (clippingFile == null && !useExistingDatabase)
			{
				System.out.println("Error: you must use -c to specify a clipping or -d to use the database from a previous clipping.");
				return;
			}

			boolean timing = CommandLineParser.timeProcess;
			if (timing)
				startTiming();
		}

		// A failed init, license or OS check exits with status 1 before the core starts; the log
		// tap is closed first so the log file is flushed.
		try
		{
			enableTracer(false);
			CJProduct.init("apploader", true);
			CJProduct.verifyLicense();
			CJProduct.verifySupportedOS();
		} catch (IOException | CJException e) {
			e.printStackTrace();
			closeLogger(fileLogger, ioTap);
			System.exit(1);
		}
		Core.start();
		// The BACnet server factory needs a host server provider once the core is running and
		// before any connection is built.
		BACnetServerFactory.setHostServerProvider(WebCTRLHostServerProvider.getProvider()); // provide the host server

		if (usingGUI)
		{
			ApplicationIconUtility applicationIconUtility = new ApplicationIconUtility("logo_apploader");
			panel = new ApploaderPanel();
			panel.setShowFormat(CommandLineParser.showFormatButton);

			panel.showEmptyPanel();
			panel.setIconImages(applicationIconUtility.getIcons());		// Display the product icon
			Authentication.setDefaultAndActive(new BasicCoreOperatorProvider.WebProvider());
			String telnetdProp = CJProduct.getProperty("telnetd", "false");		// Start Telnetdaemon if requested
			if (telnetdProp.equalsIgnoreCase("true"))
				Telnetd.createTelnetdNoDevCheck();		// Skip the device-in-use check
			else
				Telnetd.createTelnetd();
		}
		else
		{
			// Command-line path: each step runs once in order, and finished calls System.exit, so
			// a failed build or a format ends the process before download is reached.
			if (clippingFile != null)
				openClippingFile(clippingFile, CommandLineParser.useLatestDrivers);
			if (!build())
			{
				System.out.println("*** Build failed ***");
				finished();
			}

			if (CommandLineParser.formatModule)
			{
				formatModule();
				finished();
			}
			else
				download(clippingFile != null);  // if we're provided a clipping, try to preserve parameters

			closeLogger(fileLogger, ioTap);
			finished();
		}
	}

	/**
	 * With true, initializes tracing and registers a listener that echoes each trace message, and
	 * any stack trace, to standard output, but only while this class's own trace is on; with false
	 * it does nothing.
	 */
	public static void enableTracer(boolean startTracer)
	{
		if (startTracer)
		{
			CJTrace.init();
			CJTrace.setDefaults( CJTrace.DETAIL, Color.BLACK );
			CJTrace.addListener(new CJTrace.Listener() {
				@Override
				public void handleTrace(CJTrace traceFor, Date time, boolean isError, String msg, Throwable t)
				{
					if (trace.on)
					{
						System.out.println(traceFor.getClassName() + " " + msg);
						if (t != null)
							t.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Detaches the file logger from the output tap before closing it, so nothing is written to a
	 * closed logger; a null logger, left by a failed logger setup, is skipped.
	 */
	private static void closeLogger( FileLogger fileLogger, IOStreamTap ioTap )
	{
		if (fileLogger != null)
		{
			ioTap.removeOutTap(fileLogger);
			CJFileUtils.closeQuiet( fileLogger );
		}
	}

	/**
	 * Set up the internal database (new from the clipping, or the existing one) and the connection,
	 * then start communications.
	 * @return true if the build succeeded.
	 */
	static boolean build()
	{
		try
		{
			// FieldComm is stopped first so communication is not running against a database that
			// is about to be closed or replaced.
			stopComms();

			if (useExistingDatabase)
			{
				outputText("Using existing database");
				openDatabase();
			} else
			{
				outputText("Creating internal database");
				createDatabase();
				initDatabaseDefaults();
				outputText("Applying data");
				// Writes the clipping's contents into the freshly created database; clipper must
				// already be set by openClippingFile.
				clipper.applyClipping();
			}

			outputText("Setting up connection");
			// The connection is written only after the data is in place, because setupConnection
			// reads the top-level network and sites from the database.
			setupConnection();
			outputText("Starting communications");
			startComms();

			return true;
		} catch (CJException e)
		{
			// CJException messages are meant for display, while any other exception is shown with
			// its full stack trace; either way build returns false.
			outputText(e.getMessage());
		} catch (Exception e)
		{
			outputText(CJIO.traceToString(e));
		}
		return false;
	}

	/**
	 * Download to the devices, optionally preserving parameters first.
	 * @return false if we fail to preserve settings.
	 */
	static boolean download(boolean preserveParameters)
	{
		// One helper serves preserve, download and modstat, so the modstat that follows reports on
		// this download.
		DownloadHelper dh = new DownloadHelper();
		
		if (preserveParameters)
			try {
                // With no object ids there is nothing to preserve, and the download goes ahead
                // without this step.
                if (clipper.hasObjectIds()) {
                    // Make sure service port is connected if needed
                    if(isServicePortConnection() && !isServicePortConnected()) throw new CJException("Problem with Service Port connection. Please wait 10 seconds and then try again.");
                    
                    dh.preserveParameters(clipper.getObjectIds(), devicesFile);
                }
            } catch (CJException e) {
                // if we fail during preserve, just fail
                outputText("Failed to preserve settings: " + e.getMessage() +
                        " If using service port, wait 10 seconds and try again.");
                // A preserve failure stops before downloading, so the devices are not overwritten
                // with clipping defaults.
                return false;
            }

		// Download errors below are only reported; the method still returns true and still runs
		// modstat in command-line mode.
		outputText("Downloading (this may take a while)");
		try
		{
            // Make sure service port is connected if needed
            if(isServicePortConnection() && !isServicePortConnected()) throw new CJException("Problem with Service Port connection. Please wait 10 seconds and then try again.");
            
			dh.downloadAll(panel, devicesFile);
		} catch (CoreDatabaseException e)
		{
				outputText("Database problems: " + e.getMessage());
		} catch (CJSyncTimeoutException e)
		{
				outputText("Download did not complete in the expected time (30 minutes)");
		} catch (CJException e)
		{
				outputText("Download failed: " + e.getMessage());
		}

		// Command-line only: optionally pauses for the number of milliseconds in the property,
		// then runs modstat and closes the database. For example, "2000" sleeps 2 s first; a value
		// that is not a number skips both the sleep and the modstat and prints the reason.
		if (!usingGUI)
		{
			long ms = 0;
			try
			{
				String millisStr = CJProduct.getProperty("apploader.postdownload_sleep_millis", "0");
				ms = Long.parseLong(millisStr);
				if (ms > 0)
					Thread.sleep(ms);
				modstat(dh);
			} catch (NumberFormatException | InterruptedException e) {
				System.out.println("Failed to delay " + ms + " before requesting modstat.  Modstat may be invalid.  Reason: " + e.getMessage());
				e.printStackTrace();
			}
			if (CoreDatabaseServer.isDatabaseAvailable())
				CoreDatabaseServer.close();
		}
		
		return true;
	}

	/**
	 * Formats the device selected as destination for download.
	 */
	public static void formatModule() {
        try
        {
            DownloadHelper dh = new DownloadHelper();
            outputText("Formatting device, please wait...");

            // Make sure service port is connected if needed
            if(isServicePortConnection() && !isServicePortConnected()) throw new CJException("Problem with Service Port connection. Please wait 10 seconds and then try again.");

            dh.formatDevice(devicesFile);
            outputText("Device formatted successfully!");
            // modstat runs only after a successful format, since a format failure jumps straight
            // to the catch.
            modstat(dh);     // After format do a modstat
        }
        catch (CJException e)
        {
            outputText("Device failed format: " + e.getMessage());
        }
	}

	/**
	 * (re) start the modstat process
     *
	 * @param dh  the download Helper
	 */
	static void modstat(DownloadHelper dh) {
        try
        {
            // Make sure service port is connected if needed
            if(isServicePortConnection() && !isServicePortConnected()) throw new CJException("Problem with Service Port connection. Please wait 10 seconds and then try again.");
            dh.modstat();
        } catch (CJException e)
        {
            outputText("Modstat failed: " + e.getMessage());
        }
	}

	static void setConnectionType(ConnectionType connType) {
		connectionType = connType;
	}

	static ConnectionType getConnectionType() {
		return connectionType;
	}

	/**
	 * Checks the live service port connection at once; if it is not connected, it waits and checks
	 * again up to two times, each after a full SERVICE_PORT_CONNECTION_TIMEOUT of 5 seconds, so a
	 * failure costs about 10 seconds.
	 */
	private static boolean isServicePortConnected() {
		if(ConnectionManager.getConnection(THE_IP_SERVICE_PORT_CONNECTION_REFNAME).getState() == Connection.CONNECTED)
			return true;

		outputText("Service Port connection is initializing - please wait");
		// connection may be taking a bit to reconnect, so try a second time
		if(checkServicePortConnection())
			return true;
		return checkServicePortConnection();
	}

	/**
	 * Always sleeps the full timeout before looking at the state, so it cannot return early. An
	 * interrupt is traced and reported as not connected.
	 */
	private static boolean checkServicePortConnection() {
		CJTimer timer = new CJTimer(SERVICE_PORT_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
 		try
		{
			timer.sleepUntilExpired();
			return ConnectionManager.getConnection(THE_IP_SERVICE_PORT_CONNECTION_REFNAME).getState() == Connection.CONNECTED;
		} catch (InterruptedException e) {
			if(trace.on)
				trace.error(" Service Port Connection process interrupted " , e);
			if(trace.verbose)
				trace.info("Service Port Connection process interrupted while attempting to reconnect");
		}

		 return false;
	}

	/**
	 * Closes the database, prints the elapsed time if timing was requested, and ends the JVM with
	 * status 0, so no code after a call to finished runs.
	 */
	private static void finished()
	{
		close();

		if (CommandLineParser.timeProcess)
			System.out.println("Time taken in secs: " + getElapsedTimeSecs());

		System.exit(0);
	}

	static void stopComms()
	{
		CoreApp.getSubsystemManager().stopSubsystem(FieldComm.class);
	}

	static boolean startComms()
	{
		return CoreApp.getSubsystemManager().startSubsystem(FieldComm.class);
	}

	static boolean isCommsRunning() {
    	return CoreApp.getSubsystemManager().isSubsystemRunning(FieldComm.class);
    }

	/**
	 * Runs only when a database is open; comms are stopped before the root session is committed so
	 * no communication changes the data during the final commit.
	 */
	static void close()
	{
		if (CoreDatabaseServer.isDatabaseAvailable())
		{
			stopComms();
			CoreDataSession.getRootSession().commitRootToDB();
			CoreDatabaseServer.close();
		}
	}

	/**
	 * Closes any open database, then creates a new system named by DBNAME from renewdb.xml using
	 * the turnkey database type, and opens it in tools mode.
	 */
	private static void createDatabase()
		throws CoreDatabaseException
	{
		if (CoreDatabaseServer.isDatabaseAvailable())
			CoreDatabaseServer.close();

		String newType = CoreDatabaseServer.getTurnkeyDatabaseType();
		DBInfo.Set dbSet = DatabaseProperties.createDBInfoSet(newType);
		CoreDatabaseServer.createSystem(DBNAME,
										new File(CJProductDirectories.getXmlfilesDir(), "renewdb.xml"),
										true,
										dbSet,
										null);

		CoreDatabaseServer.open(DBNAME, true, true, CoreDatabaseServer.TOOLS_MODE);
	}

	/**
	 * A missing file is reported and returns at once without opening any panel. A library or I/O
	 * error is reported and processing continues, so the GUI still shows the open panel. On the
	 * command line, empty parameter data is inserted when a clipper exists.
	 */
	static void openClippingFile(File file, boolean useLatestDrivers)
	{
		try
		{
			clipper = new ClippingHelper(file, useLatestDrivers);
		} catch (FileNotFoundException e)
		{
			try
			{
				if (usingGUI)
					JOptionPane.showMessageDialog(panel, '\"' + file.getCanonicalPath() + "\" does not exist");
				else
					System.out.println('\"' + file.getCanonicalPath() + "\" does not exist");
			} catch (IOException e1)
			{
			}
			return;
		} catch (LibraryInvalidException e)
		{
			outputText(e.getMessage());
		} catch (IOException e)
		{
			outputText(e.getMessage());
		}
		if (usingGUI)
			panel.showOpenPanel();
		else if (clipper != null)
			clipper.insertParData(new ArrayList<>());
	}



	private static void openDatabase() throws CJException
	{
		// Any open database is closed first so the open below always targets DBNAME.
		if (CoreDatabaseServer.isDatabaseAvailable())
			CoreDatabaseServer.close();
		
		CoreDatabaseServer.open(Apploader.DBNAME, true, true, CoreDatabaseServer.TOOLS_MODE);
	}

	/**
	 * Copies the clipping's unitary object names setting into the system configuration before the
	 * clipping is applied; the session is closed even if the node lookup or commit fails.
	 */
	private static void initDatabaseDefaults() throws CJException {

		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open(5);
			session.getExpectedNode("/trees/config/system/unitary_object_names").asBoolean()
					.setValue(clipper.getUnitaryObjectNames());
			session.commit();
		}
		finally
		{
			if (session != null)
				session.close();
		}
	}

	/**
	 * Used when connection settings change: comms must be stopped while the connection node is
	 * rewritten, then restarted so FieldComm picks up the new settings.
	 */
	static void updateComms() throws CJException
	{
		stopComms();
		setupConnection();
		startComms();
	}

	/**
	 * True only when the database holds exactly one top-level network and its media type is
	 * BACnet/IP; zero or several networks, or a database error, give false.
	 */
	static boolean canSupportIp() {
		CoreDataSession session = null;
		try {
			session = CoreDataSession.open();
			List<CoreNode> topLevelNetworks = CoreNetworkUtility.findTopLevelNetworks(session);
			if (topLevelNetworks.size() != 1)
				return false;
			CoreNetwork topLevelNetwork = (CoreNetwork)topLevelNetworks.get(0);
			MediaType type = topLevelNetwork.getMediaType();
			return type == MediaType.BACNET_IP ;

		} catch (CoreDatabaseException e)
		{
			return false;
		} finally
		{
			if (session != null)
				session.close();
		}
	}
	/**
	 * Same test as canSupportIp but for BACnet/IPv6 media.
	 */
	static boolean canSupportIpv6() {
		CoreDataSession session = null;
		try {
			session = CoreDataSession.open();
			List<CoreNode> topLevelNetworks = CoreNetworkUtility.findTopLevelNetworks(session);
			if (topLevelNetworks.size() != 1)
				return false;
			CoreNetwork topLevelNetwork = (CoreNetwork)topLevelNetworks.get(0);
			MediaType type = topLevelNetwork.getMediaType();
			return type == MediaType.BACNET_IPV6 ;

		} catch (CoreDatabaseException e)
		{
			return false;
		} finally
		{
			if (session != null)
				session.close();
		}
	}


    /**
     * Opens a temporary Rnet connection with the current port and baud rate only to probe access,
     * and always disconnects it in finally. On failure, an unconfigured state is ignored and
     * access denied is rethrown with a prefix. Unable to connect is only reported as a warning,
     * and the build continues.
     */
    private static void verifyRnetAccess() throws ConnectionException {
		RnetConnection rnetConnection = new RnetConnection(new RnetConnection.RnetConnectionParameters(commPort, baudRate));
		try
		{
			rnetConnection.getStateObservable().addObserver(new CJObserver<ConnectionBase.State>() {
				@Override
				public void cjObservableValueChanged(CJObservableValue<ConnectionBase.State> object) {
					if (object.getValue() == ConnectionBase.State.ACCESS_DENIED) {
						accessDenied = true;
					} else if (object.getValue() == ConnectionBase.State.UNCONFIGURED) {
						unconfigured = true;
					} else if (object.getValue() == ConnectionBase.State.UNABLE_TO_CONNECT) {
						unableToConnect = true;
					}
				}
			});
			rnetConnection.connect();
		} catch (ConnectionException e) {
			if (unconfigured) return; // no need to log an unconfigured error now
			if (accessDenied) throw new ConnectionException("Local Access: Disabled - " + e.getMessage());
			if (unableToConnect) // only warn when unable to connect
				outputText("Warning: Unable to connect through Rnet.\r\nPossible causes:\r\n   1) Rnet cable is not connected to controller.\r\n   2) Controller port dipswitch configured incorrectly.\r\n   3) COM port incorrect.  Current settings: " + commPort + ", baud rate: " + baudRate + ".");
        } finally {
			rnetConnection.disconnect();
		}
    }
    
    /**
     * Probes the service port by building an IP connection from the addresses the service port
     * class reports, connecting, and disconnecting in finally. On a ConnectionException, an
     * unconfigured state returns quietly, while access denied and unable to connect are rethrown
     * with a prefix. Any other CJException prints a warning and returns, so the build continues.
     */
    private static void verifyServicePortAccess(int port, int network) throws ConnectionException {

    	int bacnetPortNumber = port;
    	int networkNumber = network;
    	servicePortConnectionInstance = null;

    	try
		{
            String laptopIPAddress = IPServicePortConnection.getIPAddressAssignmentFromRouter();
            IPServicePortConnection.getConnectionDeviceIPAddress();
            String subnetMask       = IPServicePortConnection.getSubnetMask();
            IPConnection.IPConnectionParameters ipConn = new IPConnection.IPConnectionParameters(laptopIPAddress, subnetMask, bacnetPortNumber, network);
			servicePortConnectionInstance = new IPServicePortConnection(ipConn);
			servicePortConnectionInstance.connect();
			servicePortConnectionInstance.getStateObservable().addObserver(new CJObserver<ConnectionBase.State>() {
				@Override
				public void cjObservableValueChanged(CJObservableValue<ConnectionBase.State> object) {
					if (object.getValue() == ConnectionBase.State.ACCESS_DENIED) {
						accessDenied = true;
					} else if (object.getValue() == ConnectionBase.State.UNCONFIGURED) {
						unconfigured = true;
					} else if (object.getValue() == ConnectionBase.State.UNABLE_TO_CONNECT) {
						unableToConnect = true;
					}else if (object.getValue() == ConnectionBase.State.NOT_CONNECTED) {
						unableToConnect = true;
					}else if (object.getValue() == ConnectionBase.State.STOPPED) {
						unableToConnect = true;
					}
				}
			});
		} catch (ConnectionException e) {
			if (unconfigured) return; // no need to log an unconfigured error now
			if (accessDenied) throw new ConnectionException("Local Access: Disabled - " + e.getMessage());
			if (unableToConnect)
			{
				throw new ConnectionException("Unable to connect - "  + e.getMessage());
			}
        }
        catch (CJException ex)
        {
            outputText("Warning: Unable to connect through the Service Port.\r\n" +
						"Possible causes:\r\n" +
						"   1) Cable is not connected to controller.\r\n" +
						"   2) Driver does not support service port access.\r\n" +
						"   3) Local access has been disabled.\r\n");
			return;
        }
        finally
		{
			if(servicePortConnectionInstance!=null)
				servicePortConnectionInstance.disconnect();
		}
	}


	/**
	 * Everything is written in one session and committed only after the connection was created
	 * without error; otherwise the session is closed without committing.
	 */
	private static void setupConnection() throws CJException
	{
		CoreDataSession session = null;
		try
		{
			session = CoreDataSession.open(5);
			// Site time zones are set from the JVM default before the connection is configured, in
			// the same session and commit.
			setTimeZone(session);

			List<CoreNode> topLevelNetworks = CoreNetworkUtility.findTopLevelNetworks(session);
			// The connection is attached to the single top-level network, so a clipping with zero
			// or several top-level networks cannot be built.
			if (topLevelNetworks.size() != 1)
				throw new CJException("Clipping must contain exactly one top level network for the connection");

			CoreNetwork topLevelNetwork = (CoreNetwork)topLevelNetworks.get(0);
			// setConnection logs failures and records them; a recorded failure is thrown here, so
			// the commits below do not run when the connection could not be created.
			connectionError = null;
			setConnection(session, topLevelNetwork);
			if (connectionError != null)
				throw connectionError;
			session.commit();
			CoreDataSession.getRootSession().commitRootToDB();
		}
		finally
		{
			if (session != null)
				session.close();
		}
	}
	
	// Points the network's ~connection child at the connection node and sets its tuning parameters
	private static void setConnection(CoreDataSession session, CoreNetwork topLevelNetwork) {
		// getExpectedChild is used because every top-level network is expected to carry a
		// ~connection child to point at the connection.
		CoreNode tildeConn = topLevelNetwork.getExpectedChild(RefName.CONNECTION);
		try
		{
			CoreNode myConnNode = createConnection(session);
			tildeConn.setCoreNodeAttribute(CoreNode.TARGET, myConnNode);
			
			// set the tuning parameters for this connection
			CoreNode tuningParams = myConnNode.getChild("tuningparams");
			// Fixed retry and timeout values are written on every build, replacing any values in a
			// reused connection node.
			tuningParams.getChild("comm_retries").setValueString("5");
			tuningParams.getChild("comm_timeout").setValueString("4000");		
		} catch (CJException e)
		{
			String msg = "Cannot initialize connection.";
			CJProduct.logFault(msg, e);		
			connectionError = e;
		}
	}
	
	/**
	 * Writes fixed network and port values into the connection node and then probes the service
	 * port with the same two values, so the node and the probe always agree.
	 */
	private static void additionalServicePortConnectionConfiguration(CoreDataSession session, CoreNode myConnNode) throws CJException {
		int network = 65535;
		int port = 47808;
		
		myConnNode.getChild("network_node").setValueString(Integer.toString(network));
		myConnNode.getChild("port").setValueString(Integer.toString(port));
  		verifyServicePortAccess(port,network);
	}


    /**
     * Saves the port as a preference, writes port and baud rate into the connection node, and for
     * Rnet requires exactly one hardware device in the database before probing access.
     */
    private static void additionalRnetConnectionConfiguration(CoreDataSession session, CoreNode myConnNode) throws CJException {
        PreferencesAssistant.saveSetting("port", commPort, Apploader.class);  // save preference

		CoreNode commPortNode = myConnNode.getChild("portname");
		commPortNode.setValueString(commPort);
        myConnNode.getChild("rnetbaudrate").setValueString(baudRate.toString());
		outputText("Rnet set to use port " + commPort);

		if (isRnetConnection())
		{
			List<CoreNode> devices = CoreHWDevice.getAllDevices(session);
			if (devices.size() != 1)
			{
				throw new CJException("Clipping must contain exactly one device for rnet connection.");
			}
			verifyRnetAccess();
		}
	}
	
	/**
	 * IP and IPv6 connections need no settings beyond the tuning parameters, so they fall through
	 * to the default case.
	 */
	private static void additionalConfiguration(CoreDataSession session, CoreNode connectionNode) throws CJException{
		// additional configuration settings depending on the connection type
		switch(connectionType)
		{
			case SERVICE_PORT:
				additionalServicePortConnectionConfiguration(session, connectionNode);
				break;
			case RNET:
				additionalRnetConnectionConfiguration(session, connectionNode);
				break;
			default:
                break;
		}		
	}

	/**
	 * Reuses the first existing connection node of the matching core type; only when none exists
	 * is one cloned from the template under /defs/core/connectionclones into
	 * /trees/config/connections. The type-specific configuration runs in both cases.
	 */
	private static CoreNode createConnection(CoreDataSession session) throws CJException {
		CoreNode myConnNode = ConnectionManager.findFirstConnectionOfType(translateConnection(connectionType), session);
		if (myConnNode == null)
		{
			String clonePath = "/defs/core/connectionclones/" + getRefName(connectionType);
			CoreNode cloneSrc = session.getExpectedNode(clonePath);
			CoreNode parent = session.getExpectedNode("/trees/config/connections");
			// makeUniqueRefName avoids a clash with any connection already under the parent, so
			// the path used for _key below is known only after this clone.
			myConnNode = cloneSrc.clone(parent, parent.makeUniqueRefName(cloneSrc.getReferenceName()));
			// set _key after the refname has been made unique
			myConnNode.setAttribute(CoreNode.KEY, myConnNode.getPath());    // _key is set to the node path

		}
		additionalConfiguration(session, myConnNode);
		outputText(connectionType.getDisplay() + " connection set up");
		return myConnNode;

	}

	/**
	 * Maps this tool's ConnectionType to the core connection type; SERVICE_PORT and any value not
	 * listed fall to the default branch.
	 */
	private static com.callazo.green.core.comm.connection.ConnectionType translateConnection(ConnectionType connectionType) {
		switch (connectionType)
		{
			case RNET:
				return com.callazo.green.core.comm.connection.ConnectionType.BACNET_RNET;
			case IP:
				return  com.callazo.green.core.comm.connection.ConnectionType.BACNET_IP;
			case IPV6:
				return com.callazo.green.core.comm.connection.ConnectionType.BACNET_IPV6;
			default:
				return com.callazo.green.core.comm.connection.ConnectionType.BACNET_IP_SERVICE_PORT;
		}
	}

	/**
	 * Same mapping as translateConnection, giving the clone template name; it must stay in step
	 * with that method so the cloned node has the type findFirstConnectionOfType looks for.
	 */
	private static String getRefName(ConnectionType connectionType) {
		switch (connectionType)
		{
			case RNET:
				return THE_RNET_CONNECTION_REFNAME;
			case IP:
				return THE_IP_CONNECTION_REFNAME;
			case IPV6:
				return THE_IPV6_CONNECTION_REFNAME;
			default:
				return THE_IP_SERVICE_PORT_CONNECTION_REFNAME;
		}
	}

	@SuppressWarnings({ "unchecked" })
	private static void setTimeZone(CoreDataSession session)
	{
		// 105 is the site node type
		List<CoreNode> sites = session.selectNodesByType((short) 105);
		for (CoreNode site : sites)
		{
			CoreSiteNode coreSiteNode = (CoreSiteNode)site;
			// Every site gets the zone that CJTimeZone resolves from the display name of the JVM's
			// default time zone, so the clipping's own site time zones are replaced.
			coreSiteNode.setTimeZone(CJTimeZone.getTZId(TimeZone.getDefault().getDisplayName()), false);
		}
	}


	/**
	 * In GUI mode the message is posted to the Swing event thread with invokeLater, so worker
	 * threads never touch the panel directly, and messages appear in the order they were posted.
	 */
	static void outputText(final String message)
	{
		if (usingGUI)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					panel.outputText(message);
				}
			});
		} else
			System.out.println(message);
	}

	/**
	 * Returns seconds as a fraction, for example a start 12,500 ms ago gives 12.5; it is
	 * meaningful only after startTiming has run, as main ensures when timing is requested on the
	 * command line.
	 */
	private static double getElapsedTimeSecs() { return ((System.currentTimeMillis() - startTime) / 1000.0); }
	private static void startTiming() {startTime = System.currentTimeMillis();}
}
