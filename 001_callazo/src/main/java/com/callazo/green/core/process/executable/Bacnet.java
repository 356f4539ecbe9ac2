package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BACnetMultiplePropertyContainer;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;
import com.callazo.green.serviceframework.Service;
import java.util.List;

public class Bacnet extends CoreBuiltinBase
{
	private static final CJTrace trace = new CJTrace(Bacnet.class);

	public static final CoreProcInfo info = new CoreProcInfo();

	private BACnetVars vars;

	/**
	 * Shared by every instance and every process because the fields are static, unlike the
	 * per-process BACnetVars.
	 */
	private static List<BACnetMultiplePropertyContainer.PropertyData> reqPropList;
	private static List<BACnetMultiplePropertyContainer.PropertyData> optPropList;

	public static final CoreProcInfo getProcInfo()
	{
		return info;
	}

	/**
	 * Builds the help text for the bacnet command. Lines end in CRLF so they display consistently
	 * in the console.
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


		// Developer-only commands are appended only for the developer user type; every other type
		// sees just the general list.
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
	 * Working state for the bacnet command within one process: the chosen device and object, the
	 * active connection and session, and the sync wait time.
	 */
	public static class BACnetVars
	{
		private ConnectionSession connectionSession;
		private Connection connection;
        public String bacnetDevice;
        public String bacnetObject;
		public TuningParameter waitTime; // wait time when doing a service sync

		/**
		 * Sets only the connection; the session and wait time are left as they were.
		 */
		public void setConnection(Connection conn) {
			connection = conn;
		}

		/**
		 * A null session fails here with a NullPointerException before any field is left
		 * half-updated except connectionSession itself.
		 */
		public void setConnectionSession(ConnectionSession cs) {
			// The previous session is captured before anything is replaced so it can be
			// disconnected once the new one is fully in place.
			ConnectionSession saveSession = connectionSession;
			connectionSession = cs;
			// The connection always follows the session, overwriting any value set earlier through
			// setConnection, so the two fields stay consistent after every session change.
			connection = cs.getConnection();
			// The wait time is re-read from the new connection each time, so a session on a
			// connection with different tuning gets its own DOSYNC value rather than the old one.
			waitTime = connection.getTuningParameter(TuningParameter.DOSYNC);
			// Only a different, non-null previous session is disconnected; passing the same
			// session again keeps it open and just refreshes the connection and wait time.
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
		 * Requires a connection to have been set first, either directly or through a session;
		 * otherwise this throws a NullPointerException.
		 */
		public Service getClientService() {
			return connection.getClientService();
		}

		/**
		 * The cast assumes the client service on this connection is backed by a BACnet request
		 * processor.
		 */
		public BACnetClientRequestProcessor getClientProcessor() {
			return (BACnetClientRequestProcessor)getClientService().getRequestProcessor();
		}
	}

	public static BACnetVars getBACnetVars()
	{
		// The cast only succeeds when called on a CoreProcess thread; any other thread gets a
		// ClassCastException, so this must run inside a command process.
		CoreProcess process = (CoreProcess)Thread.currentThread();
		// Per-process storage means each command process keeps its own working device, object and
		// session between commands instead of sharing one static instance.
		BACnetVars vars = (BACnetVars)process.getObjectVar("bacnet.vars", null);
		// The first call on a process creates empty vars; the device, object and session stay null
		// until a command sets them.
		if (vars == null) {
			vars = new BACnetVars();
			// Stored as a local variable of this process, so the lookup above finds the same
			// instance on later calls from the same thread.
			process.setLocalObjectVar("bacnet.vars", vars);
		}
		return vars;
	}
}
