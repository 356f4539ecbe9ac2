/*
 * Implements the bacnet console command. builtinMain lowercases the first argument and dispatches
 * to one private do method per subcommand. Most of those methods build a service container, send
 * it as a BACnetServiceRequest through the connection's client service, and print the decoded
 * reply to stdout or the failure to stderr. Working state lives in a BACnetVars stored on the
 * running CoreProcess: the session, the connection, the device and object identifier strings, and
 * the sync wait limit. Targets chosen by here, device or object therefore persist for later bacnet
 * commands in that process. A few subcommands run without a connection, the rest need a session on
 * a BACnet connection that is not stopped, and a further group is accepted only for developer
 * users.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.addonsupport.bacnet.api.BACnetServerFactory;
import com.callazo.green.addonsupport.bacnet.api.HostBACnetServer;
import com.callazo.green.addonsupport.bacnet.api.object.AbstractBACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObject;
import com.callazo.green.addonsupport.bacnet.api.object.BACnetObjectBuilder;
import com.callazo.green.addonsupport.bacnet.api.object.DuplicateObjectException;
import com.callazo.green.addonsupport.bacnet.data.BACnetStatusFlags;
import com.callazo.green.addonsupport.bacnet.data.BACnetString;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyIdentifiers;
import com.callazo.green.addonsupport.bacnet.property.BACnetPropertyTypes;
import com.callazo.green.addonsupport.bacnet.property.PropertyDefinition;
import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetAnyType;
import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkIPv6;
import com.callazo.green.comm.bacnet.protocol.BACnetDataLinkManager;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetVirtualMACAddress;
import com.callazo.green.comm.bacnet.protocol.Ipv6ClientHelper;
import com.callazo.green.comm.bacnet.protocol.PacketInserter;
import com.callazo.green.comm.bacnet.protocol.TSM_Worker;
import com.callazo.green.comm.bacnet.service.BACnetBackupRestore;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileConcurrencyContainer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer.PropertyData;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetReadRangeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.comm.bacnet.service.BACnetTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BACnetUTCTimeSyncContainer;
import com.callazo.green.comm.bacnet.service.BackupRestoreException;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJIoUtils;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.Constant;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.CommContext;
import com.callazo.green.core.comm.CommServiceUtility;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.comm.ObjectUtility;
import com.callazo.green.core.comm.RPMUtility;
import com.callazo.green.core.comm.RPUtility;
import com.callazo.green.core.comm.RefreshBinding;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.BACnetIPConnectionBase;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreBACnetObjectNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.download.BACnetDownloadProcessor;
import com.callazo.green.core.download.DownloadProcessorFactory;
import com.callazo.green.core.download.DownloadTaskException;
import com.callazo.green.core.download.NetworkProgress;
import com.callazo.green.core.field.ASNCoder;
import com.callazo.green.core.field.BACnetFileConcurrencyHelper;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.gcp.BACnetDeviceCommunications;
import com.callazo.green.core.gcp.BACnetDeviceUtilities;
import com.callazo.green.core.gcp.FileSegmentDownloaderImpl;
import com.callazo.green.core.gcp.MpxGcpDebugger;
import com.callazo.green.core.gcp.NoOpProgressReporter;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommand;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommandTask;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.main.WebCTRLAddOnConnection;
import com.callazo.green.core.main.diagnostics.CommunicationsInformation;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.core.sched.ReadScheduleUtility;
import com.callazo.green.core.sched.SchedCommContext;
import com.callazo.green.core.trend.BACnetDecodeEventLogRecord;
import com.callazo.green.core.trend.BACnetDecodeLogMultipleRecord;
import com.callazo.green.core.trend.BACnetDecodeLogRecord;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.serviceframework.RequestProcessor;
import com.callazo.green.serviceframework.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Built-in run by the console process framework. Each invocation reads its working state from
 * vars, which builtinMain fills before any subcommand runs, so no do method may be called before
 * builtinMain.
 */
public class Bacnet extends CoreBuiltinBase
{
	/**
	 * Used only by getNumberOfEntries, which logs a failed array-size read here when general
	 * tracing is on and then rethrows.
	 */
	private static final CJTrace trace = new CJTrace(Bacnet.class);

	/**
	 * Filled by the static initializer further down with user type, help type, privilege,
	 * description and usage text, and handed to the framework through getProcInfo.
	 */
	public static final CoreProcInfo info = new CoreProcInfo();

	/**
	 * Assigned at the start of every builtinMain call from getBACnetVars, so all bacnet commands
	 * in the same process thread see the same object; it stays null until builtinMain runs.
	 */
	private BACnetVars vars;

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * Builds the usage text. The common section is always included, and the developer section is
	 * appended only when type is USERTYPE_DEVELOPER. The static initializer calls this with
	 * USERTYPE_NORMAL, so info.usage never lists developer commands; doBACnetHelp passes the
	 * caller's real type.
	 */
	static String getBACnetHelp(CoreProcInfo.UserType type) {
		StringBuffer buf = new StringBuffer();
		buf.append(
				"bacnet ................................shows working dev&obj and other settings\r\n" +
				"bacnet device <instance> ...................................sets working device\r\n" +
				"bacnet object <type>:<instance> ............................sets working object\r\n" +
				"bacnet file <instance> .................special version to set to a file object\r\n" +
				"bacnet here .........................sets working dev&obj based on current node\r\n" +
				"bacnet settings ............................... displays current stack settings\r\n" +
				"bacnet connect ................................... connects to the current node\r\n\r\n" +

				"Commands that read via BACnet from a device\r\n" +
				" bacnet devicebinding ......... shows the address bindings in the current device\r\n" +
				" bacnet showdevice <instance> ........ shows all properties for specified device\r\n" +
				" bacnet status [<path>] ..............displays system status property for device\r\n" +
				" bacnet modstat [<address|devid>] ........................... displays a modstat\r\n" +
				" bacnet objectlist .......................... display list of objects for device\r\n" +
				" bacnet readprop <number>|<name> [<index>] ..............reads prop from dev&obj\r\n" +
   				" bacnet rpm <prop> [<prop> [<prop>]] ..........read prop multiple from dev & obj\r\n" +
				"       add '@num' to a prop to specific a property index........................\r\n" +
				" bacnet rpmr <objtype> [<prop> [<prop>]] ............... recursive RPM on equip \r\n" +
				" bacnet proplist  ................................shows all properties of an obj\r\n" +
				" bacnet proplistval  ..................shows all properties and values of an obj\r\n" +
				" bacnet readschedule ...............................reads schedules from dev&obj\r\n" +
				" bacnet readfile [bin] [<offset> <length>] .......reads binary file from dev&obj\r\n" +
				" bacnet readfile text [<offset> <length>] ..........reads text file from dev&obj\r\n" +
				" bacnet readfile access  .....................reads mpx access file from dev&obj\r\n" +
				" bacnet recipients ......... show alarm recipients for all NC objects in device.\r\n" +

                " bacnet alarmSum [<deviceid>]...................................................\r\n" +

				" bacnet finddevid [mac:<net>,<media:mac>] ... reads via wildcard obj-id from dev\r\n" +
				" bacnet findrouterto [mac:<net>,<media:mac>] .. returns networks for this router\r\n\r\n" +

				"Commands that should be run using the device properties page buttons: \r\n" +
   				" bacnet timesync [<net_num> <media_type> <device_mac_addr>]  ...................\r\n" +
   				" bacnet utctimesync [<net_num> <media_type> <device_mac_addr>]  ................\r\n" +
				" bacnet enrollsummary [all|acked|not-acked] ....................................\r\n" +
				" bacnet eventInfo [<deviceid>...................................................\r\n" +
				" bacnet eventInfoFallback ......................................................\r\n" +
                " bacnet backup [<deviceid> <directory> <password>] ............... BACnet backup\r\n" +
                " bacnet restore [<deviceid> <directory> <password>] ............. BACnet restore\r\n" +
				" bacnet br_abort ........................abort any backup or restore in progress\r\n" +
                " bacnet createobj [<devid> <type:inst> [objname]] ... Create object - return ID \r\n" +
   				"    use '-1' for inst for auto assigned.........................................\r\n" +
                " bacnet deleteobj [<devid> <objectid>] ........................ Delete an object\r\n" +
				" bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> \r\n" +
   				"                                       [<password>]]] .............. cmds device\r\n" +
				" bacnet reinit [<deviceid> <cmd_num> [<password>]] ....executes Reinitialize cmd\r\n" +
				"       (coldstart(0), warmstart(1), startbackup(2), endbackup(3), \r\n" +
   				"                   startrestore(4), endrestore(5), abortrestore(6))\r\n" +
				" bacnet setobjid [<devid> <oldobjectid> <newobjectid>] .Change object identifier\r\n\r\n" +

				"Commands used for diagnostic information:\r\n" +
				" bacnet iam ........................................ sends I-AM global broadcast\r\n" +
				" bacnet whois [<low instance>] [<high instance>] .. sends whois to instance spec\r\n" +
				" bacnet whoisrouter [<network-number>] ...sends who-is-router-to-network message\r\n" +
				" bacnet whohas <name> [[<low_instance>][<high_instance>]] .. send who-has message\r\n" +
				" bacnet diag ............................... displays diagnostic info for bacnet\r\n" +
				" bacnet enumdead  .............................list the devices on the dead list\r\n" +
				" bacnet undead ......................clears the list of dead devices and objects\r\n" +
				" bacnet apdu <DEV:xxx> ......... shows max APDU to use for path to device given.\r\n" +
				" bacnet showindex [v]............. Displays index file (94) from current device.\r\n" +
				" bacnet showparstamps ................... Displays parstamps in equipment file.\r\n" +
				" bacnet baudrate .................... Read the baudrate from the device router.\r\n" +
				" bacnet networknumberis ................................ Send out networknumber.\r\n\r\n" +

				"Commands for reviewing and manipulating the binding table within the workstation\r\n" +
				" bacnet bind show [device|network]  .....................shows selected bindings\r\n" +
				" bacnet bind device <instance> <net_num> <media_type> <device_mac_addr>  .......\r\n" +
				"                    [<max_apdu> <segmentation(true|false)> [<vendor_id>]] ......\r\n" +
				" bacnet bind network <net_num> <media_type> <router_mac_addr>  .................\r\n" +
				" bacnet bind establish ............... from current location constructs bindings\r\n" +
				" bacnet bind clear ................ clears the binding table for this connection\r\n" +
				" bacnet ipv6 vmac ........................................... get the vmac table\r\n" +
				" bacnet ipv6 vresolve <ipv6address+port> ...... get the vmac for the given ipv6 \r\n" +
				"        ............... ipaddress. Example: fe80000000000000e9cfc571f2230b33bac1\r\n" +

				" bacnet refresh <device identifier> ......... send system status check and whois\r\n\r\n" +

    	// manual trends test command

				"Command for use on the modeled TrendLogMultiple and EventLog Object pages:      \r\n" +
      			" bacnet trendex <same parameters as trends manual command> .....................\r\n" +

				" bacnet uploadtrends .................. perform upload trends for current device\r\n");


		// Compared by reference against the developer constant; every other user type, normal
		// included, gets only the common section.
		if (type == CoreProcInfo.USERTYPE_DEVELOPER )
		{
					buf.append(
				"\r\nCommands for developers only: \r\n" +
				"bacnet useCache true|false ................... sets the FDS to use cache or not\r\n" +
				"bacnet gcpdebug <path> <filename> ........ create file of access specifier info\r\n" +
				"bacnet push iamrouter <net> <media-type> <mac> .......... simulate an IAMROUTER\r\n" +
				"bacnet enrollme [object|address [<processId> [<confirmed>]]] . enroll to cur NC\r\n" +

  				// manual trend test commands
 				"bacnet trends byposition <number> <count> .....................................\r\n" +
				"bacnet trends bytime <count> [<MM/dd/yyyy/hh:mm:ss>] ..........................\r\n" +
				"bacnet trends bysequence <seq> <count> ........................................\r\n" +

  				"bacnet trends bytimenew <count> [<MM/dd/yyyy/hh:mm:ss>] .......................\r\n" +
				"bacnet trends test ............................................................\r\n" +
				"bacnet trends first [<count>] ...................... read first count of trends\r\n" +

				"bacnet decode <data:FE01823F> ................ decodes given ASN data into node\r\n" +
				"bacnet encode <node> ............................ encodes node result to screen\r\n" +

				"bacnet ale <name|number> <index> <hexstring> ................. add list element\r\n" +
				"bacnet rle <name|number> <index> <hexstring> ...............remove list element\r\n" +

				"bacnet send iamrouter <netfilename> ........................ send out IAMROUTER\r\n" +
				"bacnet writefile <offset> <hexstring>  ...........writes binary file to dev&obj\r\n" +
				"bacnet writefile -1 <filename> ................... writes binary file to device\r\n" +
				"bacnet wf <offset> <hexstring> ........................ write binary to dev&obj\r\n" +
				"bacnet writeprop <prop> <value> <datatype (0-11)>                              \r\n" +
				"         (0-null, 1-bool, 2-UNS, 3-INT, 4-REAL, 5-DBL, 6-OCTSTR, 7-CHRSTR, \r\n" +
				"             8-BITSTR, 9-ENUM, 10-DATE, 11-TIME)\r\n" +
				"bacnet sizearry <prop> <size>...................... Writes <size> to array size\r\n" +
				"bacnet export <devid> <all|file:xxx> <directory> . read and save specified file.\r\n" +
				"bacnet setapdu <number>  ............................ sets Max APDU for WebCTRL\r\n" +
				"bacnet segmentation on|off ........... turns segmentation on or off for WebCTRL\r\n" +
				"bacnet windowsize <5> ......... set proposed window size for segmentation msgs.\r\n" +
				"bacnet portinfo <register|send|unregister> [net][mac] . get port info for network.\r\n" +
				"bacnet saveobjects [<filename>] .................... saves test device objects\r\n" +
				"bacnet restoreobjects ........................... restores test device objects\r\n" +
				"bacnet simout ................................output discovered device objects\r\n" +
				"bacnet subscribecov <pid> <monitored objid> [<confirmed?> <lifetime>] ........\r\n" +
				"bacnet fwexcommand <0-prepare, 1-apply, 2-clear, 3-done, \r\n" +
   				"                     4-get-staging-status, 5-setup-staging-area, \r\n" +
				"                     6-start-background, 7-end-background, 8-start-file, \r\n" +
				"                     9-end-file, 10-verify-file, 11-get-file-status, 12-install\r\n" +
				"                   <version_to> [<timeout(min)>] ..... sends command to device\r\n" +
				"bacnet shownetworks <media_type> ............ show all networks for this device\r\n" +
				"bacnet setupgradestatus <value> ................ used to test download states\r\n" +
				"bacnet showids .............. show attributes and core nodes that determine ids\r\n" +
				"bacnet schedtest ....................... reads specified schedules from device\r\n" +
				"bacnet addconveyance <network> <max size> .... add entry to max conveyance map\r\n" +
				"bacnet serviceport ................. tests connection to service port server\r\n" +
				"bacnet showprops ................... show CJProduct settings\r\n" +
				"bacnet filedld <device node> <filename> <chunk size> ....... uses downloadSegs\r\n" +
				"bacnet setsegdrop <-1 off or other number> ...... which segment-ack to drop\r\n" +
				"bacnet upt ...................................... loops through 20 upt services\r\n" +
				"bacnet cpt ..................................... loops through 40 cpt services\r\n" +
				"bacnet tp [show|get|set[<int value>]] .... show, set, get tuning parameters\r\n");
		}
		return buf.toString();

	}

	/**
	 * Per-process working state shared by every bacnet subcommand: the open session and its
	 * connection, the target device and object identifier strings such as "8:1234", "DEV:5" or
	 * "FILE:3", and the sync wait limit. The identifier strings are public and several commands
	 * overwrite them directly (here, device, object, file, showdevice, export, serviceport), so a
	 * command can leave a different target behind for the next one.
	 */
	public static class BACnetVars
	{
		/**
		 * Owned here: replacing it through setConnectionSession disconnects the old session.
		 */
		private ConnectionSession connectionSession;
		/**
		 * Normally derived from connectionSession, but setConnection can replace it alone, so the
		 * two may refer to different connections after a bind command.
		 */
		private Connection connection;
        /**
         * Identifier string passed as the device argument of most requests; null until set, and
         * several commands refuse to run while it is null.
         */
        public String bacnetDevice;
        /**
         * Identifier string of the target object; readProperty, readPropertyMult and the
         * property-list commands copy bacnetDevice into it when it is null, so the device object
         * becomes the default target.
         */
        public String bacnetObject;
		/**
		 * Only setConnectionSession refreshes it from the new connection; setConnection leaves the
		 * earlier value in place, or null if no session was ever set.
		 */
		public TuningParameter waitTime; // wait time when doing a service sync

		/**
		 * Replaces only the connection; the session and waitTime keep their earlier values. The
		 * bind path uses this because it needs a connection but not an opened session.
		 */
		public void setConnection(Connection conn) {
			connection = conn;
		}

		/**
		 * cs must not be null, since its connection is read at once. The new session is adopted
		 * first, its connection and DOSYNC tuning parameter are copied, and only then is the
		 * previous session disconnected, so vars is never left without a session during the
		 * switch.
		 */
		public void setConnectionSession(ConnectionSession cs) {
			ConnectionSession saveSession = connectionSession;
			connectionSession = cs;
			connection = cs.getConnection();
			waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);
			// Compared by reference, so adopting the session that is already current keeps it open
			// instead of disconnecting it.
			if (saveSession != null && saveSession != connectionSession) {
				saveSession.disconnect();
			}
		}

		public Connection getConnection() {
			return connection;
		}

		public ConnectionSession getConnectionSession() {
			return connectionSession;
		}

		/**
		 * Fails with a NullPointerException if no connection was ever set; builtinMain connects
		 * before the commands that use it.
		 */
		public Service getClientService() {
			return connection.getClientService();
		}

