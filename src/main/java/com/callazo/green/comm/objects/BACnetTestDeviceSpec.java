/*
 * Simulates a BACnet device for testing: it adds extra device properties to the base device spec
 * and registers the confirmed services and object types it answers. It builds its objects, file
 * objects and optional router ports from a properties file and a directory. The calls must come in
 * order: init stores the protocol and registers handlers, then setupTestDevice reads the
 * properties, installs property consumers, creates and starts objects and points the CreateObject
 * handler at the directory; stopObjects shuts the objects down later. The device-level fields are
 * the shared state: encodeProperty reads them for Read Property, decodeProperty overwrites some of
 * them for Write Property, and sendIAmResponse and tsProperty report the vendor id and serial
 * number from them.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.BACnetProtocol;
import com.callazo.green.comm.bacnet.protocol.ALCRouterInfo;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.AddressBindingTable;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetDeviceSpec;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectsSupported;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.BACnetServer;
import com.callazo.green.comm.bacnet.protocol.BACnetServicesSupported;
import com.callazo.green.comm.bacnet.protocol.CreateObjectServiceExecute;
import com.callazo.green.comm.bacnet.protocol.DeleteObjectServiceExecute;
import com.callazo.green.comm.bacnet.protocol.DeviceCommunicationControlServiceExecute;
import com.callazo.green.comm.bacnet.protocol.EventInformationServiceExecute;
import com.callazo.green.comm.bacnet.protocol.IBACnetObject;
import com.callazo.green.comm.bacnet.protocol.IBACnetServiceExecutor;
import com.callazo.green.comm.bacnet.protocol.PtConsumer_22;
import com.callazo.green.comm.bacnet.protocol.ReadFileServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadPropertyMultipleServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReadRangeServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ReinitializeDeviceServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ServiceFakeExecute;
import com.callazo.green.comm.bacnet.protocol.SubscribeCOVPropertyServiceExecute;
import com.callazo.green.comm.bacnet.protocol.SubscribeCOVServiceExecute;
import com.callazo.green.comm.bacnet.protocol.WriteFileServiceExecute;
import com.callazo.green.comm.bacnet.protocol.WritePropertyMultipleServiceExecute;
import com.callazo.green.comm.bacnet.protocol.ptConsumer_13;
import com.callazo.green.comm.bacnet.protocol.ptConsumer_20;
import com.callazo.green.comm.bacnet.protocol.ptConsumer_21;
import com.callazo.green.comm.objects.generated.AccessCredentialObject;
import com.callazo.green.comm.objects.generated.AccessDoorObject;
import com.callazo.green.comm.objects.generated.AccessPointObject;
import com.callazo.green.comm.objects.generated.AccessRightsObject;
import com.callazo.green.comm.objects.generated.AccessUserObject;
import com.callazo.green.comm.objects.generated.AccessZoneObject;
import com.callazo.green.comm.objects.generated.AccumulatorObject;
import com.callazo.green.comm.objects.generated.AlertEnrollmentObject;
import com.callazo.green.comm.objects.generated.AveragingObject;
import com.callazo.green.comm.objects.generated.BinaryLightingOutputObject;
import com.callazo.green.comm.objects.generated.BitstringValueObject;
import com.callazo.green.comm.objects.generated.CalendarObject;
import com.callazo.green.comm.objects.generated.ChannelObject;
import com.callazo.green.comm.objects.generated.CharacterstringValueObject;
import com.callazo.green.comm.objects.generated.CommandObject;
import com.callazo.green.comm.objects.generated.CredentialDataInputObject;
import com.callazo.green.comm.objects.generated.DatePatternValueObject;
import com.callazo.green.comm.objects.generated.DateValueObject;
import com.callazo.green.comm.objects.generated.DatetimePatternValueObject;
import com.callazo.green.comm.objects.generated.DatetimeValueObject;
import com.callazo.green.comm.objects.generated.ElevatorGroupObject;
import com.callazo.green.comm.objects.generated.EscalatorObject;
import com.callazo.green.comm.objects.generated.EventEnrollmentObject;
import com.callazo.green.comm.objects.generated.EventLogObject;
import com.callazo.green.comm.objects.generated.GlobalGroupObject;
import com.callazo.green.comm.objects.generated.GroupObject;
import com.callazo.green.comm.objects.generated.IntegerValueObject;
import com.callazo.green.comm.objects.generated.LargeAnalogValueObject;
import com.callazo.green.comm.objects.generated.LifeSafetyPointObject;
import com.callazo.green.comm.objects.generated.LifeSafetyZoneObject;
import com.callazo.green.comm.objects.generated.LiftObject;
import com.callazo.green.comm.objects.generated.LightingOutputObject;
import com.callazo.green.comm.objects.generated.LoadControlObject;
import com.callazo.green.comm.objects.generated.LoopObject;
import com.callazo.green.comm.objects.generated.NetworkPortObject;
import com.callazo.green.comm.objects.generated.NotificationForwarderObject;
import com.callazo.green.comm.objects.generated.OctetstringValueObject;
import com.callazo.green.comm.objects.generated.PositiveIntegerValueObject;
import com.callazo.green.comm.objects.generated.PulseConverterObject;
import com.callazo.green.comm.objects.generated.StructuredViewObject;
import com.callazo.green.comm.objects.generated.TimePatternValueObject;
import com.callazo.green.comm.objects.generated.TimeValueObject;
import com.callazo.green.comm.objects.generated.TimerObject;
import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJFileUtils;
import com.callazo.green.common.CJTimeContent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Device spec whose extra property values live in plain fields, so each new instance starts from
 * the defaults below until setupTestDevice, a setter or a Write Property changes them.
 */
public class BACnetTestDeviceSpec extends BACnetDeviceSpec
{

    /**
     * Null means the device has no serial number: encodeProperty then answers unknown-property for
     * both serial number properties, and tsProperty returns null for them.
     */
    String serial_number = null;

    /**
     * Sent in the I-Am reply and in the vendor identifier property. setupTestDevice uses the
     * current value as the default when Vendor_Id is absent, and the value also decides whether
     * network port info may be enabled.
     */
    int myvendorid = 24; // Can set via the setVendorId

    int propid = 75;

    /**
     * Only reported through its getter; setupTestDevice overwrites it from
     * Post_Cold_Start_Firmware_Revision, and an absent key gives an empty string, not this
     * default.
     */
    String post_coldstart_firmware_revision = "1.0";

    /**
     * Handled like the firmware field above, but read from Post_Cold_Start_Software_Revision, with
     * an empty string when the key is absent.
     */
    String post_coldstart_application_software_version = "1.0";

