package com.callazo.green.core.process.executable;
import com.callazo.green.comm.DeviceInfo;
import com.callazo.green.comm.bacnet.BACnetServiceUtility;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetAddressBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDevice;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectBinding;
import com.callazo.green.comm.bacnet.protocol.BACnetRouterAddress;
import com.callazo.green.comm.bacnet.service.BACnetBackupRestore;
import com.callazo.green.comm.bacnet.service.BACnetClientRequestProcessor;
import com.callazo.green.comm.bacnet.service.BackupRestoreException;
import com.callazo.green.comm.objects.BACnetTestDeviceSpec;
import com.callazo.green.comm.objects.ObjectHelper;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.commbase.StackListener;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.commbase.api.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimer;
import com.callazo.green.common.PropertyFileUtils;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.bacnet.discovery.ObjectDiscovery;
import com.callazo.green.core.comm.ObjectUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommand;
import com.callazo.green.core.gcp.fwex.FWEXUpgradeCommandTask;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreWriter;
import com.callazo.green.serviceframework.Service;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class Bacnet extends CoreBuiltinBase
{
	private BACnetVars vars;
    private static StackListener mystackl;


	private void doDetermineMaxAPDU()
	{
		String devid = getOptionalDeviceId();
		// A null id and an empty id are both treated as no device selected. The connection is made
		// only once an id is present.
		if(devid!=null)
		{
			if(!"".equals(devid))
			{	
				doBACnetConnect();
				BACnetClientRequestProcessor rp = vars.getClientProcessor();
				// The boolean argument here is true, while the export passes false, so the two
				// callers ask the path lookup for different behaviour.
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
	

	private void doExportFiles() {
		try {
			String devid = getOptionalDeviceId();
			String enteredfileid = nextStringArg("all");
			List<String> fileList = new ArrayList<String>(1);
			// "all" asks the device for its object list and exports every file object it holds. If
			// that list cannot be read, nothing is exported and each file must be named
			// separately.
			if ("all".equals(enteredfileid))
			{
				try {
					stdout.println("Adding the following files to our list: ");
					List<Integer> list = ObjectDiscovery.getObjectList(vars.getConnection(), vars.bacnetDevice);
					for (Integer objectid : list) {
						// object type 10 is the BACnet file object
						if (BACnet.getObjidType(objectid) == 10) {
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

			// Colons in the device id become underscores in the folder name. For example, with the
			// default prefix, device "12:5" is saved under "exporttest12_5".
			directoryName = directoryName + devid.replace(':', '_');

			DeviceInfo devinfo =
					vars.getClientProcessor().getClientHelper().determinePathMaxAPDU
							(BACnet.stringToInt(devid), false);
			BACnetBackupRestore bbr = new BACnetBackupRestore(vars.getClientService());

			File backupTo = new File(com.callazo.green.core.main.Core.getSystemDirectory(), directoryName);
			// directoryName comes from user input, so the target must stay under the system
			// directory before anything is created or written there.
			assertDescendency(Core.getSystemDirectory(), backupTo);

			// The target may already exist as a directory and is reused, and files inside it are
			// written again. Only a non-directory at that path aborts the export.
			if (!backupTo.exists())
				backupTo.mkdir();
			else if (!backupTo.isDirectory()) {
				throw new CJException(backupTo.getPath() + " is not a directory");
			}

			for (String fileid : fileList) {
				bbr.readAndSaveFile(devid, fileid, backupTo, devinfo.getMaxAPDU());
				stdout.println("Done with file save in " + backupTo.getCanonicalPath());
			}
			 // Device info is written only after every file has been saved. Any backup or IO error
			 // skips this step because control jumps to the catch.
			 doCreateDeviceInfoProperties(devid, backupTo);
		} catch (BackupRestoreException | IOException e) {
			stderr.println("Error during file save: " + e.getMessage());
		} catch (CJException e) {
			stderr.println("Error during file save: " + e.getMessage());
		}
	}

	private void doCreateDeviceInfoProperties(String devid, File backupTo){
		try {
			// readProperty works on vars.bacnetObject and vars.bacnetDevice, so both are pointed
			// at the device before the reads below. The change stays in vars after this method
			// returns.
			vars.bacnetObject = devid;
			vars.bacnetDevice = devid;


			// serial number property
			int property = 4153;
			int index = -1;
			String serial_number = "";
			try {
				ASNBuffer buffer = (ASNBuffer)readProperty(property, index);
				serial_number = buffer.decodeCharacterString(-1);
			}
			catch (CommException e){
				//missing serial number from device

			}

			// model name
			property = 70;
			ASNBuffer buffer = (ASNBuffer) readProperty(property, index);
			String model_name = buffer.decodeCharacterString(-1);

			// firmware revision
			property = 44;
			buffer = (ASNBuffer) readProperty(property, index);
			String firmware_revision = buffer.decodeCharacterString(-1);

			// object name
			property = 77;
			buffer = (ASNBuffer) readProperty(property, index);
			String object_name = buffer.decodeCharacterString(-1);

			File propertyFile = new File(backupTo, "device_info.properties");
			// The file is created first so that loadPropertyFile can read it. Existing keys are
			// kept, and only these four are overwritten.
			if(!propertyFile.exists()){
				propertyFile.createNewFile();
			}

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



	public void doAlarmRecipients()
	{
		try
		{
			List<ObjectUtility.AlarmRecipients> lalmr = ObjectUtility.getAlarmRecipients(vars.getConnection(), vars.bacnetDevice);
			stdout.println("Alarm Recipients found: ");
			
			for(ObjectUtility.AlarmRecipients almr : lalmr)
			{
				stdout.println(almr);
			}
		}
		catch (CJException ex)
		{
			stderr.println("Error: Could not retrieve recipient-list from NC objects: " + ex.getMessage());
		}
	}

    private void doShowTSMs()
    {
        String tsms = vars.getClientProcessor().getProtocol().getTSMLayer().showOutstandingTSMs();
        stdout.println(tsms);
    }

    public void doShowIndex()
   	{
   		String option = nextStringArg("");
   		allowBuiltins();
   		String [] args = new String[2];
   		// The array gets a third slot only when an option was given, so "index show" runs without
   		// an empty argument.
   		if(!option.isEmpty()) args = new String[3];
   		args[0] = "index";
   		args[1] = "show";

   		if(!option.isEmpty()) args[2] = option;

   		simpleExec("index", args);
   	}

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

        protected boolean done() {
            // Returns true only once count exceeds limit, so up to limit+1 equipment nodes are
            // collected before the walk stops. A limit of zero or less never stops the walk, so
            // every matching node is gathered.
            return (limit > 0) && (count > limit);
        }
    }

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
        // An instance of -1 in the device id marks equipment that is not bound to a real device,
        // so there is nothing on the wire to compare against.
        if (BACnet.getObjidInstance(BACnet.stringToInt(bd)) == -1) {
            stdout.println("Equipment " + beq + " is not attached.");
            return;
        }

        String dbresult = ((CoreBACnetEquipmentNode)beq).convertParStampToString(locale, beq.getParStampValue(),
                dateFormat, timeFormat);

        stdout.println("Equipment: " + beq.getReferenceName() + " Device: " + bd + " Object: " + bo);
        stdout.println("Db     Parstamp: " + beq.getParStampValue() + " : " + dbresult);

        try {

            ConnectionSession cs = ConnectionManager.connectTo(beq);
            Service s = cs.getConnection().getClientService();
            BACnetServiceUtility.StreamContainer st =
                BACnetServiceUtility.readAtomicStreamFile(s, new TuningParameter("waitTime", 1000),
                    bd, bo, offset, size);
            long value = st.getBuffer().readUnsBytesIntoLong(size, FileCoder.getEndian(beq));
            // The raw bytes are read unsigned and then sign-extended from size bytes. For example,
            // a 4-byte value of 0xFFFFFFFF becomes -1 rather than 4294967295, which keeps it in
            // line with the signed parstamp held in the database.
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

    private static class myIAMStackListener implements StackListener
    {
        CoreWriter out;
        
        public myIAMStackListener(CoreWriter out)
        {
            this.out = out;
        }

        public void stackEvent(int type, Object argument)
        {
            // I-Am event
            if(type == 7)
            {
                BACnetAddressBinding binding = (BACnetAddressBinding)argument;
                out.println(binding);
            }
        }
    }

    private static class myIHAVEStackListener implements StackListener
    {
        CoreWriter out;

        public myIHAVEStackListener(CoreWriter out)
        {
            this.out = out;
        }

        public void stackEvent(int type, Object argument)
        {
            // I-Have event
            if(type == 9)
            {
                BACnetObjectBinding binding = (BACnetObjectBinding)argument;
                out.println(binding);
            }
        }
    }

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
                        // The mask is formatted only when it holds at least four bytes, and
                        // otherwise it prints as empty. The gateway is passed to the formatter
                        // unchecked.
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
                    // 0xbac0 is the standard BACnet/IP UDP port, 47808, used when formatting the
                    // MAC. If formatting fails, the address's own string form is printed instead.
                    addr = CJCommUtility.createMacAddressString(address.getMacAddress(), MediaType.UNKNOWN, 0xbac0);
                }
                catch (CJException e)
                {
                    addr = address.toString();
                }
                out.print("device: " + addr + " answers ");
                out.println("I-AM-ROUTER to: " + netNumber);
            }
        }
    }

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
            // A single static listener is shared by every instance of this class. Any earlier
            // listener is removed before a new one is registered so that port info is not printed
            // twice, and later output goes to whichever stdout registered last.
            if(mystackl!=null) vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(mystackl);
            mystackl = new myNetworkStackListener(stdout);
            vars.getClientProcessor().getProtocol().getNetLayer().registerStackListener(mystackl);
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
                // A MAC that fails to parse is reported and then ignored, which falls back to the
                // request below that uses only the network number.
                if(mac!=null)
                {
                    test = new BACnetAddress(net,mac);
                }
            }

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
            // Unregistering when no register has happened passes null to the net layer.
            vars.getClientProcessor().getProtocol().getNetLayer().unregisterStackListener(mystackl);
        }
    }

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

    private void doSaveObjects() throws Exception
    {
        BACnetDevice device = vars.getClientProcessor().getProtocol().getDevice();
        Properties props = ObjectHelper.getTestDeviceProperties();
        ObjectHelper.saveDevice(device,props);

        if(device instanceof BACnetTestDeviceSpec)
        {
            BACnetTestDeviceSpec tdevice = (BACnetTestDeviceSpec)device;
            // updateProperties may return a different Properties instance, so the result replaces
            // props instead of relying on in-place changes.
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
            // A caller-given file name is confined to the restore directory and must end in
            // .properties, so a name containing path segments cannot write elsewhere.
            assertDescendencyAndExtension(deviceSource, ".properties", device_prop_file);
        }
        FileWriter writer = null;
        try
        {
            // Now sort the properties
            Properties tmp = new Properties() {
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

    private void doRestoreObjects() throws Exception
    {
        BACnetDevice device = vars.getClientProcessor().getProtocol().getDevice();
        Properties props = ObjectHelper.getTestDeviceProperties();
        ObjectHelper.restoreDevice(device,props);
        stdout.println("Done with Restore.");
    }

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
                    // Instances are grouped by object type, and both maps are TreeMaps, so the
                    // output is ordered by type and then by instance. A repeated instance keeps
                    // the last display name found.
                    if(simulatorInfo.containsKey(objtype))
                    {
                        propertyMap = simulatorInfo.get(objtype);
                    }
                    else
                    {
                        propertyMap = new TreeMap<Integer,String>();
                        simulatorInfo.put(objtype,propertyMap);
                    }

                    propertyMap.put(objinstance,node.getParent().getDisplayName());
                }
            }
            // Children are walked even when the node matched, so object identifiers at any depth
            // are collected.
            walkChildrenList(node.getChildren());
        }
    }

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
            // The list's brackets are stripped to leave a comma-separated value, for example "[1,
            // 2, 5]" becomes "1, 2, 5".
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

    public void doFWEXUpgradeCommand() throws Exception
    {
        final String deviceId = vars.bacnetDevice;
        int command = nextIntArg(0);
        final FWEXUpgradeCommand fwcommand = FWEXUpgradeCommand.getCommand(command);
        String version_to = nextStringArg("6.00.000");
        // The timeout is in minutes, as applied to the timer below, and defaults to 2.
        final int timeout = nextIntArg(2);
        stdout.println("FWEX Upgrade Command sent to " + deviceId);
        final FWEXUpgradeCommandTask task = new FWEXUpgradeCommandTask(deviceId, fwcommand, version_to);
        task.execute(vars.getClientService());
        stdout.println("Response: SUCCESSFUL");

        // Only commands below 3 start a background poller that reports progress. Higher commands
        // just return after the single request.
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
                            // wait() needs the monitor of the Runnable it is called on. Because
                            // nothing notifies that object, this is a plain two-second pause
                            // between polls that can still be interrupted.
                            synchronized (this)
                            {
                                this.wait(2000);
                            }

                            // upgrade state property
                            ASNBuffer buffer = (ASNBuffer)readProperty(663,-1);
                            String value = buffer.decodeAnyIntoString(-1);
                            stdout.println(value);
                            // Each command has its own end state: 0 waits for DOWNLOAD and 1 or 2
                            // wait for DONE. Any ERROR value ends polling for every command, and
                            // if no end state appears, polling stops when the timer expires.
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
}