		/**
		 * The cast assumes the connection's client service runs a BACnet request processor.
		 * builtinMain checks connectionTypeIsBACnet before most callers, and any other connection
		 * kind raises ClassCastException, which builtinMain reports.
		 */
		public BACnetClientRequestProcessor getClientProcessor() {
			return (BACnetClientRequestProcessor)getClientService().getRequestProcessor();
		}
	}

	/**
	 * Must run on a CoreProcess thread, because the current thread is cast to one. The first call
	 * in a process creates an empty BACnetVars and stores it under "bacnet.vars" as a local object
	 * variable. Later calls return that same object, which is how device, object and connection
	 * settings carry from one bacnet command to the next.
	 */
	public static BACnetVars getBACnetVars()
	{
		CoreProcess process = (CoreProcess)Thread.currentThread();
		BACnetVars vars = (BACnetVars)process.getObjectVar("bacnet.vars", null);
		// Created lazily, so a fresh process starts with no session, no connection, no device and
		// no object.
		if (vars == null) {
			vars = new BACnetVars();
			process.setLocalObjectVar("bacnet.vars", vars);
		}
		return vars;
	}

    /**
     * Returns 2 only from the three connection guards and 0 in every other case, including when a
     * subcommand throws, because the exception is shown and then 0 is returned. Subcommands tested
     * before the guards work on any node; those after them need a BACnet connection that is
     * running.
     */
    public int builtinMain()
    {
        // Init the var/functions we need again and again
        vars=getBACnetVars();

        try
        {
            // Defaults to show when no arguments are given. Lowercasing lets mixed-case names from
            // the help text, such as eventInfo or alarmSum, match their lowercase keys here.
            String subcommand = nextStringArg("show").toLowerCase();
            if (subcommand.equals("connect"))
            {
                doBACnetConnect();
                return 0;
            }else if (subcommand.equals("device"))
            {
                doBACnetSetDevice();
                return 0;
            }else if (subcommand.equals("object"))
            {
                doBACnetSetObject();
                return 0;
            }else if (subcommand.equals("file"))
            {
                doBACnetSetFile();
                return 0;
            }else if (subcommand.equals("show"))
            {
                doBACnetShow();
                return 0;
            }else if (subcommand.equals("help"))
            {
                doBACnetHelp();
                return 0;
            }else if (subcommand.equals("here"))
            {
                // Connects first so that the session and connection match the current node before
                // doBACnetHere reads identifiers from it.
                doBACnetConnect();
                doBACnetHere();
                return 0;
            }else if (subcommand.equals("bind"))
            {
                // bind needs only a Connection for the current node's connection point, not an
                // opened session; doBACnetBind performs its own BACnet type check.
                doBACnetInit();
                doBACnetBind();
                return 0;
            }
            // -------------------------------------------------------------------//
            // Other codes that don't require being connected to anything
            else if (subcommand.equals("showindex"))
            {
                // These four read local nodes, files or product properties only, so they run
                // before any connection is required.
                doShowIndex();
                return 0;
            }
            else if (subcommand.equals("showparstamps"))
            {
                doShowParstamps();
                return 0;
            }
            else if (subcommand.equals("showids"))
            {
                doShowIds();
                return 0;
            }
            else if (subcommand.equals("showprops"))
            {
                showProperties();
                return 0;
            }

            // Verify that we're connected to a BACnet branch before continuing...
            if (vars.getConnectionSession() == null)
            {
                // Without a session the command tries the current node once. If that also fails,
                // doBACnetConnect has already printed why, and 2 is returned.
                doBACnetConnect();
                if (vars.getConnectionSession() == null)
                    return 2;
            }

            // A session may exist on a connection that is not BACnet; the probe in
            // connectionTypeIsBACnet tells them apart before any BACnet request is built.
            if (!connectionTypeIsBACnet())
            {
                stdout.println("The connection must be of type BACnet for any of these" +
                               " commands to work.  Please navigate to a BACnet network branch to continue.");
                return 2;
            }

            // Stop well if the connection to this context is not running
            if (vars.getConnection().getState() == Connection.STOPPED)
            {
                // A stopped connection ends the command with 2 before any request is built.
                stdout.println("The connection (" + vars.getConnection().getName() + ") is"
                              +" stopped.  Restart the connection or do \"bacnet connect\" for a"
                              +" different connection.");
                return 2;
            }

            // Okay... we now should be bound to a BACnetNetwork/Device
            // Dispatch to other bacnet doXXXXX() functions.
            // At this point, we should have a bacnetDevice/Object/Prop

            if (subcommand.equals("readfile"))
            {
                // rf, rp, wf and wp are short aliases that run the same methods as readfile,
                // readprop, writefile and writeprop.
                doBACnetReadFile();
                return 0;
            }else if (subcommand.equals("rf"))
            {
                doBACnetReadFile();
                return 0;
            }else if (subcommand.equals("readprop"))
            {
                doBACnetReadProp();
                return 0;
            }else if (subcommand.equals("rp"))
            {
                doBACnetReadProp();
                return 0;
            }else if (subcommand.equals("rpm"))
            {
                doBACnetReadPropMult();
                return 0;
            }else if (subcommand.equals("rpmr"))
            {
                doBACnetReadPropMultRecurse();
                return 0;
            }else if (subcommand.equals("proplist"))
            {
                doBACnetPropList();
                return 0;
            }else if (subcommand.equals("proplistval"))
            {
                doBACnetPropListValues();
                return 0;
            }else if (subcommand.equals("undead"))
            {
                doBACnetUndead();
                return 0;
            }else if (subcommand.equals("timesync"))
            {
                doBACnetTimeSync();
                return 0;
            }else if (subcommand.equals("utctimesync"))
            {
                doBACnetUTCTimeSync();
                return 0;
            }else if (subcommand.equals("enumdead"))
            {
                doBACnetEnumDead();
                return 0;
            }else if (subcommand.equals("status"))
            {
                doBACnetStatus();
                return 0;
            }else if (subcommand.equals("iam"))
            {
                doBACnetIam();
                return 0;
            }else if (subcommand.equals("whois"))
            {
                doBACnetWhois();
                return 0;
            }else if (subcommand.equals("whohas"))
            {
                doBACnetWhoHas();
                return 0;
            }else if (subcommand.equals("whoisrouter"))
            {
                doBACnetWhoisRouter();
                return 0;
            }else if (subcommand.equals("routerinfo"))
            {
                doBACnetGetRoutingInfo();
                return 0;
            }else if (subcommand.equals("readschedule"))
            {
                doBACnetReadSchedule();
                return 0;
            }else if (subcommand.equals("modstat"))
            {
                doBACnetModStat();
                return 0;
            }else if (subcommand.equals("objectlist"))
            {
                doBACnetObjectList();
                return 0;
            }else if (subcommand.equals("propertylist"))
            {
                doBACnetPropertyList();
                return 0;
            }else if (subcommand.equals("settings"))
            {
                doBACnetSettings();
                return 0;
            }else if (subcommand.equals("diag"))
            {
                doBACnetDiag();
                return 0;
            }else if (subcommand.equals("devicebinding"))
            {
                doBACnetDeviceBindingList();
                return 0;
            }else if (subcommand.equals("showdevice"))
            {
                doBACnetShowDevice();
                return 0;
            }else if (subcommand.equals("gcpdebug"))
            {
                doBACnetGcpDebug();
                return 0;
            }else if (subcommand.equals("dcc"))
            {
                doBACnetDCC();
                return 0;
            }else if (subcommand.equals("reinit"))
            {
                doBACnetReinitDevice();
                return 0;
            }else if (subcommand.equals("setobjid"))
            {
                doBACnetSetObjId();
                return 0;
            }else if (subcommand.equals("recipients"))
            {
                doAlarmRecipients();
                return 0;
            }else if (subcommand.equals("enrollsummary"))
            {
                doGetEnrollmentSummary();
                return 0;
            }else if (subcommand.equals("eventinfo"))
            {
                doGetEventInformation();
                return 0;
            }else if (subcommand.equals("eventinfofallback"))
            {
                doGetEventInformationWithFallback();
                return 0;
            }else if (subcommand.equals("alarmsum"))
            {
                doGetAlarmSummary();
                return 0;
            }else if (subcommand.equals("backup"))
            {
                doBACnetBackup();
                return 0;
            }else if (subcommand.equals("restore"))
            {
                doBACnetRestore();
                return 0;
            }else if (subcommand.equals("br_abort"))
            {
                doBACnetBR_Abort();
                return 0;
            }else if (subcommand.equals("finddevid"))
            {
                doFindDeviceId();
                return 0;
            }else if (subcommand.equals("findrouterto"))
            {
                doFindRouterTo();
                return 0;
            }else if (subcommand.equals("networknumberis"))
            {
                doNetworkNumberIs();
                return 0;
            }else if (subcommand.equals("apdu"))
            {
                doDetermineMaxAPDU();
                return 0;
            }else if (subcommand.equals("createobj"))
            {
                doBACnetCreateObj();
                return 0;
            }else if (subcommand.equals("deleteobj"))
            {
                doBACnetDeleteObj();
                return 0;
            }else if (subcommand.equals("tsm"))
            {
                doShowTSMs();
                return 0;
            }else if (subcommand.equals("trendex"))
            {
                doBACnetTrendEx();
                return 0;
            }else if (subcommand.equals("baudrate"))
            {
                doBACnetBaudrate();
                return 0;
            }else if (subcommand.equals("ipv6"))
            {
                doIpv6Stuff();
                return 0;
            }else if (subcommand.equals("uploadtrends"))
            {
                this.doUploadTrends();
                return 0;
            }else if (subcommand.equals("tp"))
            {
                this.doTuningParameter();
                return 0;
            }else if (subcommand.equals("refresh"))
            {
                this.doRefreshIfNecessary();
                return 0;
            }else if (CoreProduct.isDeveloper(getUser()))
            {
                // Reached only by developer users. A developer subcommand that matches nothing in
                // this block falls through to return 0 with no message, while other users get the
                // BACnet What? reply below.
                if (subcommand.equals("writefile"))
                {
                    doBACnetWriteFile();
                    return 0;
                }else if (subcommand.equals("wf"))
                {
                    doBACnetWriteFile();
                    return 0;
                }else if (subcommand.equals("writeprop"))
                {
                    doBACnetWriteProp();
                    return 0;
                }else if (subcommand.equals("wp"))
                {
                    doBACnetWriteProp();
                    return 0;
                }else if (subcommand.equals("sizearray"))
                {
                    doBACnetSizeArray();
                    return 0;
                }else if (subcommand.equals("usecache"))
                {
                    doCacheAccess();
                    return 0;
                }else if (subcommand.equals("push"))
                {
                    doBACnetPush();
                    return 0;
                }else if (subcommand.equals("enrollme"))
                {
                    doBACnetEnrollme();
                    return 0;
                }else if (subcommand.equals("testeventinfo"))
                {
                    doTestEventInformation();
                    return 0;
                }else if (subcommand.equals("trends"))
                {
                    doBACnetTrends();
                    return 0;
                }else if (subcommand.equals("testevent"))
                {
                    doTestEvent();
                    return 0;
                }
                // add list element
                else if (subcommand.equals("ale"))
                {
                    doale();
                    return 0;
                }
                // remove list element
                else if (subcommand.equals("rle"))
                {
                    dorle();
                    return 0;
                }
                else if (subcommand.equals("decode"))
                {
                    doDecode();
                    return 0;
                }
                else if (subcommand.equals("encode"))
                {
                    doEncode();
                    return 0;
                }
                else if (subcommand.equals("send"))
                {
                    doBACnetSend();
                    return 0;
                }
                else if (subcommand.equals("export"))
                {
                    doExportFiles();
                    return 0;
                }
                else if (subcommand.equals("setapdu"))
                {
                    doSetAPDU();
                    return 0;
                }
                else if (subcommand.equals("segmentation"))
                {
                    doEnableSegmentation();
                    return 0;
                }
                else if (subcommand.equals("windowsize"))
                {
                    doSetWindowSize();
                    return 0;
                }
                else if (subcommand.equals("segmenttimeout"))
                {
                    doSetSegmentTimeout();
                    return 0;
                }
                else if (subcommand.equals("portinfo"))
                {
                    doRouterPortInfo();
                    return 0;
                }
                else if (subcommand.equals("saveobjects"))
                {
                    doSaveObjects();
                    return 0;
                }
                else if (subcommand.equals("restoreobjects"))
                {
                    doRestoreObjects();
                    return 0;
                }
                else if (subcommand.equals("simout"))
                {
                    doSimOutput();
                    return 0;
                }
                else if (subcommand.equals("subscribecov"))
                {
                    doSubscribeCOV();
                    return 0;
                }
                else if (subcommand.equals("fwexcommand"))
                {
                    doFWEXUpgradeCommand();
                    return 0;
                }
                else if (subcommand.equals("shownetworks"))
                {
                    doShowNetworks();
                    return 0;
                }
                else if (subcommand.equals("setupgradestatus"))
                {
                    doSetUpgradeStatus();
                    return 0;
                }
                else if (subcommand.equals("trpm"))
                {
                    this.doTestRPM();
                    return 0;
                }
                else if (subcommand.equals("schedtest"))
                {
                    this.doBACnetReadSchedule_test();
                    return 0;
                }
                else if (subcommand.equals("addconveyance"))
                {
                    this.doAddMaxConveyanceBinding();
                    return 0;
                }
                else if (subcommand.equals("activatechanges"))
                {
                    doActivateChanges();
                    return 0;
                }
                else if (subcommand.equals("serviceport"))
                {
                    // serviceport, upt and cpt have no return of their own and reach the final
                    // return 0 after the if chain.
                    doTestHostServer();
                }
                else if (subcommand.equals("filedld"))
                {
                    doDownloadFile();
                    return 0;
                }
                else if (subcommand.equals("setsegdrop"))
                {
                    doSetupDrops();
                    return 0;
                }
                else if (subcommand.equals("upt"))
                {
                    doUptTest();
                }
                else if (subcommand.equals("cpt"))
                {
                    doCptTest();
                }
            }
            else
            {
                // Only non-developer users reach this branch for an unknown subcommand.
                stdout.println("BACnet What?");
                return 0;
            }

        }
        catch (Exception e)
        {
            // Any exception from the dispatched method ends up here, including failed casts,
            // argument parse errors and service failures not caught inside the method.
            showException(e);
        }
        return 0;
    }

    /**
     * Works only when the connection is a BACnetIPConnectionBase; any other connection fails the
     * cast, and builtinMain reports the exception. A ConnectionException is printed to System.out,
     * not to the command's stdout.
     */
    private void doActivateChanges()
    {
        BACnetIPConnectionBase connection = (BACnetIPConnectionBase) vars.getConnection();
        try
        {
            connection.activateChanges();
        }
        catch (ConnectionException e)
        {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Probe only: getBACnetSystemNetworkNumber throws UnsupportedOperationException on connections
     * that are not BACnet, so the returned value is discarded and only whether the call returns
     * matters.
     */
    private boolean connectionTypeIsBACnet()
    {
        try
        {
            vars.getConnection().getBACnetSystemNetworkNumber();
            return true;
        }
        catch (UnsupportedOperationException ex)
        {
            return false;
        }
    }

    /**
     * Developer users see both help sections; everyone else sees only the common one.
     */
    private void doBACnetHelp()
    {
        CoreProcInfo.UserType type=CoreProcInfo.USERTYPE_NORMAL;
        if (CoreProduct.isDeveloper(this.getUser()))
        {
            type=CoreProcInfo.USERTYPE_DEVELOPER;
        }
        stdout.println(this.getBACnetHelp(type));
    }

    /**
     * Decodes ASN.1 hex text into the current node's value through ASNCoder; the first argument,
     * if given, replaces the built-in sample.
     */
    private void doDecode()
    {
        String data = "82 01 FE B4 00 00 FF FF B4 17 3B FF FF C4 02 00 5E 2F 24 00 00 00 00 11 82 05 A0 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 3F ";
        // Spaces are removed so the sample becomes one continuous hex string for
        // CJIO.stringToByteArray. A supplied argument replaces the sample after this step and is
        // not stripped.
        data = data.replaceAll(" ", "");
        data = nextStringArg(data);
        byte[] bytes = CJIO.stringToByteArray(data);
        ASNBuffer buffer = new ASNBuffer(bytes);
        ASNCoder coder = ASNCoder.getCoder();
        try
        {
            // The decoded values are written into currentNode itself; done is printed even when
            // decoding fails.
            coder.decode(currentNode, buffer);
        }
        catch (CJException e)
        {
            showException(e);
        }
        stdout.println("done");
    }

    /**
     * Encodes the current node's value according to its access method and hex dumps the result.
     * Property access goes through ASNCoder. File access goes through FileCoder with the access
     * specifier's size and encoding. Any other method prints a refusal. Both buffers start with a
     * capacity of 480 bytes.
     */
    private void doEncode()
    {
        AccessSpecifier access = currentNode.getAccess();
        if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP)
        {
            ASNCoder coder = ASNCoder.getCoder();
            ASNBuffer buffer = new ASNBuffer(480);
            try
            {
                coder.encode(currentNode, buffer);
                stdout.println("Results ");
                hexDump(buffer.getData(), 0);
            }
            catch (CJException e)
            {
                stderr.println("Could not encode " + currentNode + " Error: " + e);
            }
        }
        else if (access.getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BFILE)
        {
            FileCoder coder = FileCoder.getCoder();
            ASNBuffer buffer = new ASNBuffer(480);
            try
            {
                // The encoding is read through the implementation class, so the access specifier
                // must be an AccessSpecifierImpl.
                Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();
                coder.writeFile(currentNode, buffer, access.getSize(), encoding, "");
                hexDump(buffer.getData(), 0);
            }
            catch (CJException e)
            {
                stderr.println("Could not encode " + currentNode + " Error: " + e);
            }
        }
        else
        {
            stderr.println("Do not know how to encode " + currentNode + " with access " + access);
        }
    }

    /**
     * Sends an add-list-element request for the current device and object.
     */
    private void doale()
    {
        doListElementServiceRequest(BACnetServiceRequest.TYPE_ADD_LIST_ELEMENT);
    }

    /**
     * Sends a remove-list-element request for the current device and object.
     */
    private void dorle()
    {
        doListElementServiceRequest(BACnetServiceRequest.TYPE_REMOVE_LIST_ELEMENT);
    }

    /**
     * Shared by ale and rle; only the service type differs. The arguments are the property name or
     * number (default present-value), the array index (default -1, no index) and the list element
     * as hex text, which becomes the request buffer unchanged. A failed request prints the
     * exception and nothing else.
     */
    private void doListElementServiceRequest(int request)
    {
        // fsPropName maps either a property name or a number to a property id.
        int propid = BACnetDebug.fsPropName(nextStringArg("present-value"));
        int index = nextIntArg(-1);
        String dataString = nextStringArg("");
        // Nothing re-encodes these bytes, so the hex text must already be encoded list elements.
        byte[]data = CoreOctetStringNode.stringToByteArray(dataString);
        // The last constructor argument fills the priority slot with -1; list changes carry no
        // priority.
        BACnetPropertyContainer pc = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, propid, index, -1);
        pc.setBuffer(new ASNBuffer(data));
        BACnetServiceRequest r = new BACnetServiceRequest(request, 20, pc, null);
        try
        {
            this.vars.getClientService().doSyncRequest(r, vars.waitTime);
        }
        catch (CJException e)
        {
            stderr.println("Request failed "+e);
        }
    }

    /**
     * Pages through GetEventInformation exactly like doGetEventInformation. If any page fails, it
     * issues one GetAlarmSummary to the same device instead. The alarm summary container receives
     * objstr, which is null when the first page failed, or the last object id of the previous page
     * when a later one failed.
     */
    private void doGetEventInformationWithFallback()
    {
        String objstr = null;
        String deviceId = getOptionalDeviceId();

        try
        {
            while (true)
            {
                // objstr is null on the first pass. Afterwards it holds the last object identifier
                // of the previous reply, which the container passes as the point to continue from.
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_EVENT_INFORMATION, 20, container, null);

                // Blocks for the reply with vars.waitTime as the wait limit; a timeout or error
                // leaves the loop through the catch.
                vars.getClientService().doSyncRequest(request, vars.waitTime);
                Buffer buf = container.getBuffer();

                // collect info from next object
                int oid = this.parseEventInformation(buf);
                // parseEventInformation also returns -1 when the reply could not be parsed, so a
                // malformed page ends the loop instead of repeating the same request.
                if (oid == -1) // no more object identifiers to query
                    return;

                objstr = BACnet.intToString(oid);
            }
        }
        catch (CJException ex)
        {
            stderr.println("GetEventInformation failed: " + ex.getMessage());

            try
            {
                // A single summary request with no paging; its whole reply is printed at once.
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_ALARM_SUMMARY, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);
                Buffer buf = container.getBuffer();

                // print the alarm summary
                stdout.println(this.parseAlarmSummary(buf));
            }
            catch (CJException ex2)
            {
                stderr.println("GetAlarmSummary failed: "+ex2.getMessage());
            }
        }
    }

    /**
     * Requests event information page by page. Each reply is printed, and while the device reports
     * more events, the next request starts after the last object listed. Example: a first reply
     * listing two objects with moreEvents true leads to a second request carrying the second
     * object's id; a reply with moreEvents false ends the loop.
     */
    private void doGetEventInformation()
    {
        String objstr = null;
        String deviceId = getOptionalDeviceId();

        try
        {
            while (true)
            {
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_EVENT_INFORMATION, 20, container, null);

                vars.getClientService().doSyncRequest(request, vars.waitTime);
                Buffer buf = container.getBuffer();

                // collect info from next object
                int oid = this.parseEventInformation(buf);
                if (oid == -1) // no more object identifiers to query
                    return;

                objstr = BACnet.intToString(oid);
            }
        }
        catch (CJException ex)
        {
            stderr.println("GetEventInformation failed: "+ex.getMessage());
        }
    }

    /**
     * Takes the device from the next argument when one is present, otherwise the working device,
     * which may be null. A bare instance gets the "8:" prefix, so "1234" becomes "8:1234", while
     * text that already contains a colon, such as "DEV:1234", is kept as is. The "-1" default is
     * never used, because an argument is known to exist.
     */
    private String getOptionalDeviceId()
    {
        String deviceId = vars.bacnetDevice;
        if (hasMoreArgs())
        {
            deviceId = nextStringArg("-1");
            if (deviceId.indexOf(':') < 0)
                deviceId = "8:" + deviceId;
        }
        return deviceId;
    }

    /**
     * One AlarmSummary request with no object argument; the whole reply is parsed and printed at
     * once, and a failure prints its message.
     */
    private void doGetAlarmSummary()
    {
        String objstr = null;
        String deviceId = getOptionalDeviceId();

        try
        {
            BACnetContainer container = new BACnetContainer(deviceId, objstr);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_ALARM_SUMMARY, 20, container, null);

            vars.getClientService().doSyncRequest(request, vars.waitTime);
            Buffer buf = container.getBuffer();

            // print the alarm summary
            stdout.println(this.parseAlarmSummary(buf));
        }
        catch (CJException ex)
        {
            stderr.println("GetAlarmSummary failed: "+ex.getMessage());
        }
    }

    /**
     * Sends a canned event notification to the server service.
     */
    private void doTestEvent()
    {
        // Canned request body, turned into bytes by fsDataArray from spaced hex. It is queued
        // asynchronously on the server service; nothing waits for processing, so the success
        // message only means the request was accepted.
        byte[] data = BACnetDebug.fsDataArray("09 01 1C 02 00 37 15 2C 00 00 00 01 3E 0C 11 2D 35 1B 3F 4A 06 A5 59 01 69 05 89 00 99 01 A9 00 B9 02 CE 5E 0C 42 48 00 00 1A 04 80 2C 40 00 00 00 3C 42 20 00 00 5F CF ");
        ASNBuffer buffer = new ASNBuffer(data);
        CJServiceRequest r = new CJServiceRequest(101, 20, buffer, null);
        try
        {
            // Without a running server service there is nothing to queue the request on, so only a
            // message is printed.
            if (vars.connection.getServerService() != null)
            {
                vars.connection.getServerService().putAsyncRequest(r);
                stdout.println("Logged this test event.  Check Event Manager for results.");
            }
            else
                stderr.println("Server service is not running.  Could not send event.");
        }
        catch (CJServiceException e)
        {
            stderr.println("Could not send event to the server service. "+e.getMessage());
        }
    }

    /**
     * Feeds two fixed replies to parseEventInformation without contacting any device; the returned
     * object ids are ignored, and only the printed decoding matters.
     */
    private void doTestEventInformation()
    {
        byte[] data = BACnetDebug.fsDataArray("0E 0F 19 00 ");
        ASNBuffer buf = new ASNBuffer(data);
        this.parseEventInformation(buf);

        byte[] data1 = BACnetDebug.fsDataArray("0E 0C 03 40 4E 20 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 33 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 01 00 4F 14 19 01 2A 05 C0 3E 2E A4 FF FF FF FF B4 FF FF FF FF 2F 2E A4 66 0B 14 03 B4 10 34 30 00 2F 2E A4 FF FF FF FF B4 FF FF FF FF 2F 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 4F 49 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 30 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 01 00 4F 5A 19 01 2A 05 C0 3E 2E A4 FF FF FF FF B4 FF FF FF FF 2F 2E A4 66 0B 14 03 B4 10 34 30 00 2F 2E A4 FF FF FF FF B4 FF FF FF FF 2F 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 53 FE 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 33 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0C 03 40 54 03 19 01 2A 05 E0 3E 0C FF FF FF FF 0C 10 34 31 00 0C FF FF FF FF 3F 49 00 5A 05 E0 6E 21 00 21 00 21 00 6F 0F 19 00 ");
        buf = new ASNBuffer(data1);
        this.parseEventInformation(buf);
    }

    /**
     * Print the decoded event information and return the last object id
     * if the module reports more events, otherwise -1.
     */
    private int parseEventInformation(Buffer buf) {
        // Expects a GetEventInformation acknowledgment. An opening tag 0 holds a list of event
        // summaries, each with object id (tag 0), event state (1), acked transitions (2), three
        // timestamps inside tag 3, notify type (4), event enable (5) and three priorities inside
        // tag 6. After the closing tag 0 comes the moreEvents boolean at tag 1. Output collects in
        // str and is printed once at the end.
        int lastOid = -1;
        boolean moreEvents = false;
        StringBuffer str = new StringBuffer(30);
        try {
            // Callers must pass an ASNBuffer; any other Buffer fails this cast.
            ASNBuffer abuf = (ASNBuffer) buf;
            abuf.decodeOpen(0);
            while (!abuf.isClose(0)) {
                int id = abuf.decodeObjectId(0);
                // Overwritten for every summary, so after the loop it holds the last object
                // listed, which is where the next request continues.
                lastOid = id;
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");
                int eventState = abuf.decodeEnumerated(1);
                str.append("eventState=" + BACnetDebug.tsEventState(eventState) + "\r\n");
                byte[] ackTrans = abuf.decodeBitString(2);
                str.append("ackTrans=" + BACnetDebug.tsTransitionBits(ackTrans) + "\r\n");
                abuf.decodeOpen(3);
                str.append("eventTimeStamps: \r\n");
                // Each summary carries exactly three timestamps, one per transition kind, and each
                // can use any one of three encodings; the isContext checks pick whichever form is
                // present.
                for (int i = 0; i < 3; i++) {
                    if (abuf.isContext(0)) {
                        byte[] time = abuf.decodeTime(0);
                        CJTimeContent cjtime = new CJTimeContent(time[0], time[1], time[2], time[3]);
                        str.append("time=" + cjtime.toString());
                    }
                    if (abuf.isContext(1)) {
                        int seq = abuf.decodeUnsigned(1);
                        str.append("sequenceNumber=" + seq);
                    }
                    if (abuf.isContext(2)) {
                        CJTimeStamp dateTime = abuf.decodeDateTime(2);
                        str.append("dateTime=" + dateTime.getDateContent().toString() + " "
                                + dateTime.getTimeContent().toString());
                    }
                    str.append("\r\n");
                }
                abuf.decodeClose(3);
                int type = abuf.decodeEnumerated(4);
                str.append("notifyType=" + BACnetDebug.tsNotifyType(type) + "\r\n");
                byte[] eventEnable = abuf.decodeBitString(5);
                str.append("eventEnable=" + BACnetDebug.tsTransitionBits(eventEnable) + "\r\n");
                str.append("eventPriorities: \r\n");
                abuf.decodeOpen(6);
                // Three application-tagged priorities, one per transition kind, matching the three
                // timestamps above.
                for (int i = 0; i < 3; i++) {
                    int priority = abuf.decodeUnsigned(-1);
                    str.append("[" + i + "]=" + priority);
                    str.append("\r\n");
                }
                str.append("\r\n");
                abuf.decodeClose(6);
            }
            abuf.decodeClose(0);
            // moreEvents is the last field read, so any parse error earlier leaves it false and
            // the method returns -1.
            moreEvents = abuf.decodeBoolean(1);
            str.append("moreEvents=" + moreEvents + "\r\n");
        } catch (CommException e) {
            // On a parse error the partial text goes to stderr with the message, and the same
            // partial text is still printed to stdout below.
            stderr.println("Error parsing string: " + str.toString() + "Exception: " + e.getMessage());
        }
        stdout.println(str.toString());
        // Example: moreEvents true with last object X returns X; moreEvents false returns -1 even
        // when objects were listed.
        return moreEvents ? lastOid : -1;
    }

    /**
     * Reads triples of object id, alarm state and acknowledged transitions, all application
     * tagged, until the buffer is exhausted. A parse error keeps what was read so far and prints
     * the error separately. The text is returned, not printed.
     */
    private String parseAlarmSummary(Buffer buf) {
        StringBuffer str = new StringBuffer(30);
        try {
            ASNBuffer abuf = (ASNBuffer) buf;
            while (abuf.hasMore()) {
                int id = abuf.decodeObjectId(-1);
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");
                int eventState = abuf.decodeEnumerated(-1);
                str.append("alarmState=" + BACnetDebug.tsEventState(eventState) + "\r\n");
                byte[] ackTrans = abuf.decodeBitString(-1);
                str.append("ackTrans=" + BACnetDebug.tsTransitionBits(ackTrans) + "\r\n");
                str.append("\r\n");
            }
        } catch (CommException e) {
            stderr.println("Error parsing string: " + str.toString() + "Exception: " + e.getMessage());
        }
        return str.toString();
    }

    /**
     * The acknowledgment filter maps all to 0, acked to 1 and not-acked to 2; any other word
     * becomes 0. The filter is the only parameter sent, encoded as an enumerated value under
     * context tag 0, and the working device serves as both device and object.
     */
    private void doGetEnrollmentSummary() {
        ASNBuffer buffer = new ASNBuffer(50);
        String ackFilterStr = nextStringArg("all");
        // 0 = all, 1 = acked, 2 = not-acked
        int ackFilter = 0;
        if (ackFilterStr.equals("acked")) {
            ackFilter = 1;
        } else if (ackFilterStr.equals("not-acked")) {
            ackFilter = 2;
        }
        try {
            buffer.encodeEnumerated(0, ackFilter);
            BACnetContainer container = new BACnetContainer(vars.bacnetDevice, vars.bacnetDevice);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_ENROLLMENT_SUMMARY, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            Buffer buf = container.getBuffer();
            stdout.println(parseEnrollmentSummary(buf));
        } catch (CJException ex) {
            stderr.println("EnrollmentSummary failed: " + ex.getMessage());
        }
    }

    /**
     * Each entry is object id, event type, event state, priority and, if present, notification
     * class, all application tagged; entries repeat while data remains. Any parse error outside
     * the optional field ends the loop, and what was collected is returned.
     */
    private String parseEnrollmentSummary(Buffer buf) {
        StringBuffer str = new StringBuffer(30);
        ASNBuffer abuf = (ASNBuffer) buf;
        try {
            while (abuf.hasMore()) {
                int id = abuf.decodeObjectId(-1);
                str.append("objectIdentifier=" + BACnet.intToDisplayString(id) + "\r\n");
                int eventType = abuf.decodeEnumerated(-1);
                str.append("eventType=" + BACnetDebug.tsEventType(eventType) + "\r\n");
                int eventState = abuf.decodeEnumerated(-1);
                str.append("eventState=" + BACnetDebug.tsEventState(eventState) + "\r\n");
                int priority = abuf.decodeUnsigned(-1);
                str.append("priority=" + priority + "\r\n");
                // Notification class is optional, so its decode failure is caught on its own,
                // prints a note, and lets the outer loop go on to the next entry.
                try {
                    int notClass = abuf.decodeUnsigned(-1);
                    str.append("notificationClass=" + notClass + "\r\n");
                } catch (CommException e) {
                    stderr.println("notificationClass is optional and was not here. Continuing to parse. ");
                }
            }
        } catch (CommException e) {
            stderr.println("Error parsing string: " + str.toString());
        }
        return str.toString();
    }

    /**
     * Enroll this client in the recipient list, either by object id or by address.
     */
    private void doBACnetEnrollme() {
        String type = nextStringArg("object");
        ASNBuffer buffer = new ASNBuffer(100);
        // An unknown type prints the warning but does not stop the method; the entry is then built
        // without either recipient form.
        if (!type.equals("address") && !type.equals("object")) {
            stderr.println("Sorry can't enroll of type " + type + " Use either object or address");
        }
        try {
            // Valid days: one byte with all bits set, encoded as a 7-bit string, so every day of
            // the week is selected.
            byte[] validDays = {-1};
            byte[] fromTime = {0, 0, 0, 0};
            // The window runs from 00:00:00.00 to 23:00:00.00; the four bytes are hour, minute,
            // second and hundredths.
            byte[] toTime = {23, 0, 0, 0};
            buffer.encodeBitString(-1, validDays, 7);
            buffer.encodeTime(-1, fromTime, 4);
            buffer.encodeTime(-1, toTime, 4);
            // The recipient is this client's own local device, not the target device: its instance
            // becomes "8:<instance>" and then a packed object id.
            BACnetDevice device = vars.getClientProcessor().getClientHelper().getDevice();
            String strdevid = "8:" + device.getInstance();
            int devid = BACnet.stringToInt(strdevid);
            // The address form wraps this device's bound address in opening and closing tag 1; the
            // object form sends the device object id under context tag 0.
            if (type.equals("address")) {
                buffer.encodeOpen(1);
                BACnetAddressBinding addrBinding = device.getAddressBindingTable().getAddressBinding(devid, 1000);
                buffer.encodeAddress(-1, addrBinding.getAddress());
                buffer.encodeClose(1);
            } else if (type.equals("object")) {
                buffer.encodeObjectId(0, devid);
            }
            // Process identifier defaults to 1. Confirmed notifications are requested unless the
            // next argument is anything other than true.
            int processId = nextIntArg(1);
            buffer.encodeUnsigned(-1, processId);
            boolean confirmed = nextStringArg("true").equals("true");
            buffer.encodeBoolean(-1, confirmed);
            // All three transition bits are set, so to-offnormal, to-fault and to-normal events
            // are all sent to this recipient.
            byte[] transitions = {-1};
            buffer.encodeBitString(-1, transitions, 3);
            // The encoded entry is written to the recipient-list property of the working object
            // with no array index and no priority.
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, BACnet.PROPID_RECIPIENT_LIST,
                    -1, -1);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            stdout.println("Set enrollment.");
        } catch (CJException e) {
            stderr.println("Can't encode recipient list. " + e.getMessage());
        }
    }

    /**
     * Forwards to the trends built-in. Slot 0 of the new argument array holds trends, and the
     * remaining bacnet arguments follow in order, so trendex takes exactly the trends command's
     * parameters. allowBuiltins must come before simpleExec.
     */
    private void doBACnetTrendEx() {
        allowBuiltins();
        String[] args = new String[getArgs().length - 1];
        args[0] = "trends";
        int i = 1;
        while (hasMoreArgs()) args[i++] = nextStringArg(null);
        simpleExec("trends", args);
    }

    /**
     * Show the first count trends in the Log Object
     * @param count the number of trends to receive
     */
    private void showFirstTrends(int count) {
        // A cleared calendar represents the epoch, which lies before any stored record, so a
        // by-time-new read with a positive count returns the oldest count records of the log.
        stdout.println("Showing the first " + count + " trends in this Log Object.");
        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject,  BACnet.PROPID_LOG_BUFFER);

        GregorianCalendar gc = new GregorianCalendar();
        gc.clear();

        CJTimeStamp ts = new CJTimeStamp(gc);
        container.setByTimeNew(ts, count);
        doTrends(container);
    }

    /**
     * Manual ReadRange tool for the log-buffer property of the object under the current node. The
     * mode word picks the ReadRange form. The test mode runs a fixed series of reads and prints
     * every expectation that the device's replies fail to meet, so silence means the device
     * passed.
     */
    private void doBACnetTrends() {

        // Recomputes the working device and object from the current node and prints them,
        // overriding any earlier bacnet device or object command.
        doBACnetHere();

        // Modes and defaults: byposition (position 1, count 10), bytime (count 10, time ANY),
        // bysequence (sequence 1, count 10), bytimenew (count 10, now), first (count 120), all (no
        // range) and test. A negative count reads backward from the reference point.
        String type = nextStringArg("byposition");

        BACnetReadRangeContainer container = new BACnetReadRangeContainer(vars.bacnetDevice, vars.bacnetObject,  BACnet.PROPID_LOG_BUFFER);

        if (type.equals("byposition")) {
            int position = nextIntArg(1);
            int count = nextIntArg(10);
            container.setByPosition(position, count);
            doTrends(container);
        } else if (type.equals("bytime")) {
            int count = nextIntArg(10);
            // With no time argument, bytime uses a no-argument CJTimeStamp, the form the test mode
            // treats as ANY.
            CJTimeStamp ts = nextTimeStampArg(null);
            container.setByTime(ts, count);
            doTrends(container);
        } else if (type.equals("bysequence")) {
            int sequence = nextIntArg(1);
            int count = nextIntArg(10);
            container.setBySequence(sequence, count);
            doTrends(container);
        } else if (type.equals("bytimenew")) {
            int count = nextIntArg(10);
            CJTimeStamp ts = nextTimeStampArg(new CJTimeStamp(new Date()));
            container.setByTimeNew(ts, count);
            doTrends(container);
        } else if (type.equals("first")) {
            // Show the first several trends from the log object
            int count = nextIntArg(120);
            showFirstTrends(count);
        } else if (type.equals("all")) {
            doTrends(container);
        } else if (type.equals("test")) {
            // Devices that both support and enable the newer trend handling are checked with
            // by-time-new reads; all others are checked with by-time and by-range reads.
            if (BACnetTrend.supports2001bTrends(currentNode) && BACnetTrend.enabled2001bTrends(currentNode)) {
                stdout.println("byTimeNew +count OLD DATE -- Note: data cannot be ANY according to BTL");
                GregorianCalendar gc = new GregorianCalendar();
                gc.clear();

                // Starts from the epoch unless a time argument is given, so this first read should
                // begin at the oldest record and be flagged as the first item.
                CJTimeStamp ANYts = nextTimeStampArg(new CJTimeStamp(gc));
                container.setByTimeNew(ANYts, 10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                // processTrendResponse sets the beginning and ending times from the first and last
                // decoded records; these drive the follow-up reads.
                CJTimeStamp firstts = container.getBeginningDateTime();
                CJTimeStamp ets = container.getEndingDateTime();
                if (ets == null) {
                    stdout.println("Cannot continue because end time is not correctly set. " + ets);
                }
                if (container.getItemCount() == 0) {
                    stdout.println("There are no trends in this trend object.  Cannot continue with this test.");
                    return;
                }
                stdout.println("byTimeNew +count " + firstts);
                // Reading forward from the first record's own time must return records strictly
                // after it, since the device excludes the reference time in this mode.
                container.setByTimeNew(firstts, 10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10) {
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                }
                if (!(b1ts.getDate().after(firstts.getDate())))
                    stdout.println("Expected the first retrieved date " + b1ts +
                            " to be after requested " + firstts);
                Date currDate = new Date();
                CJTimeStamp currts = new CJTimeStamp(currDate);
                stdout.println("byTimeNew -count " + currDate);
                // A negative count reads backward from now, so the last record returned must be
                // earlier than now.
                container.setByTimeNew(currts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() +
                            " to be less than currDate " + currts);
                stdout.println("byTimeNew -count " + ets);
                // Reading backward from the end of the first batch must end at or before that end
                // time.
                container.setByTimeNew(ets, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!(container.getEndingDateTime().getDate().before(ets.getDate())) &&
                        !container.getEndingDateTime().getDate().equals(ets.getDate()))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() +
                            " to be less than or equal to requested " + ets);
            } else {
                stdout.println("byTime +count ANY");
                // No-argument timestamp, used as ANY for both by-time reads and range ends in this
                // branch.
                CJTimeStamp ANYts = new CJTimeStamp();
                container.setByTime(ANYts, 10);
                doTrends(container);
                if (container.getCount() != 10)
                    stdout.println("Expected 10 records from module. Received " + container.getCount());
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp firstts = container.getBeginningDateTime();
                CJTimeStamp ets = container.getEndingDateTime();
                stdout.println("byTime +count " + ets);
                container.setByTime(ets, 10);
                doTrends(container);
                CJTimeStamp b1ts = container.getBeginningDateTime();
                if (container.getItemCount() != 10) {
                    stdout.println("Expected 10 records from module. Received " + container.getItemCount());
                }
                if (!(b1ts.getDate().after(ets.getDate())))
                    stdout.println("Expected the first retrieved date " + b1ts +
                            " to be after requested " + ets);
                stdout.println("byTime -count ANY");
                // Backward from ANY must return the newest records, so the last-item flag is
                // expected.
                container.setByTime(ANYts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from the module. Received " + container.getItemCount());
                if (!container.isLastItem())
                    stdout.println("Expected to get the most recent record out of module.");

                Date currDate = new Date();
                CJTimeStamp currts = new CJTimeStamp(currDate);
                stdout.println("byTime -count " + currDate);
                container.setByTime(currts, -10);
                doTrends(container);
                if (container.getItemCount() != 10)
                    stdout.println("Expected 10 records from module.  Received " + container.getItemCount());
                if (!container.getEndingDateTime().getDate().before(currDate))
                    stdout.println("Expected the last date received " + container.getEndingDateTime() +
                            " to be less than currDate " + currts);
                // Time-range reads: ANY to ANY, then from the first time found, then the sub-range
                // just returned, then ANY up to that end. Each result must stay inside the
                // requested bounds.
                stdout.println("byRange ANY ANY");
                container.setTimeRange(ANYts, ANYts);
                doTrends(container);
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                firstts = container.getBeginningDateTime();
                ets = container.getEndingDateTime();
                stdout.println("byRange " + firstts + " ANY");
                container.setTimeRange(firstts, ANYts);
                doTrends(container);
                b1ts = container.getBeginningDateTime();
                CJTimeStamp e1ts = container.getEndingDateTime();
                if (!(b1ts.getDate().after(firstts.getDate())))
                    stdout.println("Expected the first retrieved date " + b1ts +
                            " to be after requested " + ets);
                stdout.println("byRange " + b1ts + " " + e1ts);
                container.setTimeRange(b1ts, e1ts);
                doTrends(container);
                CJTimeStamp b2ts = container.getBeginningDateTime();
                CJTimeStamp e2ts = container.getEndingDateTime();
                if (!(b2ts.getDate().after(b1ts.getDate())))
                    stdout.println("Requested date " + b1ts +
                            " should be before the received date " + b2ts);
                if (e2ts.getDate().after(e1ts.getDate()))
                    stdout.println("Requested end date " + e1ts +
                            " should be equal or after " + e2ts);
                stdout.println("byRange ANY " + e1ts);
                container.setTimeRange(ANYts, e1ts);
                doTrends(container);
                if (!container.isFirstItem())
                    stdout.println("Expected first item from module.");
                CJTimeStamp e3ts = container.getEndingDateTime();
                if (e3ts.getDate().after(e1ts.getDate())) {
                    stdout.println("Requested end date " + e1ts + " should be equal or after " + e3ts);
                }
            }
        } else {
            stdout.println("Unknown type of request.");
        }
    }

    /**
     * Sends the ReadRange and prints the decoded records. A service failure prints its message
     * here; decode failures are reported inside processTrendResponse.
     */
    private void doTrends(BACnetReadRangeContainer container) {
        try {
            requestTrends(container);
            processTrendResponse(container);
        } catch (CJException e) {
            stderr.println("Error trends " + e.getMessage());
        }
    }

    /**
     * Parse the next argument as month/day/year:hour:min:sec, or fall back to ts.
     */
    private CJTimeStamp nextTimeStampArg(CJTimeStamp ts) {

        // Format month/day/year/hour:min:sec; splitting on both '/' and ':' yields six numeric
        // tokens. Fewer tokens throw NoSuchElementException, and non-numbers throw
        // NumberFormatException; both reach builtinMain.
        String time = nextStringArg("");
        if (time.length() > 0) {
            StringTokenizer tok = new StringTokenizer(time, "/:");
            int month = Integer.parseInt(tok.nextToken());
            int day = Integer.parseInt(tok.nextToken());
            int year = Integer.parseInt(tok.nextToken());
            
            int hour = Integer.parseInt(tok.nextToken());
            int min = Integer.parseInt(tok.nextToken());
            int sec = Integer.parseInt(tok.nextToken());

            // Calendar months start at 0, so month-1 is used only to compute the day of the week;
            // CJDateContent keeps the 1-based month.
            Calendar c = new GregorianCalendar(year, month - 1, day);
            CJDateContent dc = new CJDateContent(year, month, day, CJDateContent.getCompatibleDayOfWeek(c));
            // Seconds are kept, and hundredths are always 0.
            CJTimeContent tc = new CJTimeContent(hour, min, sec, 0);

            ts = new CJTimeStamp(dc, tc);
        } else if (ts == null) {
            // With no argument and no fallback, a no-argument CJTimeStamp is returned; with a
            // fallback, ts is returned unchanged.
            ts = new CJTimeStamp();
        }
        return ts;
    }

    /**
     * Synchronous ReadRange using the container's range settings; the reply is left in the
     * container's buffer for processTrendResponse.
     */
    private void requestTrends(BACnetReadRangeContainer container)
        throws CJException {
        CJServiceRequest serviceReq = new BACnetServiceRequest(
            BACnetServiceRequest.TYPE_READ_RANGE, 20, container, null);
        vars.getClientService().doSyncRequest(serviceReq, vars.waitTime);
    }

    /**
     * Decodes a ReadRange acknowledgment starting at context tag 3: result flags, item count, the
     * item data list at tag 5, and the optional first sequence number at tag 6. The first and last
     * record timestamps become the container's beginning and ending dates, which the test mode in
     * doBACnetTrends reads. Records are printed only after sequence numbers have been applied.
     */
    private void processTrendResponse(BACnetReadRangeContainer container) {
        try {
            int obj_type = BACnet.getObjidType(container.getObjid());
            ASNBuffer buffer = (ASNBuffer) container.getBuffer();
            // Stored on the container as the bit string's numeric value.
            container.setResultFlags((int) buffer.decodeBitStringAsLong(3));
            stdout.println("resultFlags=" + container.getResultFlags());
            // The item count alone sets how many records are decoded from the list.
            int itemCount = buffer.decodeUnsigned(4);
            stdout.println("Item Count: " + itemCount);
            container.setItemCount(itemCount);
            List<CoreTrendRecord> records = new ArrayList<>(itemCount);
            // Item data is decoded only when tag 5 opens here.
            if (buffer.isContext(5)) {
                buffer.decodeOpen(5);
                for (int i = 0; i < itemCount; i++) {
                    CoreTrendRecord record = null;
                    // 20 = trend log, 25 = event log, 27 = trend log multiple
                    switch (obj_type) {
                        // Only trend log, trend log multiple and event log have decoders. Any
                        // other object type leaves record null, so the slot is counted but never
                        // printed or numbered.
                        case BACnet.OBJTYPE_TRENDLOG:
                            record = BACnetDecodeLogRecord.decode(buffer);
                            break;
                        case BACnet.OBJTYPE_TREND_LOG_MULTIPLE:
                            record = BACnetDecodeLogMultipleRecord.decode(buffer);
                            break;
                        case BACnet.OBJTYPE_EVENT_LOG:
                            record = BACnetDecodeEventLogRecord.decode(buffer);
                            break;
                    }
                    // The beginning date is taken from item 0 only, while the ending date is
                    // overwritten for every decoded record, so it ends at the last one.
                    if (record !=null) {
                        if (i == 0)
                            container.setBeginningDate(new CJTimeStamp(record.getTimestamp()));
                        container.setEndingDate(new CJTimeStamp(record.getTimestamp()));
                    }
                    records.add(record);
                }
            }
            buffer.decodeClose(5);
            if (buffer.isContext(6)) {
                // First Sequence Number
                int firstSequenceNumber = buffer.decodeUnsigned(6);
                // Sequence numbers run consecutively from the reported first one: with a first
                // number of 100 and three records, they become 100, 101 and 102. Null slots keep
                // their position, so the numbering still follows list order.
                for (int i = 0; i < records.size(); i++) {
                    CoreTrendRecord rec = records.get(i);
                    if (rec != null)
                        rec.setSequenceNumber(firstSequenceNumber + i);
                }
                stdout.println("firstSequenceNumber=" + firstSequenceNumber);
            }
            records.forEach(rec -> {
                if (rec != null) {
                    stdout.println(rec.fullToString());
                }
            });
        } catch (CommException e) {
            showException(e);
        }
    }

    /**
     * Broadcasts one I-Am-Router-To-Network listing networks read from a file. The file holds one
     * decimal network number per line and must lie under the product base directory with a .text
     * extension. A line that is not a number aborts the send with an error. A type other than
     * iamrouter does nothing.
     */
    private void doBACnetSend() {
        List<Integer> netlist = new ArrayList<>();

        String type = nextStringArg(null);
        String filename = nextStringArg("");

        if (type == null || filename.length() == 0) {
            stderr.println("Usage: bacnet send iamrouter <netfilename>");
            return;
        }

        if (type.equals("iamrouter")) {
            try {
                BufferedReader reader = null;
                try {
                    File netListFile = new File(filename);
                    // Rejects paths outside the base directory, or without the .text extension,
                    // before the file is opened.
                    assertDescendencyAndExtension(CJProductDirectories.getBaseDir(), ".text", netListFile);
                    reader = new BufferedReader(new FileReader(netListFile));
                    String nextLine = reader.readLine();
                    while (nextLine != null) {
                        // Whole-line parse: blank lines or spaces make parseInt throw, and nothing
                        // is sent.
                        int net = Integer.parseInt(nextLine);
                        netlist.add(net);
                        nextLine = reader.readLine();
                    }
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                // Sent on the data link of this client's own protocol stack.
                sendIAMRouter(vars.getClientProcessor().getProtocol().getDataLink(), netlist);
            } catch (Exception ex) {
                stderr.println("Error: " + ex);
            }
        }
    }

    /**
     * Prints each I-Am binding seen while registered; doBACnetWhois keeps it on the application
     * layer for its two-second listening window only.
     */
    private static class myIAMStackListener implements StackListener {
        CoreWriter out;

        public myIAMStackListener(CoreWriter out) {
            this.out = out;

        }

        public void stackEvent(int type, Object argument) {
            // 7 = I-Am received
            if (type == 7) {
                // For this event type the argument is the I-Am sender's address binding.
                BACnetAddressBinding binding = (BACnetAddressBinding) argument;
                out.println(binding);
            }
        }
    }

    /**
     * Prints each I-Have object binding; doBACnetWhoHas registers it for two seconds.
     */
    private static class myIHAVEStackListener implements StackListener {
        CoreWriter out;

        public myIHAVEStackListener(CoreWriter out) {
            this.out = out;

        }

        public void stackEvent(int type, Object argument) {
            // 9 = I-Have received
            if (type == 9) {
                BACnetObjectBinding binding = (BACnetObjectBinding) argument;
                out.println(binding);
            }
        }
    }

    /**
     * Injects traffic into this client's own stack for testing. iamrouter fakes a received
     * I-Am-Router-To-Network for one network and router MAC. input feeds raw hex bytes to the
     * network layer as if they came from the data link's own address. Any other type, or missing
     * arguments, only prints a message.
     */
    private void doBACnetPush() {
        String type = nextStringArg(null);
        try {
            // A missing type makes this call fail inside the try, and the failure is reported as a
            // push error.
            if (type.equals("iamrouter")) {
                int network = nextIntArg(0);
                String mediatype = nextStringArg(null);
                String macAddr = nextStringArg(null);
                if (mediatype != null && macAddr != null) {
                    byte[] mac = BACnet.parseMacAddressString(macAddr, mediaTypeFromString(mediatype));
                    PacketInserter.simulateIAMRouter(vars.getClientProcessor().getProtocol().getNetLayer(), network, mac);
                    return;
                } else {
                    stderr.println("You must enter media type and mac address.  bacnet push iamrouter <network> <mediatype> <macaddr>");
                    return;
                }
            }
            if (type.equals("input")) {
                String input = nextStringArg("");
                if (input.length() != 0) {
                    byte[] bytes = CJIO.stringToByteArray(input);
                    // The source is the data link's own address, so the injected packet appears to
                    // come from this node.
                    BACnetAddress source = (BACnetAddress) vars.getClientProcessor().getProtocol().getDataLink().getAddress();
                    PacketInserter.insertPacket(bytes, vars.getClientProcessor().getProtocol().getNetLayer(), source);
                    return;
                } else {
                    stderr.println("You need to specify the bytes to push into the network layer.  Format: 0120FF00 etc.");
                    return;
                }
            }
            stderr.println("Can't push that type packet yet.");
        } catch (Exception ex) {
            stderr.println("Could not push command " + type + " Error:" + ex.getMessage());
        }
    }

    /**
     * Builds the NPDU header of an I-Am-Router-To-Network message: protocol version 1, a control
     * byte with only the network-layer-message bit set, and message type 1. sendIAMRouter appends
     * the network numbers.
     */
    private BACnetPacket createIAMRouter() throws CommException {
        BACnetPacket p = new BACnetPacket();
        p.writeHeaderByte((byte) 1);

        byte control = 0;
        // network layer message flag
        control |= 0x80;
        p.writeHeaderByte(control);
        p.writeHeaderByte((byte) 1);
        return p;
    }

    /**
     * Destination network 65535 is the BACnet global broadcast. Each listed network follows as two
     * big-endian bytes, so networks 5 and 300 add 00 05 01 2C. A CommException gets extra context
     * and is rethrown to doBACnetSend.
     */
    private void sendIAMRouter(BACnetDataLink dataLayer, List<Integer> netList) throws CommException {
        try {
            BACnetPacket p = createIAMRouter();
            p.setDLDestinationAddress(new BACnetAddress(65535, null));
            for (Integer integer : netList) {
                int network = integer;
                p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);
            }

            // Marked as broadcast so the data link sends it to all stations rather than one MAC.
            p.setBroadcast(true);
            dataLayer.send(p);
        } catch (CommException e) {
            e.addInfo("Could not create IAMROUTER message. ");
            throw e;
        }
    }

    /**
     * Resolves the connection for the current node's connection point without opening a session;
     * on failure vars keeps its previous connection.
     */
    private void doBACnetInit() {
        try {
            vars.setConnection(ConnectionManager.getConnection(currentNode.findMyConnectionPoint()));
        } catch (CJException ex) {
            stdout.println("Connection failed: " + ex);
        }
    }

    /**
     * Opens a session for the current node; setConnectionSession closes any previous, different
     * session. On failure vars is unchanged, and the message suggests a node that can be connected
     * to.
     */
    private void doBACnetConnect() {
        try {
            vars.setConnectionSession(ConnectionManager.connectTo(currentNode));
        } catch (CJException ex) {
            stdout.println("Connection failed. Make sure you are on a node that can be connected to. For example drill down to an LGE. " + ex);
        }
    }

    /**
     * Anything other than true turns cache use off. The setting goes to the current node's field
     * data session, not to vars.
     */
    private void doCacheAccess() {
        boolean value = nextStringArg("false").equals("true");
        currentNode.getSession().getFieldDataSession().useCacheAccess(value);
        stdout.println("Setting FieldDataSession to useCacheAccess=" + value);
    }

    private void doBACnetDiag() {
        stdout.println(vars.getClientProcessor().getDiagnosticInfo());
    }

    private void doBACnetSettings() {
        CommunicationsInformation.appendBACnetSettings(vars.getClientProcessor(), stdout, currentNode.getSession());
    }

    /**
     * Reads the device-address-binding property of the working object; readProperty first makes
     * the device the object when none is set. The value is a list of object id and address pairs,
     * ending at the closing tag 3 that wraps the property value.
     */
    private void doBACnetDeviceBindingList() {
        try {
            // DEVICE_ADDRESS_BINDING = 30
            ASNBuffer buffer = (ASNBuffer) readProperty(BACnet.PROPID_DEVICE_ADDRESS_BINDING, -1);
            while (!buffer.isClose(3)) {
                int objectId = buffer.decodeObjectId(-1);
                BACnetAddress addr = buffer.decodeAddress(-1);
                stdout.println("ObjectId=" + BACnet.intToDisplayString(objectId) + " Address=" + addr.toString(MediaType.UNKNOWN));
            }
        } catch (CJException e) {
            stderr.println("doBACnetDeviceBindingList failed with " + e.getMessage());
        }
    }

    /**
     * Prints the object's property list sorted by id without duplicates, because
     * getPropertyListAsMap collects into a TreeMap. A failed read yields an empty map, so nothing
     * is printed in that case.
     */
    private void doBACnetPropertyList() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }

            Map<Integer, Integer> properties = getPropertyListAsMap(vars.getConnection(), vars.bacnetDevice, vars.bacnetObject);
            for (Integer data : properties.keySet()) {
                stdout.println(BACnetDebug.tsPropid(data));
            }
        } catch (Exception e) {
            stdout.println("Display Property-List failed: " + e);
        }
    }

    /**
     * Reads the whole property-list array through a SchedCommContext. Ids serve as both key and
     * value, so the map works as a sorted set. Any CJException is swallowed, and whatever was
     * collected, possibly nothing, is returned.
     */
    private Map<Integer, Integer> getPropertyListAsMap(Connection conn, String devid, String oid) {
        Map<Integer, Integer> pmap = new TreeMap<>();
        try {
            // 371 = property list
            ASNBuffer buf = RPUtility.readArrayProperty(new SchedCommContext(conn), devid, oid, BACnet.PROPID_PROPERTY_LIST);
            // Stops at the end of data or at the closing tag 3, whichever comes first.
            while (buf.hasMore() && !buf.isClose(3)) {
                int propid = buf.decodeEnumerated(-1);
                pmap.put(propid, propid);
            }
        } catch (CJException e) {
            // Do nothing.  Let the caller decide what to do.
        }
        return pmap;
    }

    /**
     * Prints every object id that ObjectDiscovery returns for the working device, in the order
     * returned.
     */
    private void doBACnetObjectList() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }

            List<Integer> list = ObjectDiscovery.getObjectList(vars.getConnection(), vars.bacnetDevice);
            for (Integer objectid : list) {
                stdout.println(BACnet.intToDisplayString(objectid));
            }
        } catch (Exception e) {
            stdout.println("Display Object-List failed: " + e);
        }
    }

    private void doBACnetGcpDebug() {
        try {
            CoreNode node = nextNodeArg();
            // Only these two node types are accepted; any other throws and is reported below.
            if (node.getNodeType() != 207 && node.getNodeType() != 253)
                throw new CJException("Cannot only report access for BEQU or BDRV");

            String filename = nextStringArg("gcpdebug.text");
            // The output file defaults to gcpdebug.text in the system directory and must stay
            // inside that directory with a .text extension.
            File outputFile = new File(CoreProduct.getSystemDir(), filename);
            assertDescendencyAndExtension(CoreProduct.getSystemDir(), ".text", outputFile);
            MpxGcpDebugger.GcpDebug(node, outputFile);
            stdout.println("File " + outputFile + " created");

        } catch (Exception e) {
            stdout.println("GcpDebug failed: " + e);
        }
    }

    /**
     * The defaults cover instances 0 to 4194303, the full BACnet device instance range. The
     * listener is registered before the Who-Is goes out, so fast replies are not missed.
     */
    private void doBACnetWhois() {
        int low = nextIntArg(0);
        int high = nextIntArg(4194303);
        //open a stack listener
        StackListener st = new myIAMStackListener(stdout);
        vars.getClientProcessor().getProtocol().getAppLayer().registerStackListener(st);
        //send the broadcast packet for whois
        vars.getClientProcessor().getClientHelper().testSendWhoIs(low, high);
        stdout.println("Who is sent to " + low + "-" + high);
        // Replies arriving after this two-second window are not printed, because the listener is
        // removed next.
        delay(2000);
        vars.getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(st);
    }

    private void doBACnetWhoHas() {
        String name = nextStringArg("ai_1");
        int low = nextIntArg(-1);
        // High defaults to low, so giving only a low instance targets that one device. Giving
        // neither leaves both at -1, which the message reports as all devices.
        int high = nextIntArg(low);
        //open a stack listener
        StackListener st = new myIHAVEStackListener(stdout);
        vars.getClientProcessor().getProtocol().getAppLayer().registerStackListener(st);
        //send the broadcast packet for whohas
        vars.getClientProcessor().getClientHelper().sendWhoHasByName(low, high, name);
        String devices = (low == -1 && high == -1) ? ("ALL Devices") : (low + "-" + high);
        stdout.println("Who has sent looking for: " + name + " on Devices " + devices);
        delay(2000);
        vars.getClientProcessor().getProtocol().getAppLayer().unregisterStackListener(st);
    }

    /**
     * Uses only the address binding already in this client's table; no Who-Is is sent, so an
     * unknown device ends with the not-found message. The router's reply list is printed one entry
     * per line.
     */
    private void doBACnetGetRoutingInfo() {
        int devinstance = nextIntArg(1);
        stdout.println("Getting Routing Table from: " + devinstance);
        //get the device from the helper...
        BACnetDevice device = vars.getClientProcessor().getClientHelper().getDevice();
        //get the device instance from the device
        BACnetAddressBinding addrBinding = device.getAddressBindingTable().getAddressBinding(BACnet.stringToInt("8:" + devinstance), 1);
        if (addrBinding == null) {
            stderr.println("Could not find address binding for device: " + devinstance);
            return;
        }
        BACnetAddress myaddr = addrBinding.getAddress();
        List myresult = vars.getClientProcessor().getClientHelper().sendGetRouterInformation(myaddr);
        for (int i = 0; i < myresult.size(); i++)
            stdout.println(myresult.get(i).toString());
        if (myresult.isEmpty())
            stdout.println("Routing table was empty.");
    }

    /**
     * With -1 the request carries no network number. After two seconds, a specific network looks
     * up just that router binding, while -1 prints every network binding the processor holds,
     * including ones learned earlier.
     */
    private void doBACnetWhoisRouter() {
        int networkNumber = nextIntArg(-1);
        vars.getClientProcessor().getClientHelper().sendWhoIsRouter(networkNumber);
        delay(2000);
        if (networkNumber != -1) { // only one router expected to respond
            BACnetRouterAddress addr = vars.getClientProcessor().getRouterBinding(networkNumber);
            if (addr != null) {
                stdout.println("router to network " + addr.getNetwork() + " is at mac "
                        + CommUtility.createMacAddressString(addr.getMacAddress()));
            } else {
                stdout.println("No response to Who-Is-Router-To-Network message");
            }
        } else {
            // Multiple Routers expected to respond
            List<BACnetRouterAddress> bindings = vars.getClientProcessor().queryNetworkBindings();
            for (BACnetRouterAddress addr : bindings) {
                stdout.println("router to network " + addr.getNetwork() + " is at mac "
                        + CommUtility.createMacAddressString(addr.getMacAddress()));
            }
        }
    }

    /**
     * The node argument must be a CoreHWDevice. A utility built for the working connection reads
     * the device's system status, which is printed as text and as a number. Any failure, including
     * a failed cast, is printed.
     */
    private void doBACnetStatus() {
        try {
            CoreHWDevice device = (CoreHWDevice) nextNodeArg();
            BACnetDeviceUtilities util = BACnetDeviceUtilities.createUtility(vars.getConnection(), device);
            int status = util.checkSystemStatus(device, false);
            stdout.println("System status is " + BACnet.deviceStatusIntToString(status) + " (" + status + ")");
        } catch (Exception e) {
            stdout.println("Get system status failed: " + e);
        }
    }

    /**
     * A device instance is required and gets the "8:" prefix; -1 from stringToInt means it did not
     * parse. The command word or digit picks 0 enable, 1 disable or 2 disable-initiation. Timeout
     * defaults to -1 and password to empty.
     */
    private void doBACnetDCC() {
        String par = nextStringArg("");
        if (par.length() == 0) {
            stderr.println("You must specify a device instance to control.  ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> [<password>]]]");
            return;
        }
        String strdevid = "8:" + par;
        int devid = BACnet.stringToInt(strdevid);
        if (devid == -1) {
            stderr.println("You must specify a device instance to control. ");
            stderr.println("Format: bacnet dcc <instance> [enable|disable|disable_initiation [<timeout> [<password>]]]");
            return;
        }

        String cmd = nextStringArg("enable");
        int value;
        if (cmd.equalsIgnoreCase("enable") || cmd.equals("0")) {
            value = 0;
        } else if (cmd.equalsIgnoreCase("disable") || cmd.equals("1")) {
            value = 1;
        } else if (cmd.equalsIgnoreCase("disable_initiation") || cmd.equals("2")) {
            value = 2;
        } else {
            stderr.println("DCC Command specified must be one of: enable|disable|disable_initiation");
            return;
        }
        int timeout = nextIntArg(-1);
        String password = nextStringArg("");
        try {
            // The same device id is passed for both id arguments of deviceCommandControl.
            vars.getClientProcessor().getClientHelper().deviceCommandControl(devid, devid, value, timeout, password);
            stdout.println("Device was commanded to be " + (value == 0 ? "enabled" : (value == 1 ? "disabled" : "disable_initiation")));
        } catch (CommException ex) {
            stderr.println("Could not command device because of the following error: " + ex.getMessage());
        }
    }

    /**
     * The property ids come from this client's own local device object. With the default keyword,
     * the local values are printed without any network traffic. With an instance instead, the
     * working device and object both become "8:<instance>", which persists after the command, and
     * each id is read from that remote device in turn; a failed read prints an error and moves on.
     */
    private void doBACnetShowDevice() {
        int[] allPropid = vars.getClientProcessor().getProtocol().getDevice().getAllPropids();
        String par = nextStringArg("webctrl");
        String propertyName = "unknown";
        if (par.equals("webctrl")) {
            for (int j : allPropid) {
                propertyName = BACnetDebug.tsPropid(j);
                stdout.println(propertyName + "[" + j + "]=" + vars.getClientProcessor().getProtocol().getDevice().tsProperty(j, -1));
            }
        } else {
            vars.bacnetDevice = "8:" + par;
            vars.bacnetObject = "8:" + par;
            // Get the properties out of the device
            for (int i = 0; i < allPropid.length; i++) {
                propertyName = BACnetDebug.tsPropid(allPropid[i]);
                stdout.print(propertyName + "[" + allPropid[i] + "]= ");
                try {
                    ASNBuffer buf = (ASNBuffer) readProperty(allPropid[i], -1);
                    String result = buf.decodeAnyIntoString(-1);
                    stdout.println(result);
                } catch (CJException e) {
                    stderr.println("Error trying to read property from device.");
                }
            }
        }
    }

    /**
     * Turns media type and MAC text into raw MAC bytes for time sync. A literal MAC with a media
     * type is parsed directly. A dynamic-address marker with a device id uses that device's
     * current binding, or, when none exists, resolves one through DynamicBindingUtility within the
     * sync wait time. Returns null when neither path sets it, for example a literal MAC with no
     * media type.
     */
    private byte[] resolveRealMacAddress(String mediaType, String macAddress, String devid) throws CJException {
        MediaType mediaTypeEnum = MediaType.UNKNOWN;
        byte[] mac = null;
        if (mediaType != null && !DynamicBindingUtility.isDynamicAddressMarker(macAddress)) {
            mediaTypeEnum = mediaTypeFromString(mediaType);
            mac = BACnet.parseMacAddressString(macAddress, mediaTypeEnum);
        }

        if (DynamicBindingUtility.isDynamicAddressMarker(macAddress) && devid != null) {
            BACnetAddressBinding binding = vars.getClientProcessor().getAddressBinding(BACnet.stringToInt(devid));
            if (binding == null) {
                // For a dynamic marker the first block was skipped, so the media type passed here
                // is still UNKNOWN.
                String macString = DynamicBindingUtility.resolveBinding(BACnet.stringToInt(devid), vars.getClientProcessor().getClientHelper(), vars.waitTime.getValue(), mediaTypeEnum);
                if (mediaType != null && !macAddress.isEmpty()) {
                    mac = BACnet.parseMacAddressString(macString, mediaTypeFromString(mediaType));
                }
            } else {
                // An existing binding wins over a fresh resolution, so a stale binding is used as
                // it stands.
                mac = binding.getAddress().getMacAddress();
            }
        }
        return mac;
    }

    /**
     * Sends a local-time TimeSynchronization. The zone comes from the site node, and daylight
     * saving from the site's timezone/usesdaylightsavings value; if a lookup throws, the zone
     * stays null and host time is used. With no arguments the working device is the target;
     * otherwise network, media type, MAC and an optional device id address the request.
     */
    private void doBACnetTimeSync() {
        // Get the default time zone
        TimeZone timezone = null;
        boolean useDST = true;
        try {
            CoreSiteNode site = (CoreSiteNode) currentNode.findMySite();
            String tz = site.getTimeZone();
            // Evaluated before tz is applied, so a failure here leaves timezone null even when the
            // site had a zone name.
            useDST = site.evalToNode("timezone/usesdaylightsavings").getBooleanAttribute(CoreNode.VALUE);
            if (tz != null) {
                // An unrecognized zone ID yields GMT from TimeZone.getTimeZone instead of an
                // error.
                timezone = TimeZone.getTimeZone(tz);
            }
        } catch (CJException e1) {
            // No timezone. Just use the host time
        }

        try {
            int network = nextIntArg(-1);
            String mediaType = nextStringArg(null);
            String macAddress = nextStringArg(null);
            String devid = nextStringArg(vars.bacnetDevice);

            BACnetTimeSyncContainer container;
            // All three address arguments absent selects the device-addressed form. Giving only a
            // network switches to the address form with no media type.
            if (network == -1 && mediaType == null && macAddress == null) {
                if (vars.bacnetDevice == null) {
                    stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                    return;
                }
                container = new BACnetTimeSyncContainer(vars.bacnetDevice, timezone, useDST);
            } else {
                // An empty MAC is allowed and passed on as empty text, as used on BACnet/IP
                // networks.
                if (macAddress == null) {
                    // probably a bacnetip network
                    macAddress = "";
                }

                byte[] mac = resolveRealMacAddress(mediaType, macAddress, devid);
                container = new BACnetTimeSyncContainer(network, mac, timezone, useDST);
            }

            try {
                // Queued without waiting, so success means the request was accepted, not that the
                // device changed its clock; only queuing errors are reported.
                vars.getClientService().putAsyncRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_TIME_SYNCHRONIZATION, 20, container, null));
            } catch (CJServiceException e) {
                stdout.println("BACnet service error: " + e);
            }
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    /**
     * Same argument handling as doBACnetTimeSync, but sends UTCTimeSynchronization, so no site
     * time zone is read.
     */
    private void doBACnetUTCTimeSync() {
        try {
            int network = nextIntArg(-1);
            String mediaType = nextStringArg(null);
            String macAddress = nextStringArg(null);
            String devid = nextStringArg(vars.bacnetDevice);

            BACnetUTCTimeSyncContainer container;
            if (network == -1 && mediaType == null && macAddress == null) {
                if (vars.bacnetDevice == null) {
                    stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                    return;
                }
                container = new BACnetUTCTimeSyncContainer(vars.bacnetDevice);
            } else {
                if (macAddress == null) {
                    // probably a bacnetip network
                    macAddress = "";
                }
                byte[] mac = resolveRealMacAddress(mediaType, macAddress, devid);
                container = new BACnetUTCTimeSyncContainer(network, mac);
            }

            try {
                vars.getClientService().putAsyncRequest(new BACnetServiceRequest(BACnetServiceRequest.TYPE_UTC_TIME_SYNCHRONIZATION, 20, container, null));
            } catch (CJServiceException e) {
                stdout.println("BACnet service error: " + e);
            }
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    /**
     * Prints the processor's dead entries as returned; a null list and an empty list both print
     * the no-items message.
     */
    private void doBACnetEnumDead() {
        List mylist = vars.getClientProcessor().enumAllDead();
        if (mylist == null || mylist.isEmpty()) {
            stdout.println("No Items in Dead List");
        } else {
            Iterator iter = mylist.iterator();
            while (iter.hasNext()) {
                stdout.println((String) iter.next());
            }
        }
    }

    /**
     * Clears every dead device and object in one call, with no confirmation printed.
     */
    private void doBACnetUndead() {
        vars.getClientProcessor().clearAllDead();
    }

    /**
     * Derives the working device and object from the current node and prints them. The device
     * comes from the device driver's object identifier. If an object is found, the device is
     * replaced by that object node's own device id, and a failure there nulls the device. Finally,
     * a bfile access on the nearest non-sub node makes that file the working object.
     */
    private void doBACnetHere() {
        try {
            vars.bacnetDevice = currentNode.eval("~device/driver/device/object_identifier");
        } catch (CoreExpressionException e) {
            vars.bacnetDevice = null;
        }

        try {
            vars.bacnetObject = currentNode.eval("~object/object_identifier");
        } catch (CoreExpressionException e) {
            vars.bacnetObject = null;
        }

        try {
            if (vars.bacnetObject != null) {
                CoreObjectNode objnode = (CoreObjectNode) currentNode.evalToNode("~object");
                vars.bacnetDevice = objnode.findMyDeviceId(false);
            }
        } catch (CoreExpressionException e) {
            vars.bacnetDevice = null;
        } catch (CoreNotFoundException e) {
            // hide exception
            vars.bacnetDevice = null;
        }

        // walk up past nodes whose access method is "sub"
        CoreNode node = currentNode;
        AccessSpecifier access = node.getAccess();
        String method = access.getMethod();
        // Climbs the parents until a method other than sub is found, so the access used is that of
        // the nearest real ancestor.
        while (method.equals("sub")) {
            node = node.getParent();
            access = node.getAccess();
            method = access.getMethod();
        }

        // Only file access overrides the object; property access keeps the object found above.
        if (method.equals("bfile"))
            vars.bacnetObject = access.getObject();

        doBACnetShow();
    }

    /**
     * Prints the connection name when one is set, then the working device and object, null values
     * included.
     */
    private void doBACnetShow() {
        Connection conn = vars.getConnection();
        if (conn != null)
            stdout.print("connection=\"" + conn.getName() + "\" ");

        stdout.println("device=" + vars.bacnetDevice + " object=" + vars.bacnetObject);
    }

    /**
     * A bare instance gets the "DEV:" prefix, so "bacnet device 1234" sets "DEV:1234". The default
     * "-1:-1" already has a colon and is kept.
     */
    private void doBACnetSetDevice() {
        vars.bacnetDevice = nextStringArg("-1:-1");
        if (vars.bacnetDevice.indexOf(':') == -1)
            vars.bacnetDevice = "DEV:" + vars.bacnetDevice;

        doBACnetShow();
    }

    /**
     * Taken verbatim with no prefix added; the default is "-1:-1".
     */
    private void doBACnetSetObject() {
        vars.bacnetObject = nextStringArg("-1:-1");
        doBACnetShow();
    }

    /**
     * Always a file object: "bacnet file 7" sets "FILE:7", and with no argument the object is
     * "FILE:3".
     */
    private void doBACnetSetFile() {
        vars.bacnetObject = "FILE:" + nextStringArg("3");
        doBACnetShow();
    }

    static {
        // usage is built from the normal help, so developer commands appear only through bacnet
        // help run by a developer.
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = 251;
        info.description = "BACnet related commands.";
        info.usage = getBACnetHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    /**
     * Writes one value to the working device and object. Arguments are the property (default
     * present-value), the value text, the datatype code from the help list (default 2), and an
     * optional priority. The value is encoded as a BACnetAnyType with no array index, and the
     * container buffer is hex dumped afterwards.
     */
    private void doBACnetWriteProp() {
        try {
            int property = BACnetDebug.fsPropName(nextStringArg("present-value"));  //the property to write
            // Always -1, so this command cannot write a single array element.
            int index = -1;
            String value = nextStringArg(null); //the value to write
            int datatype = nextIntArg(2); //int
            int priority = nextIntArg(-1);
            //send a write-property request
            ASNBuffer buffer = new ASNBuffer(10);
            try {
                BACnetAnyType at = new BACnetAnyType(value, datatype);
                buffer.encodeAny(-1, at);
            } catch (CommException ex) {
                stderr.println("Could not encode the value you entered into " + ex.toString());
            }
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, index, priority);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            // Dumps the container's buffer after the request, as the client service left it.
            hexDump(container.getBuffer().getData(), 0);
        } catch (CJException ex) {
            stderr.println("CJException: " + ex.getMessage());
        }
    }

    /**
     * Broadcasts this client's own network number in a Network-Number-Is. For two seconds it then
     * prints any router port info and I-Am-Router-To-Network events that myNetworkStackListener
     * receives.
     */
    private void doNetworkNumberIs() {
        StackListener st = new myNetworkStackListener(stdout);
        vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(st);
        int netNumber = vars.getClientProcessor().getProtocol().getNetworkNumber();
        vars.getClientProcessor().getProtocol().getNetLayer().sendNetworkNumberIs(new BACnetPacket(), netNumber, true);
        stdout.println("Network-Number-Is message sent with network number: " + netNumber);
        // The listener is removed after two seconds, so later replies are not shown.
        delay(2000);
        vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(st);
    }

    /**
     * Asks one device which networks it routes to. With no argument the address comes from the
     * current BACnet hardware device node; otherwise from a "mac:<net>,<media:mac>" argument,
     * parsed with 47808 as the default port. Replies are printed for two seconds by a network
     * listener.
     */
    private void doFindRouterTo() throws CJException {
        String arg = nextStringArg("");
        BACnetAddress ba;
        if (arg.isEmpty()){
            if (!(currentNode instanceof CoreBACnetHWDevice)) {
                stderr.println("You must be on the device node to read.");
                return;
            }
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)currentNode;
            ba = device.getBACnetAddress();
        } else {
            String mac = arg;
            // The "mac:" prefix is optional and is removed before parsing.
            if (mac.startsWith("mac:")) mac = mac.substring("mac:".length());
            BACnetClientRequestProcessor proc = vars.getClientProcessor();
            // NetworkBindingParser is an inner class of the processor and is created on that
            // instance.
            BACnetClientRequestProcessor.NetworkBindingParser npse = proc.new NetworkBindingParser(mac, 47808);
            ba = new BACnetAddress(npse.getNet(), npse.getMac());
        }
        if (ba!= null) {
            stdout.println("Reading who-is-router from: "+ba);
            // Stored in the shared static field and unregistered after two seconds, replacing any
            // listener that portinfo register had put there.
            stackListener = new myNetworkStackListener(stdout);
            vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(stackListener);
            vars.getClientProcessor().getClientHelper().sendWhoIsRouter(ba, -1);
            delay(2000);
            vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(stackListener);
        }
    }

    /**
     * Static, so one listener slot is shared by every Bacnet instance. portinfo register and
     * findrouterto both write it, and portinfo unregister removes whichever listener is currently
     * stored.
     */
    private static StackListener stackListener = null;

    /**
     * Reads the object-identifier property addressed by MAC rather than by device id, which
     * reports the device's instance. With no argument the address is built from the current device
     * node into "mac:<net>,<media>:<mac>", the same form a user may type.
     */
    private void doFindDeviceId() throws CJException {
        short property = BACnet.PROPID_OBJECT_IDENTIFIER;
        int index = -1;
        String mac = nextStringArg("");
        if (mac.isEmpty()){
            if (!(currentNode instanceof CoreBACnetHWDevice)) {
                stderr.println("Either enter the mac address in form: 'mac:net,media:addr', or be on the device node to read.");
                return;
            }
            CoreBACnetHWDevice device = (CoreBACnetHWDevice)currentNode;
            String media = device.getParent().getAttribute(CoreNode.MEDIA_TYPE, "unknown");
            MediaType mediaType = MediaType.fromString(media);
            BACnetAddress ba = device.getBACnetAddress();
            byte[] macAddress = ba.getMacAddress();
            // 0xBAC0 is passed as the port value used to format the address text.
            mac = CJCommUtility.createMacAddressString(macAddress, mediaType, 0xBAC0);
            int net = ba.getNetwork();
            String tmac = mediaType.toString();
            mac = "mac:"+net+","+tmac+":"+mac;
        }
        stdout.println("Reading Object Identifier from: "+mac);
        // "8:-1" is the object string the help calls the wildcard object id, used because the
        // instance is not known yet.
        String objid = "8:-1";
        // The MAC string stands in the device position, so no device binding is needed for this
        // read.
        Buffer buf = RPUtility.readProperty(vars.getConnection(), mac, objid, property, index);
        hexDump(buf.getData(), 0);
        stdout.println(((ASNBuffer) buf).decodeAnyIntoString(-1));
    }

    /**
     * Reads one property of the working device and object. A null object is first set to the
     * device, and that change stays in vars.
     */
    private Buffer readProperty(int property, int index) throws CJException {
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        return RPUtility.readProperty(vars.getConnection(), vars.bacnetDevice, vars.bacnetObject, property, index);
    }

    /**
     * Reads and prints one property, as hex and as decoded text. An unknown name gives -1; then
     * every property name among ids 0 to 506 that starts with the same first letter is suggested,
     * so "presnt-value" suggests all names beginning with p.
     */
    private void doBACnetReadProp() {
        try {
            String propertyName = nextStringArg("present-value");
            int property = BACnetDebug.fsPropName(propertyName);
            int index = nextIntArg(-1);
            if (property == -1) {
                List<String> propertyNameList = new ArrayList<String>();
                for (int i = 0; i < 507; i++) {
                    String name = BACnetDebug.tsPropid(i);
                    if (name.startsWith(propertyName.substring(0,1))) {
                        propertyNameList.add(name);
                    }
                }
                stderr.println("Property "+propertyName+" not found.  Try using a number or one of these: "+propertyNameList);
                return;
            }
            // The index defaults to -1, which reads the whole property value.
            Buffer buffer = readProperty(property, index);
            hexDump(buffer.getData(), 0);
            stdout.println(((ASNBuffer) buffer).decodeAnyIntoString(-1));
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Reads the special required and optional property sets in two RPM calls and prints each value
     * or, where the read failed, the exception message. Each map value is either a String or a
     * CJException; the cast relies on that. A null object first becomes the device.
     */
    private void doBACnetPropListValues() {
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        try {
            Map<PropertyData, Object> reqProps = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, reqPropList, true);
            Map<PropertyData, Object> optProps = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, optPropList, true);
            stdout.println("Required Properties:");
            for (PropertyData pd : reqProps.keySet()) {
                String propStr = BACnetDebug.tsPropid(pd.propid);
                Object value = reqProps.get(pd);
                String propValue;
                if (value instanceof String) {
                    propValue = (String) value;
                } else {
                    propValue = ((CJException) value).getMessage();
                }
                stdout.println(propStr + " = " + propValue);
            }
            stdout.println("Optional Properties:");
            for (PropertyData pd : optProps.keySet()) {
                String propStr = BACnetDebug.tsPropid(pd.propid);
                Object value = optProps.get(pd);
                String propValue;
                if (value instanceof String) {
                    propValue = (String) value;
                } else {
                    propValue = ((CJException) value).getMessage();
                }
                stdout.println(propStr + " = " + propValue);
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Lists the object's property ids as reported by ObjectDiscovery, after defaulting the object
     * to the device.
     */
    private void doBACnetPropList() {
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        try {
            List<PropertyData> props = ObjectDiscovery.getObjectPropertyList(vars.connection, vars.bacnetDevice, vars.bacnetObject);
            Iterator<PropertyData> iterator = props.iterator();
            while (iterator.hasNext()) {
                PropertyData item = iterator.next();
                String propStr = BACnetDebug.tsPropid(item.propid);
                stdout.println(propStr);
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Reads the given properties from the working device and object in one RPM call and prints
     * them with displayRPMResults.
     */
    private void readPropertyMult(List<PropertyData> property) throws CJException {
        if (vars.bacnetObject == null) {
            vars.bacnetObject = vars.bacnetDevice;
        }
        Map<PropertyData, Object> props = RPMUtility.readPropertyMult(vars.connection, vars.bacnetDevice, vars.bacnetObject, property, true);
        displayRPMResults(props);
    }

    /**
     * Reads the given properties from every BACnet object under the current location in one
     * multi-object RPM. The first argument is a type number or type name; -1 keeps every type.
     * Discovered nodes use their descendants in one category, others the object nodes of their
     * equipment. The remaining arguments are properties, as for rpm, and each object is printed
     * with its results.
     */
    private void doBACnetReadPropMultRecurse() {
        String objTypeStr =  nextStringArg("AI");
        int objType;
        // A leading digit means a type number, so "rpmr 0 present-value" keeps objects whose type
        // is 0.
        if (Character.isDigit(objTypeStr.charAt(0))) {
            objType = Integer.parseInt(objTypeStr);
        } else {
            objType = BACnet.objectTypeStringToInt(objTypeStr);
        }
        if (vars.bacnetDevice == null) {
            stderr.println("Do BACnet here first to set the connection and BACnet device to use.");
            return;
        }
        List<CoreNode> objNodes;
        if (currentNode.isDiscovered()){
            objNodes = CoreNode.findDescendantsOfCategory(currentNode, 16384, true);
        } else {
            try {
                CoreEquipmentNode equip = (CoreEquipmentNode) currentNode.findMyEquipment();
                objNodes = equip.getAllObjectNodes();
            } catch (CoreNotFoundException e) {
                stderr.println("Could not find equipment for this location: "+currentNode);
                return;
            }
        }
        List<String> myBACnetObjNodes = new ArrayList<String>();
        for (CoreNode obj : objNodes) {
            // Every collected node must be a CoreBACnetObjectNode; anything else fails the cast
            // and is reported by builtinMain.
            CoreBACnetObjectNode myob = (CoreBACnetObjectNode) obj;
            String objidstr = myob.getObjectId();
            // A type of -1 disables the filter, so every object is kept.
            if ((BACnet.getObjidType(BACnet.stringToInt(objidstr)) != objType) && (objType != -1)) {
                  continue;
            }
            myBACnetObjNodes.add(objidstr);
        }
        stdout.println("My BACnet Object Nodes="+myBACnetObjNodes);
        List<PropertyData> properties = generatePropertiesList();
        List<BACnetMultiplePropertyContainer> rpmdata = new ArrayList<BACnetMultiplePropertyContainer>();
        for (String objstring: myBACnetObjNodes) {
            // Every container asks for the same property list.
            BACnetMultiplePropertyContainer bopc = new BACnetMultiplePropertyContainer(vars.bacnetDevice, objstring, properties);
            rpmdata.add(bopc);
        }
        if (rpmdata.isEmpty()) {
            return;
        }
        try {
            // Results come back keyed by packed object id, printed per object.
            Map<Integer, Map<PropertyData, Object>> objMap = RPMUtility.readPropertyMulti(vars.connection, rpmdata, true, false);
            for (Map.Entry<Integer, Map<PropertyData, Object>> entry: objMap.entrySet()){
                stdout.println("Object="+BACnet.intToString(entry.getKey()));
                displayRPMResults(entry.getValue());
            }
        } catch (CJException e) {
            showException(e);
        }
    }

    /**
     * Prints one line per property. The index is appended in brackets when it is 0 or greater. An
     * exception is shown as its message after a colon, and a String value after an equals sign.
     * Values of any other type are skipped silently.
     */
    private void displayRPMResults(Map<PropertyData, Object> props) {
        for (Map.Entry<PropertyData, Object> entry: props.entrySet()) {
            PropertyData item = entry.getKey();
            String propStr = " -- "+BACnetDebug.tsPropid(item.propid);
            if (item.index >= 0) {
                propStr += "[" + item.index + "]";
            }
            Object o = props.get(item);
            if (o instanceof BACnetException) {
                stdout.println(propStr + " : " + ((BACnetException) o).getMessage());
            } else if (o instanceof String) {
                stdout.println(propStr + "=" +  o.toString());
            }
        }
    }

    /**
     * Consumes all remaining arguments as properties. "name@n" asks for index n, so
     * "priority-array@8" gives property priority-array with index 8; an '@' at position 0 is not
     * split. With no arguments, the single special required-properties entry is used.
     */
    private List<PropertyData> generatePropertiesList() {
        List<PropertyData> properties = new ArrayList<PropertyData>();
        while (hasMoreArgs()) {
            String pval = nextStringArg("present-value");
            int piPos = pval.indexOf('@');
            int piarg = -1;
            if (piPos > 0) {
                piarg = Integer.parseInt(pval.substring(piPos+1));
                pval = pval.substring(0, piPos);
            }
            @SuppressWarnings({"RedundantCast"})
            short property = (short)BACnetDebug.fsPropName(pval);
            PropertyData pd = new PropertyData(property, piarg, -1);
            properties.add(pd);
        }
        // Ensures an RPM never goes out with an empty list.
        if (properties.isEmpty()) {
            properties.add(new PropertyData(BACnet.PROPID_REQUIRED, -1, -1));
        }
        return properties;
    }

    private void doBACnetReadPropMult() {
        try {
            List<PropertyData> properties = generatePropertiesList();
            readPropertyMult(properties);
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Needs a working device and a schedule object whose string starts with "17" or "SCH". It
     * prints the module schedules read through ReadScheduleUtility, or the error.
     */
    private void doBACnetReadSchedule() {
        try {
            if (vars.bacnetDevice == null) {
                stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
                return;
            }
            if ((vars.bacnetObject == null) || (!vars.bacnetObject.startsWith("17") && !vars.bacnetObject.startsWith("SCH"))) {
                stdout.println("Bacnet object is invalid.  Use \"bacnet object\" to set the object to a valid schedule object.");
                return;
            }
            SchedCommContext context = new SchedCommContext(vars.connection);
            String text = ReadScheduleUtility.readModuleSchedules(context, vars.bacnetDevice, vars.bacnetObject);
            stdout.println("Module Schedules: \n" + text);
        } catch (CJException e) {
            stdout.println("readSchedule error: " + e);
        }
    }

    /**
     * The next argument picks the read form: text, access, bin, or binary by default.
     */
    private void doBACnetReadFile() throws IOException {
        if (nextStringArgIs("text")) {
            doBACnetReadTextFile();
        } else if (nextStringArgIs("access")) {
            doBACnetReadAccessFile();
        } else if (nextStringArgIs("bin")) {
            doBACnetReadBinaryFile();
        } else {
            doBACnetReadBinaryFile();
        }
    }

    /**
     * Offset defaults to 0 and size to -1. File concurrency settings come from
     * BACnetFileConcurrencyHelper for the current node.
     */
    private void doBACnetReadBinaryFile() {
        try {
            int offset = nextIntArg(0);
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            // The dump labels its rows from the requested offset, so addresses match positions in
            // the file.
            hexDump(container.getBuffer().getData(), offset);
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Prints 16 bytes per row: a 4-digit hex address, the bytes in hex, then their printable
     * ASCII. Example: 20 bytes at offset 0x100 give rows 0100 and 0110, the second with 4 bytes
     * and 12 blank slots so the ASCII column lines up.
     */
    private void hexDump(byte[] data, int offset) {
        StringBuffer line = new StringBuffer(80);
        for (int row = 0; row * 16 < data.length; row++) {
            line.setLength(0);
            line.append(toHex(offset + row * 16, 4) + ": ");
            for (int i = 0; i < 16; i++) {
                if (row * 16 + i < data.length) {
                    line.append(toHex(data[row * 16 + i], 2) + " ");
                } else {
                    // Three spaces per missing byte, the width of one hex byte and its separator.
                    line.append("   ");
                }
            }
            for (int i = 0; i < 16; i++) {
                if (row * 16 + i < data.length) {
                    byte b = data[row * 16 + i];
                    // Printable ASCII runs from 0x20 to 0x7E; every other byte, negative values
                    // included, shows as '.'.
                    if ((b >= 0x20) && (b <= 0x7e)) {
                        line.append((char) b);
                    } else {
                        line.append('.');
                    }
                }
            }
            stdout.println(line.toString());
            // Checked after printing, so output stops once row 5001 has been written.
            if (row > 5000) {
                stdout.println("Only showing first 5000 rows of data. Data length=" + data.length);
                break;
            }
        }
    }

    /**
     * Prints the file segment as text decoded with ISO-8859-1, which maps each byte to one
     * character, so no byte is lost or rejected. Output goes to stderr.
     */
    private void doBACnetReadTextFile() throws IOException {
        try {
            int offset = nextIntArg(0);
            int size = nextIntArg(-1);
            BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
            container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
            stderr.println(new String(container.getBuffer().getData(), "8859_1"));
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Walks the access file record by record. Only an object ending in "99908" is accepted, each
     * read takes 18 bytes at the running offset, and the fields are a 2-byte mbid followed by
     * 4-byte pars, stat, xdata and mbmem, all big-endian. mbid is shown with its product-property
     * label "mbid.<n>" when one exists.
     */
    private void doBACnetReadAccessFile() {
        try {
            int offset = 0;
            int mbmem = 0;
            int size = 14;
            while (true) {
                if (!vars.bacnetObject.endsWith("99908")) {
                    stdout.println("Can not run access report. Either instance number is not '999' or file selected is not '08'.");
                    return;
                }
                // Every record is 18 bytes, so the size > 14 branch below always reads mbmem.
                size = 18;
                BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, size);
                container.setConcurrencySettings(BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject));
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);
                byte[] data = container.getBuffer().getData();
                int mbid = binRead(data, 0, 2);
                int pars = binRead(data, 2, 4);
                int stat = binRead(data, 6, 4);
                int xdata = binRead(data, 10, 4);
                if (size > 14) {
                    mbmem = binRead(data, 14, 4);
                }
                stdout.println("mbid="+CJProduct.getProperty("mbid."+mbid, ""+mbid)+" pars="+pars+" stat="+stat+" xdata="+xdata+" mbmem="+mbmem);
                // A record with mbid 0xFFFF ends the walk after being printed. Otherwise the
                // offset steps by 18: 0, 18, 36 and so on.
                if (mbid == 0xffff) return;
                offset += size;
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Read 2 or 4 bytes from data in network order
     * @param data the buffer of data to read
     * @param offset the offset into data to start
     * @param size the number or bytes to read
     * @return the value as an int
     */
    private int binRead(byte[] data, int offset, int size) {
        // Big-endian accumulation: bytes 01 02 give 0x0102, which is 258. Four bytes with the top
        // bit set give a negative int.
        int result = 0;
        for (int i = 0; i < size; i++) {
            result <<= 8;
            result |= data[offset+i] & 0xff;
        }
        return result;
    }

    /**
     * Progress callback handed to writeFileContent; it records nothing.
     */
    private void offsetProgress(int offset) {
    }

    /**
     * The default of -1 turns drops off.
     */
    private void doSetupDrops() {
        int segDrop = nextIntArg(-1);
        dropSegments(segDrop);
    }

    /**
     * Sets process-wide TSM_Worker test hooks that affect every transaction, not only this
     * connection. A positive index drops that segment acknowledgment and also sets the complex
     * acknowledgment drop; zero or negative turns both off.
     */
    private void dropSegments(int dropSeg) {
        TSM_Worker.resetFirstTime();
        TSM_Worker.setDropSegAckTest(dropSeg, true);
        if (dropSeg > 0){
            TSM_Worker.setDropComplexAck(0, true);
            stdout.println("Segment ACK "+dropSeg+" and Complex ACK will be dropped when received by CLIENT.");
        } else {
            TSM_Worker.setDropComplexAck(-1, true);
            stdout.println("Segment drops turned off.");
        }
    }

    /**
     * Single-element list holding the special required property id; the static block below fills
     * it once, and doBACnetPropListValues reads it.
     */
    private static List<PropertyData> reqPropList = new ArrayList<PropertyData>();

    /**
     * Single-element list holding the special optional property id, filled and used the same way.
     */
    private static List<PropertyData> optPropList = new ArrayList<PropertyData>();

    static {
        reqPropList.add(new PropertyData(BACnet.PROPID_REQUIRED, -1,-1));
        optPropList.add(new PropertyData(BACnet.PROPID_OPTIONAL, -1,-1));
    }

    int chunkNumber=0;

    int writeOffset=0;

    /**
     * Developer throughput test: writes a local file to the working file object through
     * FileSegmentDownloaderImpl in chunks. Arguments are the device node, the file name (under the
     * system directory, .dat extension, must exist and be non-empty), the chunk size (default
     * 16384) and a segment-ack drop index (default -1, off). The rate is bytes divided by
     * milliseconds, close to KB/s: 32768 bytes in 4000 ms prints 8.
     */
    private void doDownloadFile()
    {
        final BACnetDeviceCommunications bdc = new BACnetDeviceCommunications(vars.getConnection());
        new NoOpProgressReporter();
        CoreHWDevice device = (CoreHWDevice) nextNodeArg();

        String filename = nextStringArg("writetest4.dat");
        final int chunkSize = nextIntArg(16384);
        // Drop hooks are set before the transfer starts, so they apply to it.
        final int dropSeg = nextIntArg(-1);
        dropSegments(dropSeg);

        final File filetodownload;
        filetodownload = new File(Core.getSystemDirectory(), filename);

        assertDescendencyAndExtension(Core.getSystemDirectory(), ".dat", filetodownload);

        if(!filetodownload.exists())
        {
            stderr.println("File must exist.");
            return;
        }

        final long length = filetodownload.length();
        if (length == 0)
        {
            stderr.println("Nothing read from input stream: "+filename);
            return;
        }

        final CJTimer timer = new CJTimer();
        try (InputStream inputStream = CJIoUtils.getStreamFromFile(filetodownload))
        {
            // The downloader writes starting at file position 0.
            FileSegmentDownloaderImpl fsd = bdc.createFileDownloader(device, vars.bacnetObject, 0);
            fsd.setFileChunkSize(chunkSize);
            fsd.writeFileContent(inputStream,(int)length,this::offsetProgress);

            long time = timer.elapsed();
            stdout.println("Length: "+length+" Time: "+(time/1000)+" Rate: "+(length/time)+" KB/second" + " Chunk Size: " + chunkSize);
        }
        catch (CJException | IOException e)
        {
            showException(e);
        }

    }

    private void doBACnetWriteFile() {
        if (nextStringArgIs("text")) {
            doBACnetWriteTextFile();
        } else if (nextStringArgIs("bin")) {
            nextStringArg("");
            doBACnetWriteBinaryFile();
        } else
            doBACnetWriteBinaryFile();
    }

    private void doBACnetWriteTextFile() {
        stdout.println("not implemented yet!");
    }

    /**
     * With offset -1, streams a local .dat file from the system directory to the working file
     * object in groups (default 10240 bytes), each written at the running offset. Example: a
     * 25000-byte file is written at 0, 10240 and 20480, the last group holding 4520 bytes when
     * every read fills the chunk. Otherwise a single write puts the hex bytes at the given offset.
     */
    private void doBACnetWriteBinaryFile()
    {
        try {
            final int offset = nextIntArg(-1);
            byte[] data;
            if (offset == -1) {
                int myOffset = 0;
                final String filename = nextStringArg("");
                if(filename.isEmpty())
                {
                    stderr.println("You must specify a filename.");
                    return;
                }

                final long groupSize = nextLongArg(10 * 1024);
                final File filetodownload = new File(Core.getSystemDirectory(), filename);
                assertDescendencyAndExtension(Core.getSystemDirectory(), ".dat", filetodownload);

                if(!filetodownload.exists())
                {
                    stderr.println("File must exist.");
                    return;
                }

                InputStream inputStream = null;
                final long length = filetodownload.length();
                if (length == 0)
                {
                    stderr.println("Nothing read from input stream: " + filename);
                    return;
                }
                final CJTimer timer = new CJTimer();
                // Fetched once and reused for every group.
                final BACnetFileConcurrencyContainer cachedConcurrencySetting = BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject);
                int readin = 0;
                try {
                    // The chunk is never larger than the file itself.
                    int startlen = (int)Math.min(length, groupSize);
                    inputStream = CJIoUtils.getStreamFromFile(filetodownload);
                    byte[] chunk = new byte[startlen];
                    while ((readin = inputStream.read(chunk)) != -1) {
                        // only the bytes actually read in this pass are written
                        BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, myOffset, readin);
                        container.setConcurrencySettings(cachedConcurrencySetting);
                        // Only readin bytes are copied, so a short final read does not resend
                        // leftover bytes from the previous group.
                        container.setBuffer(new ASNBuffer(Arrays.copyOf(chunk, readin)));
                        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, 20, container, null);
                        vars.getClientService().doSyncRequest(request, vars.waitTime);
                        // The offset advances by the bytes actually written.
                        myOffset += readin;
                    }
                    long time = timer.elapsed();
                    stdout.println("Length: " + length + " Time: " + (time / 1000) + " Rate: " + (length / time) + " KB/second" +
                            " Group Size: " + groupSize);
                } catch (CJException | IOException e) {
                    showException(e);
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                    } catch (IOException e) {
                        showException(e);
                    }
                }

                return;
            } else {
                // An empty hex string sends a zero-length write at the offset.
                final String dataString = nextStringArg("");
                data = new byte[0];
                if (!dataString.isEmpty()) {
                    data = CoreOctetStringNode.stringToByteArray(dataString);
                }
                final BACnetFileConcurrencyContainer cachedConcurrencySetting = BACnetFileConcurrencyHelper.getFileConcurrencySettings(currentNode, vars.connection, vars.bacnetObject);
                BACnetFileContainer container = new BACnetFileContainer(vars.bacnetDevice, vars.bacnetObject, offset, data.length);
                container.setConcurrencySettings(cachedConcurrencySetting);
                container.setBuffer(new ASNBuffer(data));
                BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, 20, container, null);
                vars.getClientService().doSyncRequest(request, vars.waitTime);
            }
        } catch (CJException e) {
            stderr.println("BACnet service error: " + e);
        }
    }

    /**
     * Dispatches the bind subcommands; any exception thrown inside is swallowed without a message.
     */
    private void doBACnetBind() {
        try {
            if (!connectionTypeIsBACnet()) {
                stdout.println("Connection type must be of type BACnet to execute this command.");
                return;
            }
            String subcommand = nextStringArg("show").toLowerCase();
            if (subcommand.equals("device")) {
                doBACnetBindDevice();
            } else if (subcommand.equals("network")) {
                doBACnetBindNetwork();
            } else if (subcommand.equals("show")) {
                doBACnetBindShow();
            } else if (subcommand.equals("establish")) {
                doBACnetBindEst();
            } else if (subcommand.equals("clear")) {
                doBACnetBindClear();
            } else {
                stdout.println("bind what?");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears both device and network bindings in this connection's address binding table.
     */
    private void doBACnetBindClear() {
        vars.getClientProcessor().getAddressBindingTable().resetAddressBindings();
        vars.getClientProcessor().getAddressBindingTable().resetNetworkBindings();
        stdout.println("Bindings have been cleared.");
    }

    /**
     * Adds a static device binding. Instance, network, media type and MAC are required; max APDU,
     * segmentation, vendor id and max segments are optional. Any segmentation word other than
     * false turns it on.
     */
    private void doBACnetBindDevice() {
        int instance = nextIntArg(-1);
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);
        int max_apdu = nextIntArg(-1);
        boolean segmentation = !nextStringArg("false").equals("false");
        int vendor_id = nextIntArg(-1);
        int max_segs = nextIntArg(255);

        if (instance == -1 || network == -1 || mediaType == null || macAddress == null) {
            stdout.println("Usage: bind device <instance> <network_number> <media_type> <mac_address>");
            return;
        }

        try {
            byte[] mac = BACnet.parseMacAddressString(macAddress, mediaTypeFromString(mediaType));
            // A max APDU other than -1 selects the form that sets every optional field; otherwise
            // only address fields are bound.
            if (max_apdu != -1)
                StaticBindingUtility.addDeviceBindingAll(vars.getConnection().getClientService(), "DEV:" + instance, network, mac, segmentation, max_apdu, vendor_id, max_segs);
            else
                StaticBindingUtility.addDeviceBinding(vars.getConnection().getClientService(), "DEV:" + instance, network, mac);
        } catch (Exception e) {
            stdout.println("failed: " + e);
        }
    }

    /**
     * Chooses which bindings to print: device, network, all (the default) or details.
     */
    private void doBACnetBindShow() {

        String subcommand;
        try {
            subcommand = nextStringArg("all").toLowerCase();
            if (subcommand.equals("device")) {
                doBACnetBindShowDevices();
            } else if (subcommand.equals("network")) {
                doBACnetBindShowNetworks();
            } else if (subcommand.equals("all")) {
                doBACnetBindShowAll();
            } else if (subcommand.equals("details")) {
                // details prints device bindings and then the max conveyance map.
                doBACnetBindShowDevices(true);
            } else {
                stdout.println("show what?");
            }
        } catch (Exception e) {
            stderr.println("Error " + e.getMessage());
        }
    }

    private void doBACnetBindShowAll() {
        doBACnetBindShowDevices();
        doBACnetBindShowNetworks();
    }

    private void doBACnetBindShowNetworks() {
        CommunicationsInformation.appendBACnetBindShowNetworks(vars.getClientProcessor(), stdout);
    }

    private void doBACnetBindShowDevices() {
        doBACnetBindShowDevices(false);
    }

    private void doBACnetBindShowDevices(boolean details) {
        CommunicationsInformation.appendBACnetBindShowDevices(vars.getClientProcessor(), stdout, details);
        if(details)
        {
            stdout.println();
            CommunicationsInformation.appendMaxConveyanceMap(vars.getClientProcessor(), stdout);
        }
        stdout.println();
    }

    /**
     * Adds a static router binding for one network; all three arguments are required.
     */
    private void doBACnetBindNetwork() {
        int network = nextIntArg(-1);
        String mediaType = nextStringArg(null);
        String macAddress = nextStringArg(null);

        if (network == -1 || mediaType == null || macAddress == null) {
            stdout.println("Usage: bind network <network_number> <media_type> <mac_address>");
            return;
        }

        try {
            byte[] mac = BACnet.parseMacAddressString(macAddress, mediaTypeFromString(mediaType));
            StaticBindingUtility.addNetworkBinding(vars.getConnection().getClientService(), network, mac);
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }
    }

    /**
     * The parameter may be an address or a device id and defaults to the working device; the
     * module status text is printed as returned.
     */
    private void doBACnetModStat() {
        String parameter = nextStringArg(null);

        if (parameter == null && vars.bacnetDevice == null) {
            stdout.println("Parameter or Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
            return;
        }

        if (parameter == null) {
            parameter = vars.bacnetDevice;
        }

        try {
            String result = CommServiceUtility.getModuleStatus(vars.getConnection(), parameter);
            stdout.println(result);
        } catch (Exception e) {
            stdout.println("Module Status Exception: " + e);
        }
    }

    /**
     * Backs up the device into a directory under the system directory, named by the given base
     * plus the device id with ':' replaced by '_': the defaults and device "8:1234" give
     * backuptest8_1234. The password is optional. An existing plain file of that name is refused.
     */
    private void doBACnetBackup() {
        try {
            String devid = getOptionalDeviceId();
            String directoryName = nextStringArg("backuptest");
            directoryName += devid.replace(':', '_');
            String password = nextStringArg("");
            BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());
            File backupTo = new File(Core.getSystemDirectory(), directoryName);
            // The target must stay inside the system directory.
            assertDescendency(Core.getSystemDirectory(), backupTo);
            if (backupTo.exists() && !backupTo.isDirectory()) {
                stderr.println(backupTo + " cannot be an existing file. Must be a directory.");
                return;
            }
            bbr.backup(devid, backupTo, password);
            stdout.println("Done with backup data in " + backupTo.getCanonicalPath());
        } catch (BackupRestoreException | IOException e) {
            stderr.println("Error during backup: " + e.getMessage());
        }
    }

    /**
     * Uses the same directory naming as backup, so a restore with the same base name and device
     * reads that backup.
     */
    private void doBACnetRestore() {
        try {
            String devid = getOptionalDeviceId();
            String directoryName = nextStringArg("backuptest");
            directoryName += devid.replace(':', '_');
            String password = nextStringArg("");
            BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());

            File restoreFrom = new File(Core.getSystemDirectory(), directoryName);

            assertDescendency(Core.getSystemDirectory(), restoreFrom);
            bbr.restore(devid, restoreFrom, password);
            stdout.println("Done with restore.");
        } catch (BackupRestoreException | IOException e) {
            stderr.println("Error during restore: " + e.getMessage());
        }
    }

    /**
     * The static abort acts on whichever backup or restore is running in the process.
     */
    private void doBACnetBR_Abort() {
        BACnetBackupRestore.abort();
        stdout.println("Aborted");
    }

    /**
     * Creates an object. Arguments are the device instance (required), "type:instance" (the help
     * lists -1 as auto-assigned) and an optional name.
     */
    private void doBACnetCreateObj() {
        try {
            int devid = nextIntArg(-1);
            String objtypeStr;
            String objName;
            if (devid == -1) {
                stderr.println("Must supply a device ID");
                return;
            }
            objtypeStr = nextStringArg("-1:-1");
            objName = nextStringArg(null);
            int objid = BACnet.stringToInt(objtypeStr);
            int objtype = BACnet.getObjidType(objid);
            int objinst = BACnet.getObjidInstance(objid);

            // stringToInt giving type -1 means the type text did not parse.
            if (objtype == -1) {
                stderr.println("invalid object type \"" + objtypeStr + "\"");
                return;
            }

            // Turns the plain instance into a packed device object id.
            devid = BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, devid);
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.createObjectHelper(devid, objtype, objinst, objName);
        } catch (Exception e) {
            stderr.println("Error during CreateObj: " + e);
        }
    }

    /**
     * Deletes an object from the argument device or the working device; the object id comes from
     * the next argument.
     */
    private void doBACnetDeleteObj() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            int objid = BACnet.stringToInt(nextStringArg("-1"));
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.deleteObject(devid, objid);
        } catch (CommException e) {
            stderr.println("Error during DeleteObj: " + e);
        }
    }

    /**
     * Renames an object by writing its object-identifier property on the old id with the new id.
     * All three ids must parse, or the command stops with a message.
     */
    private void doBACnetSetObjId() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            int oldObjId = BACnet.stringToInt(nextStringArg("-1"));
            if (oldObjId == -1) {
                stderr.println("Must supply a valid object ID");
                return;
            }
            int newObjId = BACnet.stringToInt(nextStringArg("-1"));
            if (newObjId == -1) {
                stderr.println("Must supply a new valid object ID");
                return;
            }
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            ASNBuffer buffer = new ASNBuffer(10);
            // Encoded application tagged, as a property value.
            buffer.encodeObjectId(-1, newObjId);
            bch.writeProperty(devid, oldObjId, BACnet.PROPID_OBJECT_IDENTIFIER, -1, -1, buffer);
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }

    }

    /**
     * Builds the binding cache from the current location, then prints network and device bindings.
     */
    private void doBACnetBindEst() {
        try {
            StaticBindingUtility sbu = new StaticBindingUtility(vars.getConnection());
            sbu.establishCacheAndBindings();
            doBACnetBindShowNetworks();
            doBACnetBindShowDevices();
        } catch (Exception e) {
            stderr.println("failed: " + e);
        }
    }

    /**
     * Accepts "<media>:<addr>" or a bare address taken as BACnet/IP. A colon at index 0 does not
     * count as a separator, and more than one colon throws. Example: "c:5" parses 5 as a CMNET
     * address.
     */
    public static byte[] parseMacAddressString(String addr) throws CJException {
        if (addr.indexOf(':') > 0) {
            String[] parts = addr.split(":");
            if (parts.length != 2) {
                throw new CJException("mac address '" + addr + " ' invalid, must be <media_type>:<addr>");
            }
            MediaType mediaType = mediaTypeFromString(parts[0]);
            return BACnet.parseMacAddressString(parts[1], mediaType);
        } else
            return BACnet.parseMacAddressString(addr, MediaType.BACNET_IP);
    }

    /**
     * Lowercases the input; "c" maps to CMNET before the general lookup.
     */
    private static MediaType mediaTypeFromString(String type) {
        type = type.toLowerCase();

        if (type.equals("c"))
            return MediaType.CMNET;

        return MediaType.fromString(type);
    }

    /**
     * Command defaults to 1, warmstart in the help list; the password is optional.
     */
    private void doBACnetReinitDevice() {
        try {
            String devidStr = getOptionalDeviceId();
            int devid = BACnet.stringToInt(devidStr);
            if (devid == -1) {
                stderr.println("Must supply a valid device ID");
                return;
            }
            // The help lists the valid codes 0 to 6; the number is passed through unchecked.
            int command = nextIntArg(1);
            String password = nextStringArg("");
            BACnetClientHelper bch = vars.getClientProcessor().getClientHelper();
            bch.reinitializeDevice(devid, command, password);
            stdout.println("Reinit device complete");
        } catch (Exception e) {
            stderr.println("Reinit device failed: " + e);
        }
    }

    /**
     * Writes the array size to index 0 of the property, which in BACnet holds an array's length:
     * "sizearray weekly-schedule 3" writes 3 to element 0.
     */
    private void doBACnetSizeArray() {
        try {
            final String pval = nextStringArg(null);
            if (pval == null) {
                stderr.println("No property specified");
                return;
            }
            int arraySize = nextIntArg(0);

            final short property = (short)BACnetDebug.fsPropName(pval);
            ASNBuffer buffer = new ASNBuffer(10);
            // The array size is BACnet unsigned.
            buffer.encodeUnsigned(-1, arraySize);
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, 0, -1);
            container.setBuffer(buffer);
            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);
        } catch (CJException ex) {
            stderr.println("cleararray: " + ex.getMessage());
        }
    }

    /**
     * Changes this client's own max APDU, updates its own binding, and broadcasts I-Am so other
     * devices learn the new size. The value is cast to short.
     */
    private void doSetAPDU() {
        try {
            int APDUSize = nextIntArg(-1);
            stdout.println("Setting WebCTRL MaxAPDU =" + APDUSize);
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (!(rp instanceof BACnetClientRequestProcessor))
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");

            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            myDevice.setMaxAPDU((short) APDUSize);
            myDevice.updateMyBinding();
            myHelper.sendIAmBroadcast();
        } catch (CJException ex) {
            stderr.println("setAPDU: " + ex.getMessage());
        }
    }

    /**
     * Adds one network to the max conveyance map with the given path size; both numbers are
     * required.
     */
    private void doAddMaxConveyanceBinding() {
        try {
            int network = nextIntArg(-1);
            int maxPathSize = nextIntArg(-1);
            if (network == -1 || maxPathSize == -1){
                stderr.println("Required to enter network and max path size.");
                return;
            }
            stdout.println("Adding max path for Network: " + network + " max path: " + maxPathSize);
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (!(rp instanceof BACnetClientRequestProcessor))
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");

            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            myDevice.getAddressBindingTable().addNetworkToMaxConveyanceMap(network, maxPathSize);
        } catch (CJException ex) {
            stderr.println("setAPDU: " + ex.getMessage());
        }
    }

    /**
     * Defaults to 2000, and the old value is printed before the change.
     */
    private void doSetSegmentTimeout() {
        int segmentTimeout = nextIntArg(2000);
        int oldValue = 2000;
        try {
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();
            if (rp == null || !(rp instanceof BACnetClientRequestProcessor)) {
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");
            }

            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            oldValue = myDevice.getApduSegmentTimeout();
            myDevice.setApduSegmentTimeout(segmentTimeout);

            stdout.println("ApduSegmentTimeout changed from: " + oldValue + " to " + segmentTimeout);
        } catch (CJException e) {
            stderr.println("Set segmentTimeout failed.");
            stderr.println(e.getMessage());
        }
    }

    /**
     * Sets the process-wide default window size for segmented transfers.
     */
    private void doSetWindowSize() {
        int windowSize = nextIntArg(5);
        TSM_Worker.setDefaultWindowSize(windowSize);
        stdout.println("Window Size set to " + windowSize);
    }

    /**
     * on sets segmentation to 0, segmented-both; off sets 3, no-segmentation, per the BACnet
     * enumeration. The own binding is updated, but no I-Am is broadcast, unlike setapdu.
     */
    private void doEnableSegmentation() {
        try {
            boolean useSegmentation = nextStringArg("off").equals("on");
            RequestProcessor rp = vars.getConnection().getClientService().getRequestProcessor();

            if (rp == null || !(rp instanceof BACnetClientRequestProcessor)) {
                throw new CJException("This command is for BACnet services only.  Please connect to a BACnet connection and try again.");
            }
            BACnetClientHelper myHelper = ((BACnetClientRequestProcessor) rp).getClientHelper();
            BACnetDevice myDevice = myHelper.getDevice();

            if (useSegmentation) {
                myDevice.setSegmentationSupported(0);
            } else {
                myDevice.setSegmentationSupported(3);
            }
            myDevice.updateMyBinding();
        } catch (CJException ex) {
            stderr.println("segmentation: " + ex.getMessage());
        }
    }

	/**
	 * The device comes from the argument or the working device. The command reconnects to the
	 * current node before asking for the path's max APDU and segmentation support.
	 */
	private void doDetermineMaxAPDU()
	{
		String devid = getOptionalDeviceId();
		if(devid!=null)
		{
			if(!"".equals(devid))
			{	
				doBACnetConnect();
				BACnetClientRequestProcessor rp = vars.getClientProcessor();
				DeviceInfo devInfo = rp.getClientHelper().determinePathMaxAPDU(BACnet.stringToInt(devid),true);
				int maxAPDU = devInfo.getMaxAPDU();
				boolean segSupported = devInfo.isSegmentationSupported();
				
				stdout.println("MaxAPDU = " + maxAPDU);
				stdout.println("SegSupported = " + segSupported);
			}
			else
			{
				stderr.println("You must either have done 'bacnet here' to set the device or specify one.");
			}
		}
		else
		{
			stderr.println("You must either have done 'bacnet here' to set the device or specify one.");
		}
	}

	/**
	 * Saves file objects from a device into a subdirectory of the system directory. all reads the
	 * object list and keeps every file object; otherwise one file id is saved. Device info
	 * properties are written afterwards.
	 */
	private void doExportFiles() {
		try {
			String devid = getOptionalDeviceId();
			String enteredfileid = nextStringArg("all");
			List<String> fileList = new ArrayList<String>(1);
			if ("all".equals(enteredfileid))
			{
				try {
					stdout.println("Adding the following files to our list: ");
					List<Integer> list = ObjectDiscovery.getObjectList(vars.getConnection(), devid);
					for (Integer objectid : list) {
						// object type 10 is the BACnet file object
						if (BACnet.getObjidType(objectid) == BACnet.OBJTYPE_FILE) {
							fileList.add(BACnet.intToDisplayString(objectid));
							stdout.println(BACnet.intToDisplayString(objectid));
						}
					}
				} catch (CJException ex) {
					showException(ex);
					stderr.println("Could not get object list.  Please specify each file individually.");
					return;
				}
			} else
				fileList.add(enteredfileid);

			String directoryName =nextStringArg("exporttest");

			directoryName = directoryName + devid.replace(':', '_');

			// The path's max APDU is fetched once and used for every file read.
			DeviceInfo devinfo =
					vars.getClientProcessor().getClientHelper().determinePathMaxAPDU
							(BACnet.stringToInt(devid), false);
			BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());

			File backupTo = new File(com.callazo.green.core.main.Core.getSystemDirectory(), directoryName);
			assertDescendency(Core.getSystemDirectory(), backupTo);

			// mkdir creates only the last directory level.
			if (!backupTo.exists())
				backupTo.mkdir();
			else if (!backupTo.isDirectory()) {
				throw new CJException(backupTo.getPath() + " is not a directory");
			}

			for (String fileid : fileList) {
				bbr.readAndSaveFile(devid, fileid, backupTo, devinfo.getMaxAPDU());
				stdout.println("Done with file save in " + backupTo.getCanonicalPath());
			}
			 // Runs after the files are saved; it changes the working device and object to devid.
			 doCreateDeviceInfoProperties(devid, backupTo);
		} catch (BackupRestoreException | IOException e) {
			stderr.println("Error during file save: " + e.getMessage());
		} catch (CJException e) {
			stderr.println("Error during file save: " + e.getMessage());
		}
	}

	/**
	 * Reads serial number (optional), model name, firmware revision and object name, and merges
	 * them into device_info.properties. A failure on any of the three required reads aborts
	 * without writing the file.
	 */
	private void doCreateDeviceInfoProperties(String devid, File backupTo){
		try {
			// Both are set to devid so readProperty targets the device object; the change stays in
			// vars.
			vars.bacnetObject = devid;
			vars.bacnetDevice = devid;


			// serial number property
			int property = BACnet.PROPID_ALC_DEVICE_SERIAL_NUMBER;
			int index = -1;
			String serial_number = "";
			// A CommException while reading or decoding the serial number leaves it empty.
			try {
				ASNBuffer buffer = (ASNBuffer)readProperty(property, index);
				serial_number = buffer.decodeCharacterString(-1);
			}
			catch (CommException e){
				//missing serial number from device

			}

			// model name
			property = BACnet.PROPID_MODEL_NAME;
			ASNBuffer buffer = (ASNBuffer) readProperty(property, index);
			String model_name = buffer.decodeCharacterString(-1);

			// firmware revision
			property = BACnet.PROPID_FIRMWARE_REVISION;
			buffer = (ASNBuffer) readProperty(property, index);
			String firmware_revision = buffer.decodeCharacterString(-1);

			// object name
			property = BACnet.PROPID_OBJECT_NAME;
			buffer = (ASNBuffer) readProperty(property, index);
			String object_name = buffer.decodeCharacterString(-1);

			File propertyFile = new File(backupTo, "device_info.properties");
			if(!propertyFile.exists()){
				propertyFile.createNewFile();
			}

			// The existing file is loaded first, so keys other than these four are kept.
			Properties properties = PropertyFileUtils.loadPropertyFile(propertyFile);
			properties.setProperty("Object_Name", object_name);
			properties.setProperty("Serial_Number", serial_number);
			properties.setProperty("Model_Name", model_name);
			properties.setProperty("Firmware_Revision", firmware_revision);
			PropertyFileUtils.updatePropertyFile(propertyFile,properties);

		} catch (IOException | CJException ex) {
			stderr.println("Error during device info file create: " + ex.getMessage());
		}
	}

	/**
	 * Lists the recipient-list entries of notification-class objects in the working device through
	 * ObjectUtility.
	 */
	public void doAlarmRecipients()
	{
		try
		{
			List<ObjectUtility.AlarmRecipients> alarmRecipients = ObjectUtility.getAlarmRecipients(vars.getConnection(), vars.bacnetDevice);
			stdout.println("Alarm Recipients found: ");
			
			for(ObjectUtility.AlarmRecipients alarmRecipient : alarmRecipients)
			{
				stdout.println(alarmRecipient);
			}
		}
		catch (CJException ex)
		{
			stderr.println("Error: Could not retrieve recipient-list from NC objects: " + ex.getMessage());
		}
	}

    /**
     * Prints the outstanding transaction state machines as text.
     */
    private void doShowTSMs()
    {
        String tsms = vars.getClientProcessor().getProtocol().getTSMLayer().showOutstandingTSMs();
        stdout.println(tsms);
    }

    /**
     * Delegates to the index built-in as "index show [option]", using two or three arguments.
     */
    public void doShowIndex()
   	{
   		String option = nextStringArg("");
   		allowBuiltins();
   		String [] args = new String[2];
   		if(!option.isEmpty()) args = new String[3];
   		args[0] = "index";
   		args[1] = "show";

   		if(!option.isEmpty()) args[2] = option;

   		simpleExec("index", args);
   	}

    /**
     * Compares the database parstamp with the device's parstamp for each equipment node found
     * under the current node, up to the limit (default 100). Locale and formats come from the
     * operator's session.
     */
    public void doShowParstamps() throws Exception {
        int limit = nextIntArg(100);
        Locale locale = currentNode.getSession().getOperator().getUserLocale();
        int timeFormat = currentNode.getSession().getUserSession().getTimeFormat();
        int dateFormat = currentNode.getSession().getUserSession().getDateFormat();

        EquipmentFinder tw = new EquipmentFinder(limit);
        tw.start(currentNode);

        List<CoreNode> equips = tw.results;
        for (CoreNode beq : equips) {
            doShowParstampEquipment((CoreEquipmentNode)beq, locale, timeFormat, dateFormat);
        }
    }

    /**
     * Collects equipment nodes in the given categories, without descending into them, and walks
     * container children otherwise.
     */
    private static class EquipmentFinder extends TreeWalker {
        protected List<CoreNode> results = new ArrayList<CoreNode>();
        protected int count = 0;
        protected int limit = 0;

        EquipmentFinder(int limit) {
            super(true);
            this.limit = limit;
        }

        protected void process(CoreNode node) throws Exception {
            // equipment nodes that are BACnet or BACnet flex; otherwise descend into containers
            if (node.isInCategory(256) && (node.isInCategory(8192) || node.isInCategory(1048576))) {
                count++;
                results.add(node);
            } else
                walkChildrenList(node.getChildrenByCategory(48, true));
        }

        /**
         * A limit of 0 never reports done; otherwise it reports done once count exceeds limit, for
         * example after the 101st match with a limit of 100.
         */
        protected boolean done() {
            return (limit > 0) && (count > limit);
        }
    }

    /**
     * The parstamp node's access gives device, object, offset and size. An instance of -1 means
     * the equipment is not attached. The device value is read from the file with a fixed 1000 ms
     * wait, and both values are printed raw and converted.
     */
    private void doShowParstampEquipment(CoreEquipmentNode beq, Locale locale, int timeFormat, int dateFormat) throws Exception {
        CoreNode parstamp = beq.getChild("program").getChild("par_stamp");
        AccessSpecifier ac = parstamp.getAccess();
        if (ac.isInvalid()) {
            stdout.println("Equipment " + beq + " does not have parstamp to use. " + ac);
            return;
        }
        int offset = ac.getOffset();
        int size   = ac.getSize();
        String bo  = ac.getObject();
        String bd  = ac.getDevice();
        if (BACnet.getObjidInstance(BACnet.stringToInt(bd)) == -1) {
            stdout.println("Equipment " + beq + " is not attached.");
            return;
        }

        String dbresult = ((CoreBACnetEquipmentNode)beq).convertParStampToString(locale, beq.getParStampValue(),
                dateFormat, timeFormat);

        stdout.println("Equipment: " + beq.getReferenceName() + " Device: " + bd + " Object: " + bo);
        stdout.println("Db     Parstamp: " + beq.getParStampValue() + " : " + dbresult);

        try {

            // A separate session is opened for each equipment.
            ConnectionSession cs = ConnectionManager.connectTo(beq);
            Service s = cs.getConnection().getClientService();
            BACnetServiceUtility.StreamContainer st =
                BACnetServiceUtility.readAtomicStreamFile(s, new TuningParameter("waitTime", 1000),
                    bd, bo, offset, size);
            // An unsigned read with the equipment's endianness, then sign-extended from size
            // bytes: size 4 with bytes FF FF FF FE gives -2.
            long value = st.getBuffer().readUnsBytesIntoLong(size, FileCoder.getEndian(beq));
            long extended = Buffer.signExtendBytes(value, size);
            stdout.print("Device Parstamp: " +  extended);
            String result = ((CoreBACnetEquipmentNode)beq).convertParStampToString(locale, "" + extended,
                    dateFormat, timeFormat);
            stdout.println(" : " + result);
        }
        catch (CJException e) {
            stderr.println("Device error: " + e.getMessage());
        }
        stdout.println();
    }

    /**
     * Prints router port info (type 8) and I-Am-Router-To-Network (type 2) events; other types are
     * ignored.
     */
    private static class myNetworkStackListener implements StackListener
    {
        CoreWriter out;

        public myNetworkStackListener(CoreWriter out)
        {
            this.out = out;
        }

        public void stackEvent(int type, Object argument)
        {
            // router port info received
            if(type == 8)
            {
                ALCRouterInfo routerInfo = (ALCRouterInfo) argument;
                BACnetAddress address = routerInfo.getHomeAddress();
                int deviceInstance = routerInfo.getDeviceInstance();
                String devSerialNumber = routerInfo.getSerialNumber();
                String modelName = routerInfo.getModelName();
                int vendorId = routerInfo.getDeviceVendorId();
                out.println("Address=" + address + " instance=" + deviceInstance);
                out.println("SN=" + devSerialNumber + " MN=" + modelName + " VID=" + vendorId);
                out.println("Ports: ");
                out.println(routerInfo.isRouter()?"Device is a Router.":"Device is not a Router.");
                List<ALCRouterInfo.PortInfo> portInfoList = routerInfo.getPortInfoList();

                for (ALCRouterInfo.PortInfo portInfo : portInfoList) {
                    int portNet = portInfo.getRoutingNet();
                    MediaType mt = portInfo.getMediaType();
                    int port = portInfo.getPortIdentifier();
                    boolean isRouting = portInfo.isPortRouting();
                    BACnetAddress addr = portInfo.getBACnetAddress();
                    out.println(" Port: net=" + portNet + " mt=" + mt + " addr=" + addr + " port=" + port + " routing?:" + isRouting);
                    if (mt == MediaType.BACNET_IP) {
                        String subnetMask = "";
                        // The mask is printed only when at least 4 bytes are present.
                        if (portInfo.getSubnetMask() != null && portInfo.getSubnetMask().length >= 4) {
                            subnetMask = CJCommUtility.createIPAddressString(portInfo.getSubnetMask());
                        }
                        out.println(" sMask=" + subnetMask +
                            " dgateway=" + CJCommUtility.createIPAddressString(portInfo.getDefaultGateway()));
                    }
                }
                out.println();
            }
            // I-Am-Router-To-Network received
            else if(type == 2)
            {
                BACnetRouterAddress address = (BACnetRouterAddress) argument;
                int netNumber = address.getNetwork();
                String addr = null;
                try
                {
                    addr = CJCommUtility.createMacAddressString(address.getMacAddress(), MediaType.UNKNOWN, 0xbac0);
                }
                catch (CJException e)
                {
                    // If formatting fails, the address's own text is printed instead.
                    addr = address.toString();
                }
                out.print("device: " + addr + " answers ");
                out.println("I-AM-ROUTER to: " + netNumber);
            }
        }
    }

    /**
     * portinfo register, send or unregister.
     */
    private void doRouterPortInfo()
    {
        String cmd = nextStringArg("");
        if(cmd.isEmpty())
        {
            stderr.println("You must specify a command: register, send, unregister");
            return;
        }

        if(cmd.equals("register"))
        {
            // The previous listener is unregistered before being replaced, so no two stay
            // registered.
            if(stackListener!=null) vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(stackListener);
            stackListener = new myNetworkStackListener(stdout);
            vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(stackListener);
        }
        else if(cmd.equals("send"))
        {
            int net = nextIntArg(-1);
            String address = nextStringArg("");
            BACnetAddress test = null;
            if(!address.isEmpty())
            {
                byte [] mac = null;
                try
                {
                    mac = parseMacAddressString(address);
                }
                catch (CJException e)
                {
                    showException(e);
                }
                if(mac!=null)
                {
                    test = new BACnetAddress(net,mac);
                }
            }

            // Falls back to a network-only request when no address is given or it cannot be
            // parsed.
            if(test==null)
            {
                vars.getClientProcessor().getClientHelper().sendRequestRouterPortInfo(net);
            }
            else
            {
                vars.getClientProcessor().getClientHelper().sendRequestRouterPortInfo(net,test.getMacAddress());
            }
        }
        else if(cmd.equals("unregister"))
        {
            vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(stackListener);
        }
    }

    /**
     * Only has an effect on a test device; any other device is left unchanged.
     */
    private void doSetUpgradeStatus() throws Exception
    {
        String mode = nextStringArg("DONE");
        BACnetDevice device = vars.getClientProcessor().getProtocol().getDevice();
        if(device instanceof BACnetTestDeviceSpec)
        {
            BACnetTestDeviceSpec tdevice = (BACnetTestDeviceSpec)device;
            tdevice.setUpgradeStatus(mode);
        }
    }

    /**
     * Saves the local device into the test properties file.
     */
    private void doSaveObjects() throws Exception
    {
        BACnetDevice device = vars.getClientProcessor().getProtocol().getDevice();
        Properties props = ObjectHelper.getTestDeviceProperties();
        ObjectHelper.saveDevice(device,props);

        if(device instanceof BACnetTestDeviceSpec)
        {
            BACnetTestDeviceSpec tdevice = (BACnetTestDeviceSpec)device;
            props = tdevice.updateProperties(props);
        }

        String filename = nextStringArg("");
        File device_prop_file;
        if(filename.isEmpty())
        {
            device_prop_file = ObjectHelper.getDevicePropertiesFile();
        }
        else
        {
            File deviceSource = ObjectHelper.getRestoreFrom(ObjectHelper.getDeviceDir());
            device_prop_file = new File(deviceSource,filename);
            // A chosen file must stay inside the restore directory with a .properties extension.
            assertDescendencyAndExtension(deviceSource, ".properties", device_prop_file);
        }
        FileWriter writer = null;
        try
        {
            // Now sort the properties
            Properties tmp = new Properties() {
                // keys() is overridden to enumerate in sorted order.
                @Override
                public synchronized Enumeration<Object> keys() {
                    return Collections.enumeration(new TreeSet<Object>(super.keySet()));
                }   
            };
            tmp.putAll(props);
            writer = new FileWriter(device_prop_file);
            tmp.store(writer,null);
            stdout.println("Done with save");
        }
        catch (IOException e)
        {
            showException(e);
        }
        finally
        {
            if(writer!=null) writer.close();
        }
    }

    /**
     * Restores the local device from the test properties.
     */
    private void doRestoreObjects() throws Exception
    {
        BACnetDevice device = vars.getClientProcessor().getProtocol().getDevice();
        Properties props = ObjectHelper.getTestDeviceProperties();
        ObjectHelper.restoreDevice(device,props);
        stdout.println("Done with Restore.");
    }

    /**
     * Builds type → instance → name maps from BPROP object_identifier nodes. TreeMaps sort by type
     * and then instance, and a later node with the same type and instance overwrites the name.
     */
    private class myTreeWalker extends TreeWalker
    {
        Map<Integer,Map<Integer,String>> simulatorInfo = new TreeMap<Integer,Map<Integer,String>>();
        Map<Integer,String> propertyMap = new TreeMap<Integer,String>();

        public myTreeWalker()
        {
            super(true);
        }

        protected void process(CoreNode node) throws Exception
        {
            if(node.hasAttribute(CoreNode.ACCESS))
            {
                AccessSpecifier access = node.getAccess();
                if(access.getAccessMethodSpec().getMethodAsEnum() == AccessMethod.ACCESS_METHOD_BPROP &&
                        node.getReferenceName().equals("object_identifier"))
                {
                    String object = access.getAccessMethodSpec().getObject();
                    int objectid = BACnet.stringToInt(object);
                    int objtype = BACnet.getObjidType(objectid);
                    int objinstance = BACnet.getObjidInstance(objectid);
                    if(simulatorInfo.containsKey(objtype))
                    {
                        propertyMap = simulatorInfo.get(objtype);
                    }
                    else
                    {
                        propertyMap = new TreeMap<Integer,String>();
                        simulatorInfo.put(objtype,propertyMap);
                    }

                    // The name is the parent's display name, that of the object node.
                    propertyMap.put(objinstance,node.getParent().getDisplayName());
                }
            }
            // Children are always walked.
            walkChildrenList(node.getChildren());
        }
    }

    /**
     * Prints, per type, "<type>.instances = 1, 2", then "<type>.<inst>.name = X" for each
     * instance.
     */
    private void doSimOutput() throws Exception
    {
        myTreeWalker walker = new myTreeWalker();
        walker.start(currentNode);
        Map<Integer,Map<Integer,String>> simulatorInfo = walker.simulatorInfo;

        for(Integer objtype : simulatorInfo.keySet())
        {
            Map<Integer,String> propertyInfo = simulatorInfo.get(objtype);
            List<Integer> properties = new ArrayList<Integer>();
            for(Integer instance : propertyInfo.keySet())
            {
                properties.add(instance);
            }
            String type = BACnetDebug.tsObjType(objtype);
            stdout.println(type + ".instances = " + properties.toString().replace("[","").replace("]",""));
        }

        for(Integer objtype : simulatorInfo.keySet())
        {
            Map<Integer,String> propertyInfo = simulatorInfo.get(objtype);
            String type = BACnetDebug.tsObjType(objtype);
            for(Integer instance : propertyInfo.keySet())
            {
                String name = propertyInfo.get(instance);
                stdout.println(type + "." + instance + ".name = " + name);
            }
        }
    }

    /**
     * Sends an FWEX upgrade command: command number, version (default 6.00.000) and timeout in
     * minutes (default 2). SUCCESSFUL is printed once execute returns without throwing. For
     * commands 0 to 2 a background thread then polls the upgrade status.
     */
    public void doFWEXUpgradeCommand() throws Exception
    {
        final String deviceId = vars.bacnetDevice;
        int command = nextIntArg(0);
        final FWEXUpgradeCommand fwcommand = FWEXUpgradeCommand.getCommand(command);
        String version_to = nextStringArg("6.00.000");
        final int timeout = nextIntArg(2);
        stdout.println("FWEX Upgrade Command sent to " + deviceId);
        final FWEXUpgradeCommandTask task = new FWEXUpgradeCommandTask(deviceId, fwcommand, version_to);
        task.execute(vars.getClientService());
        stdout.println("Response: SUCCESSFUL");

        // The thread polls about every 2 s until the timeout or the expected state: DOWNLOAD for
        // command 0, DONE for 1 and 2, or ERROR for any.
        if(command<3)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    CJTimer t = new CJTimer();
                    t.set(timeout, TimeUnit.MINUTES);
                    while(!t.expired())
                    {
                        try
                        {
                            // Waiting on the runnable itself acts as a 2 s sleep.
                            synchronized (this)
                            {
                                this.wait(2000);
                            }

                            // upgrade state property
                            ASNBuffer buffer = (ASNBuffer)readProperty(BACnet.PROPID_UPGRADE_STATUS,-1);
                            String value = buffer.decodeAnyIntoString(-1);
                            stdout.println(value);
                            if((command==0 && value.startsWith("DOWNLOAD")) ||
                                (command==1 && value.startsWith("DONE")) ||
                                 (command==2 && value.startsWith("DONE"))||
                                        value.startsWith("ERROR"))
                            {
                                break;
                            }
                        }
                        catch (CJException e)
                        {
                            showException(e);
                        }
                        catch (InterruptedException e)
                        {
                            showException(e);
                        }
                    }
                }
            },"Reading Upgrade_State").start();
        }
    }

    /**
     * Subscribes to COV notifications; either product property must be enabled. With only the
     * process id and object id, the request is the cancellation form; extra arguments add
     * confirmed and lifetime (default 120).
     */
    public void doSubscribeCOV() throws Exception {
        if (!CJProduct.getBooleanProperty("bacnet.service.confirmed_cov_notification", false) &&
                !CJProduct.getBooleanProperty("bacnet.service.unconfirmed_cov_notification", false)) {
            stderr.println("COV is not enabled.  Use 'bacnet.service.confirmed_cov_notification' to enable.");
            return;
        }
        String deviceId = vars.bacnetDevice;
        int processid = nextIntArg(1);
        String mobjid = nextStringArg("");
        // Subscribe format takes two ClientProgramID:ObjectIdentifier
        // Unsubscribe takes just the subscribe part.
        boolean unsubscribe = true;
        boolean issueConfirmed = false;
        int lifetime = -1;
        if (hasMoreArgs()) {
            issueConfirmed = nextStringArg("true").equals("true");
            lifetime = nextIntArg(120);
            unsubscribe = false;
        }
        ASNBuffer buffer = new ASNBuffer(50);
        // 0x05 is the BACnet SubscribeCOV service choice, followed by context tags 0 to 3.
        buffer.writeByte((byte) 0x05);
        buffer.encodeUnsigned(0, processid);
        buffer.encodeObjectId(1, BACnet.stringToInt(mobjid));
        if (!unsubscribe) {
            buffer.encodeBoolean(2, issueConfirmed);
            buffer.encodeUnsigned(3, lifetime);
        }

        BACnetContainer args = new BACnetContainer(deviceId, deviceId);
        args.setBuffer(buffer);

        // Sent as a raw request; the response is hex dumped.
        CJServiceRequest r = new BACnetServiceRequest(BACnetServiceRequest.TYPE_BXML, 0, args, null);
        vars.getClientService().doSyncRequest(r, vars.waitTime);
        ASNBuffer response = (ASNBuffer) args.getBuffer();
        stdout.println("Subscribe COV sent to " + deviceId);
        stdout.println("Response: ");
        hexDump(response.getData(), 0);
    }

    /**
     * An unknown media type prints the valid names and stops.
     */
    public void doShowNetworks() throws Exception {
        String mediaType = nextStringArg("");
        MediaType mt = MediaType.fromString(mediaType);
        if (mt == MediaType.UNKNOWN) {
            stdout.println("Valid media types are: bacnet/ip, ms/tp, arcnet, ethernet, cmnet, CCN");
            stdout.println("                   OR: b, m, a, e, cmnet, CCN");
            return;
        }
        List<CoreNode> networks = ((BaseNode) currentNode).findMyNetworks(mt);
        stdout.println(networks);
    }

    /**
     * Reads the MS/TP baud rate for the current node.
     */
    private void doBACnetBaudrate() throws Exception {
        int baudrate = BACnetFileConcurrencyHelper.getMstpBaudRate(currentNode);
        stdout.println("Baudrate is " + baudrate);
    }

    /**
     * vmac lists each IPv6 data link's virtual MAC table. vresolve strips colons from the address
     * and asks for its virtual MAC.
     */
    private void doIpv6Stuff() {
        String msg = nextStringArg("vmac");
        if (msg.equals("vmac")) {
            BACnetDataLinkManager manager = vars.getClientProcessor().getProtocol().getDataLinkManager();
            for (BACnetDataLink dataLink : manager.getDataLinks()) {
                if (dataLink instanceof BACnetDataLinkIPv6) {
                    Ipv6ClientHelper helper = new Ipv6ClientHelper((BACnetDataLinkIPv6) dataLink);
                    List<BACnetVirtualMACAddress> vmacEntries = helper.getVMACEntries();
                    for (BACnetVirtualMACAddress vmac : vmacEntries) {
                        stdout.println(vmac.getVirtualMACAddress() + " " + CJIO.byteArrayToString(vmac.getNativeMACAddress()));
                    }
                }
            }
        } else if (msg.equals("vresolve")) {
            BACnetDataLinkManager manager = vars.getClientProcessor().getProtocol().getDataLinkManager();
            for (BACnetDataLink dataLink : manager.getDataLinks()) {
                if (dataLink instanceof BACnetDataLinkIPv6) {
                    try {
                        Ipv6ClientHelper helper = new Ipv6ClientHelper((BACnetDataLinkIPv6) dataLink);
                        String ipv6 = nextStringArg("F802::bac0");
                        String expandedipv6 = ipv6;
                        String hexstring = expandedipv6.replaceAll(":", "");
                        int instance = helper.virtualAddressResolution(CJIO.stringToByteArray(hexstring));
                        stdout.println("VMAC = " + instance);
                    } catch (CommException e) {
                        showException(e);
                    }
                }
            }
        }
    }

    /**
     * Decodes a canned RPM reply and displays the first object's results.
     */
    private void doTestRPM() {
        String bytes = "30 06 0e 0c 02 3f ff ff 1e 2a 10 39 4e 75 0b 00 4f 50 43 34 31 30 32 30 33 50 4f 29 46 4e 75 09 00 55 50 43 20 4f 70 65 6e 4f 1f 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ";
        String bytes2 = "30 42 0e 0c 02 07 59 69 1e 2a 10 39  4e 75 0b 00 4d 32 30 34 34 30 30 31 34 4e 4f 29  46 4e 75 0a 00 4d 45 2d 4c 47 52 32 30 30 4f 1f";
        byte[] data = CJIO.stringToByteArray(bytes.replace(" ", ""));
        ASNBuffer buffer = new ASNBuffer(data);
        try {
            // The first three bytes are skipped before decoding.
            buffer.setReadCursor(3);
            Map<Integer, Map<BACnetMultiplePropertyContainer.PropertyData, Object>> results = null;
            results = BACnetServiceUtility.decodeReadPropMultiResults(buffer, false);

            displayRPMResults(results.values().iterator().next());
        } catch (CommException e) {
            showException(e);
        }
    }

    /**
     * Shows instance number, MAC and object identifiers for a BACnet hardware device node.
     */
    private void doShowIds() {
        if (currentNode instanceof CoreBACnetHWDevice) {
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) currentNode;
            stdout.println("Instance-Number: " + device.getIntAttribute(CoreNode.INSTANCE_NUMBER, -1));
            stdout.println("Mac-Address: " + device.getAttribute(CoreNode.MAC_ADDRESS, "NONE"));
            try {
                CoreNode deviceNode = device.getChild("driver").getChild("device");
                stdout.println("Object_Instance: " + deviceNode.getChild("object_instance").getValueString());
                stdout.println("Object_Identifier: " + deviceNode.getChild("object_identifier").getValueString());
            } catch (CoreNotFoundException e) {
                stderr.println("Missing expected node: " + e.getMessage());
            }
        } else {
            stderr.println("Must be on a BACnet HW device node to run.");
        }
    }

    /**
     * Reads the exception-schedule array size for a fixed list of schedule objects.
     */
    private void doBACnetReadSchedule_test() {
        if (vars.bacnetDevice == null) {
            stdout.println("Bacnet device is invalid.  Use \"bacnet here\" or \"bacnet device\" to set the device or use the parameters as specified in the help.");
            return;
        }
        String[] schedules = {"17:4", "17:3", "17:5", "17:6", "17:8", "17:9", "17:10"};
        try {
            for (String sched : schedules) {
                SchedCommContext context = new SchedCommContext(vars.connection);
                // 38 is the exception-schedule property
                int exceptionScheduleSize = getNumberOfEntries(context, vars.bacnetDevice, sched, BACnet.PROPID_EXCEPTION_SCHEDULE);
                stdout.println("Schedule: " + sched + " Exception Schedule size: " + exceptionScheduleSize);
            }
        } catch (CJException e) {
            stdout.println("readSchedule error: " + e);
        }
    }

    /**
     * Index 0 reads the array length. A null buffer counts as 0 entries, and errors are traced and
     * rethrown.
     */
    private static int getNumberOfEntries(CommContext commContext, String devid, String objid, int propid) throws CJException {
        ASNBuffer buffer = null;
        try {
            buffer = commContext.readProperty(devid, objid, propid, 0);
        } catch (CJException e) {
            String msg = "Failed to read size of Array (" + propid + ").  Error ";
            if (trace.general)
                trace.error(msg, e);
            throw e;
        }
        if (buffer == null)
            return 0;
        return buffer.decodeUnsigned(-1);
    }

    /**
     * Adds a temporary character-string-value object with instance 5 to the host server, reads its
     * name, writes present value DONE, restores the working object to the device, and reads the
     * object list. The object is removed in the finally block even on failure.
     */
    public void doTestHostServer() {
        WebCTRLAddOnConnection webConnection = new WebCTRLAddOnConnection(getBACnetVars().connection);
        HostBACnetServer server = BACnetServerFactory.getHostServer(webConnection);
        BACnetObject test = BACnetServerFactory.createObject(new TestObjectStatus(), BACnetObjectTypes.characterstringValue, 5, "Test Object");
        try {
            server.addObject(test);
            stdout.println("Server object added. ");

            getBACnetVars().bacnetObject = BACnet.intToString(BACnet.makeObjid(BACnetObjectTypes.characterstringValue.getNumber(), 5));
            ASNBuffer buffer = (ASNBuffer) readProperty(BACnet.PROPID_OBJECT_NAME, -1);
            String result = buffer.decodeCharacterString(-1);
            stdout.println("  " + result);

            writeProp(BACnet.PROPID_PRESENT_VALUE, "DONE", BACnet.DATATYPE_CHRSTR, -1);

            getBACnetVars().bacnetObject = getBACnetVars().bacnetDevice;

            ASNBuffer deviceBuffer = (ASNBuffer) readProperty(BACnet.PROPID_OBJECT_LIST, -1);
            stdout.println(" " + CJIO.byteArrayToString(deviceBuffer.getData()));
        } catch (DuplicateObjectException | CJException e) {
            stderr.println(e.getMessage());
        } finally {
            stdout.println("Removing Object.");
            server.removeObject(test);
        }
    }

    /**
     * Writes one value like doBACnetWriteProp, with no array index.
     */
    private void writeProp(int property, String value, int dataType, int priority) {
        try {
            ASNBuffer buffer = new ASNBuffer(10);
            try {
                BACnetAnyType at = new BACnetAnyType(value, dataType);
                buffer.encodeAny(-1, at);
            } catch (CommException ex) {
                stderr.println("Could not encode the value you entered into " + ex.toString());
            }
            BACnetPropertyContainer container = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, property, -1, priority);
            container.setBuffer(buffer);

            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, 20, container, null);
            vars.getClientService().doSyncRequest(request, vars.waitTime);

            hexDump(container.getBuffer().getData(), 0);
        } catch (CJException ex) {
            stderr.println("CJException: " + ex.getMessage());
        }
    }

    /**
     * Test object: present value is always empty, the setter discards its input, and all status
     * flags are false.
     */
    private static class TestObjectStatus extends AbstractBACnetObject {

        @Override
        public void defineProperties(@NotNull BACnetObjectBuilder builder) {
            PropertyDefinition<BACnetString> presentValueDefinition =
                    BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.string, BACnetPropertyIdentifiers.presentValue);

            PropertyDefinition<BACnetStatusFlags> statusFlagsDefinition =
                    BACnetPropertyTypes.createDefinition(BACnetPropertyTypes.statusFlags, BACnetPropertyIdentifiers.statusFlags);

            // Properties are defined in the builder by passing definition and up to two methods
            builder.requiredWritableProperty(presentValueDefinition, this::getPresentValue, this::setPresentValue);
            builder.requiredProperty(statusFlagsDefinition, this::getStatusFlags);
        }

        @NotNull
        private BACnetString getPresentValue() {
            return new BACnetString("");
        }

        private void setPresentValue(BACnetString downloadStatus) {
            downloadStatus.getValue();
        }

        private BACnetStatusFlags getStatusFlags() {
            return new BACnetStatusFlags(false, false, false, false);
        }
    }

    /**
     * Prints product properties whose names contain the filter text (default bacnet).
     */
    private void showProperties() {
        Properties pprops = CJProduct.getProperties();
        String filterString = nextStringArg("bacnet");
        stdout.println("Filtering by: " + filterString);
        for (String stringPropertyName : pprops.stringPropertyNames()) {
            if (stringPropertyName.contains(filterString)) {
                stdout.println(stringPropertyName + " = " + pprops.get(stringPropertyName));
            }
        }
    }

    /**
     * Broadcasts this client's own I-Am.
     */
    private void doBACnetIam() {
        BACnetClientHelper clientHelper = vars.getClientProcessor().getClientHelper();
        clientHelper.sendIAmBroadcast();
    }

    /**
     * Turns download.showprogress on and restores it to false afterwards only if it was off
     * before.
     */
    private void doUploadTrends() {
        boolean orgShowProgress = CJProduct.getBooleanProperty("download.showprogress", false);
        if (!orgShowProgress) {
            CJProduct.setProperty("download.showprogress", "true");
        }
        CoreNode device = getCurrentNode();
        DownloadProcessorFactory factory = new DownloadProcessorFactory(device.getSession(), Collections.emptyList());
        CJTimer timer = new CJTimer();
        try {
            BACnetDownloadProcessor dldProcessor = (BACnetDownloadProcessor) factory.getDownloadProcessor(device, new NetworkProgress());
            dldProcessor.uploadTrendsForManualCommands(device);
            stdout.println("Finished in: " + timer.elapsed(TimeUnit.SECONDS) + " seconds.");
        } catch (CJException ex) {
            stderr.println("Connection is not valid to upload trends or other node issue " + ex.getMessage());
        } catch (DownloadTaskException e) {
            stderr.println("Failed to upload trends " + e.getMessage());
        }
        // Skipped if an unchecked exception escapes the try.
        if (!orgShowProgress) {
            CJProduct.setProperty("download.showprogress", "false");
        }
    }

    /**
     * Sends empty private-transfer requests for service numbers 1 to 20, unconfirmed.
     */
    private void doUptTest() {
        ASNBuffer buffer = new ASNBuffer(10); // send an empty buffer
        for (int i = 1; i < 21; i++) {
            try {
                vars.getClientProcessor().getClientHelper().confirmedPrivateTransfer(BACnet.stringToInt(vars.bacnetDevice), i, buffer, false);
                stdout.println("Sent to service " + i);
            } catch (CommException e) {
                stderr.println("UPT " + i + " failed with: " + e.getMessage());
            }
        }
    }

    /**
     * Sends empty private-transfer requests for service numbers 1 to 39, confirmed.
     */
    private void doCptTest() {
        ASNBuffer buffer = new ASNBuffer(10); // send an empty buffer
        for (int i = 1; i < 40; i++) {
            try {
                vars.getClientProcessor().getClientHelper().confirmedPrivateTransfer(BACnet.stringToInt(vars.bacnetDevice), i, buffer, true);
                stdout.println("Sent to service " + i);
            } catch (CommException e) {
                stderr.println("UPT " + i + " failed with: " + e.getMessage());
            }
        }
    }

    private void doShowConsumers() {
        nextStringArgIs("true");
    }

    /**
     * Iterates over all tuning constants. An empty name shows every one; otherwise the name is
     * matched case-insensitively. Read errors are skipped.
     */
    private void doShowTuningParameters(String selectedName) {
        for (Constant constant : Arrays.stream(TuningParameter.alltuning).toList()) {
            if (selectedName.isEmpty() || constant.toString().equalsIgnoreCase(selectedName)) {
                try {
                    TuningParameter tp = getBACnetVars().getConnection().getTuningParameter(constant);
                    int value = tp.getValue();
                    stdout.println("Parameter: " + constant + " = " + value);
                } catch (Exception exception) {
                    // Ignore for now
                }
            }
        }
    }

    /**
     * show, get or set; set finds the constant by name and reports an unknown one.
     */
    private void doTuningParameter() {
        String action = "show";
        action = nextStringArg(action);
        if (action.equals("show")) {
            doShowTuningParameters("");
        } else if (action.equals("get")) {
            String name = nextStringArg("dosync");
            doShowTuningParameters(name);
        } else if (action.equals("set")) {
            String name = nextStringArg("dosync");
            int newvalue = nextIntArg(-1);
            try {
                TuningParameter tp = getBACnetVars().getConnection().getTuningParameter(Constant.findConstant(TuningParameter.alltuning, name));
                int oldvalue = tp.getValue();
                tp.setValue(newvalue);
                stdout.println("Parameter: " + name + " Changed from " + oldvalue + " to " + newvalue);
            } catch (CJDataValueException e) {
                stderr.println("Tuning Parameter of name " + name + " not found.");
            }
        }
    }

    /**
     * A device identifier is required; prints the system status after a refresh if needed.
     */
    private void doRefreshIfNecessary() {
        String devId = "";
        devId = nextStringArg(devId);
        if (devId.isEmpty()) {
            stderr.println("Device identifier must be specified.  Example: bacnet refresh 8:1234");
        } else {
            RefreshBinding rb = new RefreshBinding(vars.getConnection(), devId);
            int systemStatus = rb.refreshIfNecessary();
            stdout.println("System status = " + BACnet.deviceStatusIntToString(systemStatus));
        }
    }
}