    // Daylight Savings Time support
    int dst_offset = 30;

    CJTimeContent dst_effective_time = new CJTimeContent(2, 0, 0, 0);  // Set the DST start event to 2:0:0 (2am)

    /**
     * Start and stop date of one daylight saving period; it is always encoded and decoded as two
     * consecutive dates, start first.
     */
    private class DatePair
    {
        CJDateContent start;

        CJDateContent stop;

        DatePair(CJDateContent start, CJDateContent stop)
        {
            this.start = start;
            this.stop = stop;
        }

    }

    /**
     * Fixed table of ten periods, and ten is the length reported at array index 0. Only the first
     * entry holds real dates; the rest keep default CJDateContent values until a write replaces
     * them. Writes replace elements but never change the length.
     */
    DatePair dst_dates[] = {
        new DatePair(new CJDateContent(2012, (byte) 4, (byte) 3, (byte) -1), new CJDateContent(2013, (byte) 11, (byte) 10, (byte) -1)),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
        new DatePair(new CJDateContent(), new CJDateContent()),
    };

    /**
     * Encoded as a signed integer on reads and replaced by any Write Property to the UTC offset.
     */
    int utc_offset = -5; // five hours west of Greenwich

    /**
     * Returned and written without checks; encoded as an enumerated value.
     */
    int auto_identity_scheme = 0;

    /**
     * Returned and written without checks as an unsigned value.
     */
    int auto_identity_base = 160000;

    /**
     * Read and written through the allow-local-schedule-edit property as a boolean.
     */
    boolean allow_local_schedule_edit = false;

    /**
     * Set in init. parsePortProperty, buildRouterPorts, setupTestDevice and the consumers built
     * there all dereference it, so init must run before any of them.
     */
    private BACnetProtocol myProtocol;

    /**
     * Only ever written by Write Property. Reads fall through to the superclass because
     * encodeProperty has no case for it.
     */
    int active_locale = 0;

    /**
     * Defaults that setupTestDevice replaces from Product_Type and Ram_Size. Remote writes to
     * either are always refused, so only the setters and the file can change them.
     */
    int product_type = 22;
    int ram_size = 10;

    /**
     * Read as a character string; like product type, it can be changed only through its setter.
     */
    String upgrade_status = "DONE";

    // Read-only list of the file objects holding this device's configuration
    Integer[] configuration_files = {
        new Integer(BACnet.makeObjid(BACnet.OBJTYPE_FILE, 1)),
        new Integer(BACnet.makeObjid(BACnet.OBJTYPE_FILE, 20)),
        new Integer(BACnet.makeObjid(BACnet.OBJTYPE_FILE, 23))
    };

    /**
     * Passes everything to the base device spec; work that needs the protocol waits for init.
     */
    public BACnetTestDeviceSpec(int instance, String name, int publicVendorId, AddressBindingTable addrBinding)
    {
        // Call up my superclass
        super(instance, name, publicVendorId, addrBinding);
    }

    /**
     * Extra property ids this device lists as optional, appended after the superclass list.
     */
    private int[] optionalPropidArray = {154, 152, 3800, 3802, 3801, 119, 3803, 4150, 4149, 661, 662, 663, 481};

    /**
     * Combines the two lists, the superclass ids first and then the 13 ids above; a superclass
     * list of n ids gives n + 13 entries.
     */
    @Override
    public int[] getOptionalPropids()
    {
        // Get the super's optional property list
        int[] mylist = super.getOptionalPropids();

        // Add my optional property list
        mylist = BACnet.concatArrays(mylist, optionalPropidArray);

        return mylist;
    }

    /**
     * Affects later I-Am replies and reads of the vendor identifier; setupTestDevice calls it with
     * the Vendor_Id value.
     */
    public void setVendorId(int vendorid)
    {
        this.myvendorid = vendorid;
    }

    /**
     * Walks the local object table, whose entries are object id strings, keeps those whose type is
     * file and casts each to FileObject. Returns an empty list when there are none.
     */
    public List<FileObject> getFileObjects()
    {
        List<FileObject> myList = new ArrayList<>();

        List objlist = this.getLocalObjectTable();
        for (int i = 0; i < objlist.size(); i++)
        {
            // Each table entry is the string form of an object id; it is turned back into the
            // packed integer so that the type and instance can be pulled out.
            String objstr = (String) objlist.get(i);
            int objid = BACnet.stringToInt(objstr);
            String instance = Integer.toString(BACnet.getObjidInstance(objid));
            if (BACnet.getObjidType(objid) == BACnet.OBJTYPE_FILE)
            {
                // Relies on every file-type object in the table being a FileObject, as
                // generateFileObjects creates them; any other class would raise ClassCastException
                // here.
                FileObject myfile = (FileObject) this.getLocalObject(objid);
                myList.add(myfile);
            }
        }
        return myList;
    }

    /**
     * Same table walk as getFileObjects, but keeps every object that implements IObjectLifecycle,
     * whatever its type.
     */
    private List<IObjectLifecycle> getLifecycleObjects()
    {
        List<IObjectLifecycle> myList = new ArrayList<>();
        List objlist = this.getLocalObjectTable();
        for (int i = 0; i < objlist.size(); i++)
        {
            String objstr = (String) objlist.get(i);
            int objid = BACnet.stringToInt(objstr);
            String instance = Integer.toString(BACnet.getObjidInstance(objid));
            IBACnetObject myobj = this.getLocalObject(objid);
            if (myobj instanceof IObjectLifecycle)
            {
                myList.add((IObjectLifecycle) myobj);
            }
        }
        return myList;
    }

    /**
     * Calls start on each lifecycle object in table order. It must follow loadObjects and
     * generateFileObjects, since only objects already in the table are started.
     */
    public void startObjects(BACnetServer server)
    {
        List<IObjectLifecycle> myList = this.getLifecycleObjects();
        for (IObjectLifecycle olc : myList)
        {
            olc.start(server);
        }
    }

    /**
     * Stops the file objects first, then every lifecycle object.
     */
    public void stopObjects()
    {
        List<FileObject> flist = this.getFileObjects();
        for (FileObject myfile : flist)
        {
            myfile.stop();
        }

        List<IObjectLifecycle> myList = this.getLifecycleObjects();
        for (IObjectLifecycle olc : myList)
        {
            olc.stop();
        }
    }

    /**
     * Looks up the registered CreateObject handler and hands it the device directory. It relies on
     * init having registered a CreateObjectServiceExecute for that service.
     */
    public void setCreateObjectServicePath(BACnetServer server, String path)
    {
        IBACnetServiceExecutor service = server.findConfirmedServiceHandler(BACnetServicesSupported.CREATE_OBJECT.ordinal());
        ((CreateObjectServiceExecute) service).setFilePath(path);
    }

    public String getPostColdStartFirmwareRevision()
    {
        return this.post_coldstart_firmware_revision;
    }

    public void setPostColdStartFirmwareRevision(String version)
    {
        this.post_coldstart_firmware_revision = version;
    }

    public String getPostColdStartApplicationSoftwareVersion()
    {
        return this.post_coldstart_application_software_version;
    }

    public void setPostColdStartApplicationSoftwareVersion(String version)
    {
        this.post_coldstart_application_software_version = version;
    }

    /**
     * Overrides the value taken from Product_Type; later reads report the new number.
     */
    public void setProductType(int value)
    {
        this.product_type = value;
    }

    public void setRamSize(int value)
    {
        this.ram_size = value;
    }

    /**
     * The only way to change upgrade status, because a Write Property to it is always refused.
     */
    public void setUpgradeStatus(String value)
    {
        this.upgrade_status = value;
    }

    public String getUpgradeStatus()
    {
        return this.upgrade_status;
    }

    /**
     * Properties given to setupTestDevice, kept so updateProperties can merge them into another
     * set; null until setup runs.
     */
    private Properties myDeviceProps = null;

    /**
     * Absolute path of the device directory, set in setupTestDevice and returned by getDevicePath;
     * empty before setup.
     */
    private String myDeviceSourcePath = "";

    /**
     * Reads "Port.<position>" as four comma-separated fields: network, media type, MAC text and
     * port id. For example, a value with network 5 and port id 2 gives a BACnetAddress on network
     * 5 and a PortInfo with port id 2 that uses this device's max APDU length. A missing or
     * malformed entry throws CJException, which buildRouterPorts logs.
     */
    private ALCRouterInfo.PortInfo parsePortProperty(Properties device_props, int position) throws CJException
    {
        String property = device_props.getProperty("Port." + position, "");

        if (property.isEmpty())
        {
            throw new CJException("Port." + position + " entry in device_info file is missing.");
        }

        StringTokenizer toks = new StringTokenizer(property, ",");
        // Exactly four tokens are required. StringTokenizer skips empty fields, so a value such as
        // "5,,x,2" counts as three and is rejected.
        if (toks.countTokens() != 4)
        {
            throw new CJException("Port information is not correct format: net, mediatype, mac, portid.");
        }

        int network = 0;
        try
        {
            // Tokens are consumed in order, so the first field must be the numeric network.
            network = Integer.parseInt(toks.nextToken());
        } catch (NumberFormatException e)
        {
            throw new CJException("Network must be an integer.  Tokens were: " + toks);
        }

        String mediatype = toks.nextToken();
        String address = toks.nextToken();
        int portId = 0;
        try
        {
            portId = Integer.parseInt(toks.nextToken());
        } catch (NumberFormatException e)
        {
            throw new CJException("Port Identifier must be an integer.  Tokens were: " + toks);
        }

        // The second field picks the media type, and the datalink type for the port follows from
        // it.
        MediaType mt = MediaType.fromString(mediatype);
        int datalinkType = ALCRouterInfo.getDatalinkTypeFromMediaType(mt);

        // The MAC text is parsed according to that media type, with 47808 passed as the port
        // value.
        byte[] mac = CJCommUtility.parseMacAddressString(address, mt, 47808);
        // For BACnet/IP, use this device's own IP address in the MAC
        if (mt == MediaType.BACNET_IP)
        {
            // Copies only the first four bytes and keeps the rest of the parsed MAC, so both the
            // parsed MAC and the data link address must be at least four bytes long.
            byte[] newmac = myProtocol.getDataLink().getAddress().getMacAddress();
            for (int i = 0; i < 4; i++)
            {
                mac[i] = newmac[i];
            }
        }

        BACnetAddress realAddress = new BACnetAddress(network, mac);
        // The port pairs the configured network number with the MAC, and its max APDU length is
        // this device's own.
        ALCRouterInfo.PortInfo pi = new ALCRouterInfo.PortInfo(datalinkType, realAddress, myProtocol.getDevice().getMaxApduLengthAccepted(), portId);
        return pi;
    }

    /**
     * Builds router info from the data link address and the device instance; more than one port
     * makes it a router, otherwise a non-router. Entries are read for Port.1 through
     * Port.(numberOfPorts - 1): with Ports=3 that is Port.1 and Port.2. A port that fails to parse
     * is logged and left out, and the rest still load.
     */
    private ALCRouterInfo buildRouterPorts(Properties device_props, int numberOfPorts)
    {
        ALCRouterInfo ri = new ALCRouterInfo(numberOfPorts, (BACnetAddress) this.myProtocol.getDataLink().getAddress(),
            this.myProtocol.getDevice().getInstance(),
            numberOfPorts > 1 ? ALCRouterInfo.DeviceType.ROUTER : ALCRouterInfo.DeviceType.NON_ROUTER);

        for (int port = 1; port < numberOfPorts; port++)
        {
            ALCRouterInfo.PortInfo pi = null;
            try
            {
                pi = parsePortProperty(device_props, port);
                ri.addPortInfo(pi);
            } catch (CJException e)
            {
                System.out.println("Simulator: Error loading port: " + port + " Check syntax of properties file. " + e.getMessage());
            }
        }
        return ri;
    }

    /**
     * Configures the device from its properties file and directory. init must already have run,
     * because myProtocol is used throughout. Any exception, such as a non-numeric Vendor_Id, is
     * printed and ends setup at that point, so later steps such as object loading are skipped.
     */
    public void setupTestDevice(BACnetServer server, File deviceSource, Properties device_props)
    {
        try
        {
            // Save these properties for later when we need to update them
            this.myDeviceProps = device_props;

            // Consumers are keyed by number: 20 is added through addConsumerEx and gets the
            // properties, 21 also gets the properties, and 22 gets the directory path.
            addConsumer(13, new ptConsumer_13(this.myProtocol));
            addConsumerEx(20, new ptConsumer_20(this.myProtocol, device_props));
            addConsumer(21, new ptConsumer_21(this.myProtocol, device_props));
            addConsumer(22, new PtConsumer_22(this.myProtocol, deviceSource.getPath()));

            // Name and port info
            setDesc(device_props.getProperty("Description", "segmentationtest"));
            setModelName(device_props.getProperty("Model_Name", ""));
            System.out.println("Found Device (" + this.getModelName() + ")");
            setVendorName(device_props.getProperty("Vendor_Name", ""));

            // The current vendor id is the default, so an absent key keeps 24 or whatever
            // setVendorId last set.
            setVendorId(Integer.parseInt(device_props.getProperty("Vendor_Id", "" + myvendorid)));

            setSoftwareVersion(device_props.getProperty("Software_Revision", "1.0"));
            setFirmwareRevision(device_props.getProperty("Firmware_Revision", ""));
            // Absent keys give empty strings here, unlike Software_Revision, which defaults to
            // "1.0".
            this.post_coldstart_firmware_revision = device_props.getProperty("Post_Cold_Start_Firmware_Revision", "");
            this.post_coldstart_application_software_version = device_props.getProperty("Post_Cold_Start_Software_Revision", "");
            // A missing Serial_Number leaves the field null, so the serial number properties then
            // answer unknown-property rather than an empty string.
            serial_number = device_props.getProperty("Serial_Number", null);
            if (serial_number != null)
            {
                setALCSerialNumber(serial_number);
            }
            // The current field values act as defaults; a non-numeric value throws
            // NumberFormatException into the catch below.
            product_type = Integer.parseInt(device_props.getProperty("Product_Type", "" + product_type));
            ram_size = Integer.parseInt(device_props.getProperty("Ram_Size", "" + ram_size));

            // Replace the RPM handler with a fake one when RPM_fake is true in the device properties file
            if(device_props.getProperty("RPM_fake","false").equals("true"))
            {
                System.out.println("RPM - setup with fake implementation.");
                // Replaces the handler that init registered for Read Property Multiple, so it
                // depends on init having run first.
                myProtocol.getServer().registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY_MULTIPLE, new ServiceFakeExecute(BACnetServicesSupported.READ_PROPERTY_MULTIPLE));
            }

            // Only the exact string "true" enables it, and the vendor check below uses the id just
            // read from the file, not the default.
            boolean supports_network_port_info = device_props.getProperty("supports_network_port_info", "false").equals("true");
            if ((this.myvendorid != 16) && (this.myvendorid != 24))
            {
                // Network port info is only supported for vendor ids 16 and 24
                supports_network_port_info = false;
            }

            // Router Support
            if (device_props.getProperty("Router", "false").equals("true"))
            {
                // A zero or missing Ports value selects the single-network constructor with
                // Network_Number, which defaults to 111.
                int numberOfPorts = Integer.parseInt(device_props.getProperty("Ports", "0"));
                TestRouter router = null;
                if (numberOfPorts > 0)
                {
                    ALCRouterInfo testrouterports = this.buildRouterPorts(device_props, numberOfPorts);
                    router = new TestRouter(this.myProtocol, testrouterports);
                } else
                {
                    int netNumber = Integer.parseInt(device_props.getProperty("Network_Number", "111"));
                    router = new TestRouter(netNumber, this.myProtocol);
                }
                // The router is installed on the network layer first, and the support flag is then
                // set on that same instance.
                this.myProtocol.getNetLayer().setRouter(router);
                router.setSupportsNetworkPortInfo(supports_network_port_info);
            }

            // Recorded before loading, so getDevicePath already returns it while the objects below
            // are created.
            this.myDeviceSourcePath = deviceSource.getAbsolutePath();
            // Create all objects specified in the properties file
            this.loadObjects(device_props);

            // Create file objects indicated in device path
            generateFileObjects(deviceSource, device_props);

            // Runs after both loads, so the property-defined objects and the file objects are both
            // started.
            startObjects(server);

            // Needs the CreateObject handler registered in init.
            setCreateObjectServicePath(server, deviceSource.getPath());

            // Network points start only when this environment property is true; the default is
            // false.
            if (CommEnvironment.getBoolProperty("bacnet.test_device.network_points", false))
            {
                NetworkPointManager.getNetworkPointManager().start(server);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Copies every saved device property into file_props, overwriting keys with the same name, and
     * returns that same object. setupTestDevice must have run first; before that the saved
     * properties are null and putAll throws NullPointerException.
     */
    public Properties updateProperties(Properties file_props)
    {
        file_props.putAll(this.myDeviceProps);

        return file_props;
    }

    /**
     * Builds the I-Am body in a fresh 200-byte buffer, resetting the write pointers so encoding
     * starts at its beginning. It encodes the device object id, the translated max APDU length,
     * segmentation support and myvendorid, each with -1 as the tag argument, then sends the result
     * as an unconfirmed request with service choice 0. The APDU value is looked up in
     * maxResponseTranslationArray using getMaxApduLengthAccepted as the index.
     */
    @Override
    protected void sendIAmResponse(BACnetPacket p, BACnetServer server) throws CommException
    {
        p.setBuffer(new ASNBuffer(200));

        // set my device id
        int devid = this.getObjid();
        // Index pointers in ASNBuffer
        p.resetWritePointers();

        // objid (device)
        p.encodeObjectId(-1, devid);

        // max apdu length
        p.encodeUnsigned(-1, BACnet.maxResponseTranslationArray[this.getMaxApduLengthAccepted()]);

        // seg support
        p.encodeEnumerated(-1, this.getSegmentationSupported());

        // vendor id
        p.encodeUnsigned(-1, this.myvendorid);

        // serviceChoice
        p.setServiceChoice(0);

        // Send the unconfirmed packet
        server.sendUnconfirmed(p);
    }

    /**
     * Calls super.init first and then keeps the protocol. It registers the extra confirmed service
     * handlers, adding Read Property Multiple only when bacnet.rpm.supported is not false.
     * buildServicesSupported runs after the handlers are registered, and buildObjectsSupported
     * runs after every registerObjectSupport call below.
     */
    @Override
    public void init(BACnetProtocol protocol)
    {
        super.init(protocol);
        this.myProtocol = protocol;
        // Add the additional services that can be executed by this Simulator Device
        BACnetServer server = protocol.getServer();
        // Services Supported

        server.registerConfirmedServiceHandler(BACnetServicesSupported.READ_RANGE, new ReadRangeServiceExecute());
        // When the property is false, no RPM handler is added here; setupTestDevice can still
        // install the fake one.
        if (CommEnvironment.getBoolProperty("bacnet.rpm.supported", true))
        {
            server.registerConfirmedServiceHandler(BACnetServicesSupported.READ_PROPERTY_MULTIPLE, new ReadPropertyMultipleServiceExecute());
        }
        server.registerConfirmedServiceHandler(BACnetServicesSupported.ATOMIC_READ_FILE, new ReadFileServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.ATOMIC_WRITE_FILE, new WriteFileServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.REINITIALIZE_DEVICE, new ReinitializeDeviceServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.DEVICE_COMMUNICATION_CONTROL, new DeviceCommunicationControlServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.CREATE_OBJECT, new CreateObjectServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.DELETE_OBJECT, new DeleteObjectServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.WRITE_PROPERTY_MULTIPLE, new WritePropertyMultipleServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.SUBSCRIBE_COV, new SubscribeCOVServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.SUBSCRIBE_COV_PROPERTY, new SubscribeCOVPropertyServiceExecute());
        server.registerConfirmedServiceHandler(BACnetServicesSupported.GET_EVENT_INFORMATION, new EventInformationServiceExecute());

        // Rebuild the services supported list from the handlers registered above
        this.buildServicesSupported(protocol);

        // Objects Supported: tell the Server object, so it can register them everywhere
        server.registerObjectSupport(BACnetObjectsSupported.ANALOG_INPUT);
        server.registerObjectSupport(BACnetObjectsSupported.ANALOG_OUTPUT);
        server.registerObjectSupport(BACnetObjectsSupported.ANALOG_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.BINARY_INPUT);
        server.registerObjectSupport(BACnetObjectsSupported.BINARY_OUTPUT);
        server.registerObjectSupport(BACnetObjectsSupported.BINARY_VALUE);

        server.registerObjectSupport(BACnetObjectsSupported.CALENDAR);
        server.registerObjectSupport(BACnetObjectsSupported.COMMAND);
        server.registerObjectSupport(BACnetObjectsSupported.DEVICE);
        server.registerObjectSupport(BACnetObjectsSupported.EVENT_ENROLLMENT);
        server.registerObjectSupport(BACnetObjectsSupported.FILE);
        server.registerObjectSupport(BACnetObjectsSupported.GROUP);
        server.registerObjectSupport(BACnetObjectsSupported.LOOP);
        server.registerObjectSupport(BACnetObjectsSupported.MULISTATE_INPUT);
        server.registerObjectSupport(BACnetObjectsSupported.MULITSTATE_OUTPUT);
        server.registerObjectSupport(BACnetObjectsSupported.NOTIFICATION_CLASS);
        server.registerObjectSupport(BACnetObjectsSupported.PROGRAM);
        server.registerObjectSupport(BACnetObjectsSupported.SCHEDULE);

        server.registerObjectSupport(BACnetObjectsSupported.AVERAGING);
        server.registerObjectSupport(BACnetObjectsSupported.MULTISTATE_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.TREND_LOG);
        server.registerObjectSupport(BACnetObjectsSupported.LIFE_SAFETY_POINT);
        server.registerObjectSupport(BACnetObjectsSupported.LIFE_SAFETY_ZONE);
        server.registerObjectSupport(BACnetObjectsSupported.ACCUMULATOR);
        server.registerObjectSupport(BACnetObjectsSupported.PULSE_CONVERTER);
        server.registerObjectSupport(BACnetObjectsSupported.EVENT_LOG);
        server.registerObjectSupport(BACnetObjectsSupported.GLOBAL_GROUP);

        server.registerObjectSupport(BACnetObjectsSupported.TREND_LOG_MULTIPLE);
        server.registerObjectSupport(BACnetObjectsSupported.LOAD_CONTROL);
        server.registerObjectSupport(BACnetObjectsSupported.STRUCTURED_VIEW);
        server.registerObjectSupport(BACnetObjectsSupported.ACCESS_DOOR);
        server.registerObjectSupport(BACnetObjectsSupported.TIMER);

        server.registerObjectSupport(BACnetObjectsSupported.ACCESS_CREDENTIAL);
        server.registerObjectSupport(BACnetObjectsSupported.ACCESS_POINT);
        server.registerObjectSupport(BACnetObjectsSupported.ACCESS_RIGHTS);
        server.registerObjectSupport(BACnetObjectsSupported.ACCESS_USER);
        server.registerObjectSupport(BACnetObjectsSupported.ACCESS_ZONE);
        server.registerObjectSupport(BACnetObjectsSupported.CREDENTIAL_DATA_INPUT);
        server.registerObjectSupport(BACnetObjectsSupported.NETWORK_SECURITY);
        server.registerObjectSupport(BACnetObjectsSupported.BITSTRING_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.CHARACTERSTRING_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.DATE_PATTERN_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.DATE_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.DATETIME_PATTERN_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.DATETIME_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.INTEGER_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.LARGE_ANALOG_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.OCTETSTRING_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.POSITIVE_INTEGER_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.TIME_PATTERN_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.TIME_VALUE);
        server.registerObjectSupport(BACnetObjectsSupported.NOTIFICATION_FORWARDER);
        server.registerObjectSupport(BACnetObjectsSupported.ALERT_ENROLLMENT);
        server.registerObjectSupport(BACnetObjectsSupported.CHANNEL);
        server.registerObjectSupport(BACnetObjectsSupported.LIGHTING_OUTPUT);
        server.registerObjectSupport(BACnetObjectsSupported.BINARY_LIGHTING_OUTPUT);
        server.registerObjectSupport(BACnetObjectsSupported.NETWORK_PORT);
        server.registerObjectSupport(BACnetObjectsSupported.ELEVATOR_GROUP);
        server.registerObjectSupport(BACnetObjectsSupported.ESCALATOR);
        server.registerObjectSupport(BACnetObjectsSupported.LIFT);

        server.registerObjectSupport(BACnetObjectsSupported.COLLECTOR);
        server.registerObjectSupport(BACnetObjectsSupported.TABLE);

        // Called once, after all the object type registrations above.
        this.buildObjectsSupported(protocol);

    }

    // Read Property encode to buffer
    @Override
    public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException
    {
        // Answers Read Property for this class's extra properties and hands every other id to the
        // superclass. For the array properties, index 0 reads the length, -1 reads the whole
        // array, and n reads the element at position n - 1.
        switch (propid)
        {
            case BACnet.PROPID_UTC_OFFSET:
                p.encodeInteger(-1, utc_offset);
                break;
            case BACnet.PROPID_VENDOR_IDENTIFIER:
                p.encodeUnsigned(-1, myvendorid);
                break;
            // Always returns the same canned content, not the live subscriptions: two entries that
            // name device 10, analog values 1 and 2, and enumerated value 85. The context-tag
            // openings and closings nest in the order written, so moving any call changes the
            // encoded structure.
            case BACnet.PROPID_ACTIVE_COV_SUBSCRIPTIONS:
            {
                p.encodeOpen(0);
                {
                    p.encodeOpen(0);
                    {
                        p.encodeObjectId(0, BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, 10));
                    }
                    p.encodeClose(0);
                    {
                        p.encodeUnsigned(1, 1);
                    }
                    p.encodeClose(0);

                    p.encodeOpen(1);
                    {
                        p.encodeObjectId(0, BACnet.makeObjid(BACnet.OBJTYPE_ANALOG_VALUE, 1));
                        p.encodeEnumerated(1, 85);
                    }
                    p.encodeClose(1);

                    p.encodeBoolean(2, true); // tag 2
                    p.encodeUnsigned(3, 120); // tag 3

                    // Only the first entry carries the tag-4 real; the second entry ends after tag
                    // 3.
                    p.encodeReal(4, 0.01f);
                }

                p.encodeOpen(0);
                {
                    p.encodeOpen(0);
                    {
                        p.encodeObjectId(0, BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, 10));
                    }
                    p.encodeClose(0);
                    {
                        p.encodeUnsigned(1, 1);
                    }
                    p.encodeClose(0);

                    p.encodeOpen(1);
                    {
                        p.encodeObjectId(0, BACnet.makeObjid(BACnet.OBJTYPE_ANALOG_VALUE, 2));
                        p.encodeEnumerated(1, 85);
                    }
                    p.encodeClose(1);

                    p.encodeBoolean(2, true); // tag 2
                    p.encodeUnsigned(3, 120); // tag 3
                }
            }
            break;
            // A single canned entry, also unrelated to any actual subscription, with the same
            // device 10 recipient and a nested list under tag 4.
            case BACnet.PROPID_ACTIVE_COV_MULTIPLE_SUBSCRIPTIONS:
            {
                p.encodeOpen(0);
                {
                    {
                        p.encodeOpen(0);
                        {
                            p.encodeObjectId(0, BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, 10));
                        }
                        p.encodeClose(0);
                        {
                            p.encodeUnsigned(1, 1);
                        }
                        p.encodeClose(0);

                        p.encodeBoolean(1, true); // tag 1

                        p.encodeUnsigned(2, 120);

                        p.encodeUnsigned(3, 500);

                        p.encodeOpen(4);
                        {
                            p.encodeObjectId(0, BACnet.makeObjid(BACnet.OBJTYPE_DEVICE, 10));

                            p.encodeOpen(1);
                            {
                                p.encodeOpen(0);
                                {
                                    p.encodeEnumerated(0, 85);
                                }
                                p.encodeClose(0);

                                p.encodeReal(1, 0.01f);

                                p.encodeBoolean(2, true);
                            }
                            p.encodeClose(1);
                        }
                        p.encodeClose(4);
                    }
                }
            }
            break;
            // Index 0 answers 3, the length of configuration_files; -1 writes all three object ids
            // in order. Index n from 1 to 3 writes element n - 1, so index 2 gives the second file
            // id. An index above 3 raises invalid-array-index.
            case BACnet.PROPID_CONFIGURATION_FILES:
                if (index == 0)
                {
                    p.encodeUnsigned(-1, 3);
                } else if (index == -1)
                {
                    for (Integer objid : configuration_files)
                    {
                        p.encodeObjectId(-1, objid);
                    }
                } else
                {
                    if (index > configuration_files.length)
                    {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    p.encodeObjectId(-1, configuration_files[index - 1]);
                }

                break;
            case BACnet.PROPID_SERIAL_NUMBER:
            case BACnet.PROPID_ALC_DEVICE_SERIAL_NUMBER:
                // Both serial number properties are served from the same field.
                if (serial_number == null)
                {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, this.objid, propid, index, -1);
                }
                p.encodeCharacterString(-1, this.serial_number, (byte) 0);
                break;
            case BACnet.PROPID_PRODUCT_TYPE:
                p.encodeUnsigned(-1, this.product_type);
                break;
            case BACnet.PROPID_RAM_SIZE:
                p.encodeUnsigned(-1, this.ram_size);
                break;
            case BACnet.PROPID_UPGRADE_STATUS:
                p.encodeCharacterString(-1, upgrade_status, (byte) 0);
                break;
            // Each element is two dates. Index 0 gives 10; -1 writes 20 dates in start/stop order;
            // index 3 writes dst_dates[2].start and then its stop. An index above 10 raises
            // invalid-array-index.
            case BACnet.PROPID_DST_DATES:
            {
                if (index == 0)
                {
                    p.encodeUnsigned(-1, dst_dates.length);
                } else if (index == -1)
                {
                    for (DatePair dp : dst_dates)
                    {
                        p.encodeDate(-1, dp.start.toASN(), 4);
                        p.encodeDate(-1, dp.stop.toASN(), 4);
                    }
                } else
                {
                    if (index > dst_dates.length)
                    {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    p.encodeDate(-1, dst_dates[index - 1].start.toASN(), 4);
                    p.encodeDate(-1, dst_dates[index - 1].stop.toASN(), 4);
                }
                break;
            }
            case BACnet.PROPID_DST_OFFSET:
                p.encodeInteger(-1, dst_offset);
                break;
            case BACnet.PROPID_DST_EFFECTIVE_TIME:
                p.encodeTime(-1, dst_effective_time.toASN(), 4);
                break;
            case BACnet.PROPID_ALLOW_LOCAL_SCHEDULE_EDIT:
                p.encodeBoolean(-1, allow_local_schedule_edit);
                break;
            case BACnet.PROPID_AUTO_IDENTITY_SCHEME:
                p.encodeEnumerated(-1, auto_identity_scheme);
                break;
            case BACnet.PROPID_AUTO_IDENTITY_BASE:
                p.encodeUnsigned(-1, auto_identity_base);
                break;
            default:
                // ask super for the remaining properties
                super.encodeProperty(p, propid, index);
                break;
        }
    }

    /**
     * Reads two dates in the same order encodeProperty writes them, start then stop, and builds a
     * new pair. Decode failures propagate as CommException.
     */
    private DatePair decodeDatePair(BACnetPacket p) throws CommException
    {
        CJDateContent start = new CJDateContent();
        byte startb[] = p.decodeDate(-1);
        start.fromASN(startb);
        CJDateContent stop = new CJDateContent();
        byte stopb[] = p.decodeDate(-1);
        stop.fromASN(stopb);

        return new DatePair(start, stop);
    }

    // Write Property decode from buffer
    @Override
    public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException
    {
        // Applies Write Property to this class's writable fields by replacing the stored value,
        // and passes other ids and the priority to the superclass.
        switch (propid)
        {
            case BACnet.PROPID_UTC_OFFSET:
                utc_offset = p.decodeInteger(-1);
                break;
            case BACnet.PROPID_PRODUCT_TYPE:
            case BACnet.PROPID_RAM_SIZE:
            case BACnet.PROPID_UPGRADE_STATUS:
                // These three are read-only to the network: an array index gives
                // property-is-not-an-array, and a plain write gives write-access-denied. Only the
                // setters change them.
                if (index != -1)
                {
                    throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, null, -1, this.objid, propid, index, -1);
                }
                throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, null, -1, this.objid, propid, index, -1);
            case BACnet.PROPID_DST_DATES:
            {
                // At index 0 the count is consumed and ignored, so the size of the array cannot
                // change.
                if (index == 0)
                {
                    p.decodeUnsigned(-1);
                } else if (index == -1)
                {
                    // Write the entire array starting at beginning
                    int i = 0;
                    // The loop stops at the end of the data or after ten pairs, so extra pairs are
                    // ignored and a shorter list leaves the later entries as they were. For
                    // example, three pairs replace dst_dates[0] to [2] and keep [3] to [9].
                    while (p.hasMore() && i < dst_dates.length)
                    {
                        dst_dates[i++] = decodeDatePair(p);
                    }
                } else
                {
                    // Uses the same 1-based mapping as the read: index 1 writes dst_dates[0].
                    if (index > dst_dates.length)
                    {
                        throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_INVALID_ARRAY_INDEX, "Index out of range.");
                    }
                    dst_dates[index - 1] = decodeDatePair(p);
                }
            }
            break;
            case BACnet.PROPID_DST_OFFSET:
                dst_offset = p.decodeInteger(-1);
                break;
            case BACnet.PROPID_DST_EFFECTIVE_TIME:
                byte time[] = p.decodeTime(-1);
                // Updates the existing time object in place rather than replacing it.
                dst_effective_time.fromASN(time);
                break;
            case BACnet.PROPID_ALLOW_LOCAL_SCHEDULE_EDIT:
                allow_local_schedule_edit = p.decodeBoolean(-1);
                break;
            case BACnet.PROPID_AUTO_IDENTITY_SCHEME:
                auto_identity_scheme = p.decodeEnumerated(-1);
                break;
            case BACnet.PROPID_AUTO_IDENTITY_BASE:
                auto_identity_base = p.decodeUnsigned(-1);
                break;
            case BACnet.PROPID_ACTIVE_LOCALE:
                // Only stored here; reading the active locale is left to the superclass.
                active_locale = p.decodeUnsigned(-1);
                break;
            default:
                // ask super for the remaining properties
                super.decodeProperty(p, propid, index, priority);
                break;
        }
    }

    // Build the Object Table based on the configuration properties
    public void loadObjects(Properties p)
    {
        // Walks the types from getObjectsRegistered. For each, it reads "<short name>.instances"
        // as a comma-separated list and creates one object per instance: a value of "1, 5" creates
        // instances 1 and 5. Each new object loads its own settings from the same properties
        // before it is added to the local table.
        Set<BACnetObjectsSupported> objects_supported = this.getObjectsRegistered();
        for (BACnetObjectsSupported object : objects_supported)
        {
            if (object.getObjectType() == BACnet.OBJTYPE_DEVICE)
            {
                continue;  // the device object already exists
            }
            if (object.getObjectType() == BACnet.OBJTYPE_FILE)
            {
                continue;  // file objects are created from the device path
            }

            String type_name = object.getShortName();
            String str_instances = p.getProperty(type_name + ".instances", "");
            if (str_instances.isEmpty())
            {
                continue;
            }
            StringTokenizer tok_instances = new StringTokenizer(str_instances, ",");
            while (tok_instances.hasMoreElements())
            {
                // Tokens are trimmed, so spaces after commas are allowed. A non-integer throws
                // NumberFormatException to the caller and leaves the objects already added in
                // place.
                int instance = Integer.parseInt(tok_instances.nextToken().trim());

                // Null comes back for types createObject has no case for; those are logged there
                // and skipped here.
                BACnetObjectEx obj = createObject(object.getObjectType(), instance);
                if (obj != null)
                {
                    obj.loadProperties(p);
                    System.out.println("Adding Object: " + type_name + ":" + instance);
                    this.addLocalObject(obj);
                }
            }

        }
    }

    /**
     * Maps a numeric object type to its class and builds it with the given instance. Codes with no
     * case, such as 8 and 10, print a message and return null.
     */
    private BACnetObjectEx createObject(int object_type, int instance)
    {
        BACnetObjectEx obj;
        switch (object_type)
        {
            case 0:
                obj = new AnalogInputObject(instance);
                break;
            case 1:
                obj = new AnalogOutputObject(instance);
                break;
            case 2:
                obj = new AnalogValueObject(instance);
                break;
            case 3:
                obj = new BinaryInputObject(instance);
                break;
            case 4:
                obj = new BinaryOutputObject(instance);
                break;
            case 5:
                obj = new BinaryValueObject(instance);
                break;

            case 6:
                obj = new CalendarObject(instance);
                break;
            case 7:
                obj = new CommandObject(instance);
                break;

            case 9:
                obj = new EventEnrollmentObject(instance);
                break;

            case 11:
                obj = new GroupObject(instance);
                break;
            case 12:
                obj = new LoopObject(instance);
                break;
            case 13:
                obj = new MSInputObject(instance);
                break;
            case 14:
                obj = new MSOutputObject(instance);
                break;
            case 15:
                obj = new NotificationClassObject(instance);
                break;
            case 16:
                obj = new ProgramObject(instance);
                break;
            case 17:
                obj = new ScheduleObject(instance);
                break;

            case 18:
                obj = new AveragingObject(instance);
                break;
            case 19:
                obj = new MSValueObject(instance);
                break;
            case 20:
                obj = new TrendObject(instance);
                break;
            case 21:
                obj = new LifeSafetyPointObject(instance);
                break;
            case 22:
                obj = new LifeSafetyZoneObject(instance);
                break;
            case 23:
                obj = new AccumulatorObject(instance);
                break;
            case 24:
                obj = new PulseConverterObject(instance);
                break;

            case 25:
                obj = new EventLogObject(instance);
                break;

            case 26:
                obj = new GlobalGroupObject(instance);
                break;
            case 27:
                obj = new TrendLogMultipleObject(instance);
                break;
            case 28:
                obj = new LoadControlObject(instance);
                break;
            case 29:
                obj = new StructuredViewObject(instance);
                break;
            case 30:
                obj = new AccessDoorObject(instance);
                break;
            case 31:
                obj = new TimerObject(instance);
                break;
            case 32:
                obj = new AccessCredentialObject(instance);
                break;
            case 33:
                obj = new AccessPointObject(instance);
                break;
            case 34:
                obj = new AccessRightsObject(instance);
                break;
            case 35:
                obj = new AccessUserObject(instance);
                break;
            case 36:
                obj = new AccessZoneObject(instance);
                break;
            case 37:
                obj = new CredentialDataInputObject(instance);
                break;
            case 38:
                obj = new NetworkSecurityObject(instance);
                break;

            case 39:
                obj = new BitstringValueObject(instance);
                break;
            case 40:
                obj = new CharacterstringValueObject(instance);
                break;
            case 41:
                obj = new DatePatternValueObject(instance);
                break;
            case 42:
                obj = new DateValueObject(instance);
                break;
            case 43:
                obj = new DatetimePatternValueObject(instance);
                break;
            case 44:
                obj = new DatetimeValueObject(instance);
                break;
            case 45:
                obj = new IntegerValueObject(instance);
                break;
            case 46:
                obj = new LargeAnalogValueObject(instance);
                break;
            case 47:
                obj = new OctetstringValueObject(instance);
                break;
            case 48:
                obj = new PositiveIntegerValueObject(instance);
                break;
            case 49:
                obj = new TimePatternValueObject(instance);
                break;
            case 50:
                obj = new TimeValueObject(instance);
                break;
            case 51:
                obj = new NotificationForwarderObject(instance);
                break;
            case 52:
                obj = new AlertEnrollmentObject(instance);
                break;
            case 53:
                obj = new ChannelObject(instance);
                break;
            case 54:
                obj = new LightingOutputObject(instance);
                break;
            case 55:
                obj = new BinaryLightingOutputObject(instance);
                break;
            case 56:
                obj = new NetworkPortObject(instance);
                break;
            case 57:
                obj = new ElevatorGroupObject(instance);
                break;
            case 58:
                obj = new EscalatorObject(instance);
                break;
            case 59:
                obj = new LiftObject(instance);
                break;

            // These two cases sit outside the run from 0 to 59; any other code outside that run
            // falls to the default.
            case 771:
                obj = new CollectorObject(instance);
                break;

            case 773:
                obj = new TableObjectFactory(instance);
                break;
            default:
                System.out.println("Object Type: " + object_type + " is unknown.  Cannot create this object.");
                obj = null;
        }

        return obj;
    }

    /**
     * Parses the property, or the default's string form when the key is absent; a present but
     * non-numeric value throws NumberFormatException.
     */
    private int getIntegerProperty(Properties props, String key, int intdefault)
    {
        return Integer.parseInt(props.getProperty(key, Integer.toString(intdefault)));
    }

    /**
     * Works the same way as getIntegerProperty, but for long values.
     */
    private long getLongProperty(Properties props, String key, long longdefault)
    {
        return Long.parseLong(props.getProperty(key, Long.toString(longdefault)));
    }

    // Get file path
    public String getDevicePath()
    {
        // Empty until setupTestDevice has run.
        return this.myDeviceSourcePath;
    }

    /**
     * Makes one FileObject for each ".bin" file in restoreFrom and adds it to the local table. The
     * name and instance come from the file name: for "cfg_File_20.bin", indexOf("File") is 4, so
     * the instance text runs from 9 to the first "." at 11, giving "20", and the name is "cfg",
     * the text before the first "_". Exactly one character must therefore sit between "File" and
     * the digits.
     */
    public void generateFileObjects(File restoreFrom, Properties device_props) throws IOException
    {
        // Create a file object for each .bin file in the device path
        FilenameFilter filter = new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.endsWith(".bin");
            }
        };

        // listFiles returns null when restoreFrom is not a readable directory; that case only logs
        // and returns.
        File filelist[] = restoreFrom.listFiles(filter);
        if (filelist == null)
        {
            System.out.println("No File Objects available to load.");
            return;
        }

        for (int i = 0; i < filelist.length; i++)
        {
            File restorefile = filelist[i];

            String filename = restorefile.getName();
            // A name that does not follow this shape can throw StringIndexOutOfBoundsException or
            // NumberFormatException, which stops the loop and reaches setupTestDevice's catch.
            String strInstance = filename.substring(filename.indexOf("File") + 5, filename.indexOf("."));
            String strName = filename.substring(0, filename.indexOf("_"));
            int instance = Integer.parseInt(strInstance);
            int objid = BACnet.makeObjid(BACnet.OBJTYPE_FILE, instance);
            String objidname = BACnet.intToDisplayString(objid);

            FileObject file1Object = new FileObject(restoreFrom.getAbsolutePath(), strName, instance);
            System.out.println("Adding " + BACnet.intToDisplayString(objid));
            // The object is initialised before it is added to the table.
            file1Object.init();
            this.addLocalObject(file1Object);
            // Instance 10 is also read as text: its trimmed first line replaces the firmware
            // revision when it is non-empty. This runs after Firmware_Revision from the properties
            // file has been applied, so the file value wins.
            if (instance == 10)
            {
                String firmwareRevision = getVersionFromFile(restorefile);
                if (firmwareRevision != null && !firmwareRevision.isEmpty())
                {
                    System.out.println("Using File:10 to override firmware revision.  Setting it to: " + firmwareRevision);
                    this.setFirmwareRevision(firmwareRevision);
                }
            }
        }

    }

    /**
     * Returns the trimmed first line of the file. An empty file gives null, and a read failure
     * gives "" after the stack trace is printed. The reader is closed in every case.
     */
    private String getVersionFromFile(File restorefile)
    {
        String version = "";
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(restorefile));
            if (reader != null)
            {
                version = reader.readLine();
            }
            if (version != null)
            {
                version = version.trim();
            }

        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            CJFileUtils.closeQuiet(reader);
        }
        return version;
    }

    /**
     * Gives the text form of a property for display. Vendor id, object id and serial number are
     * handled here, with null for an unset serial number; all other ids go to the superclass.
     */
    @Override
    public String tsProperty(int propid, int index)
    {
        String str;
        switch (propid)
        {
            case BACnet.PROPID_VENDOR_IDENTIFIER:
                str = "" + this.myvendorid;
                break;
            case BACnet.PROPID_OBJECT_IDENTIFIER:
                str = BACnetDebug.tsObjid(this.objid);
                break;
            case BACnet.PROPID_SERIAL_NUMBER:
            case BACnet.PROPID_ALC_DEVICE_SERIAL_NUMBER:
                str = this.serial_number;
                break;
            default:
                str = super.tsProperty(propid, index);
                break;
        }
        return str;
    }

}
