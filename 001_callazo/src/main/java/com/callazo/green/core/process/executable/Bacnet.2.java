package com.callazo.green.core.process.executable;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.commbase.Buffer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessMethod;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.connection.BACnetIPConnectionBase;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionException;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreOctetStringNode;
import com.callazo.green.core.field.ASNCoder;
import com.callazo.green.core.field.FileCoder;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

public class Bacnet extends CoreBuiltinBase
{
    private BACnetVars vars;


    /**
     * Entry point for the "bacnet" command. It reads one subcommand, which defaults to "show" and
     * is matched case-insensitively, and dispatches on it. Every recognised path returns 0, and so
     * do exceptions, because they are reported through showException. The only non-zero result is
     * 2, returned when no usable BACnet connection could be set up.
     */
    public int builtinMain()
    {
        // Init the var/functions we need again and again
        vars=getBACnetVars();

        try
        {
            // The subcommand is lower-cased here, so all the comparisons below must use lower-case
            // literals or they will never match.
            String subcommand = nextStringArg("show").toLowerCase();
            // The subcommands up to "showprops" are tried before any connection checks. They can
            // therefore run, or set up a connection, even when the current context is not a
            // running BACnet connection.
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
                // "here" connects first so that doBACnetHere works on the connection picked up
                // from the current location.
                doBACnetConnect();
                doBACnetHere();
                return 0;
            }else if (subcommand.equals("bind"))
            {
                // "bind" runs doBACnetInit before doBACnetBind so the binding starts from freshly
                // initialised vars.
                doBACnetInit();
                doBACnetBind();
                return 0;
            }
            // -------------------------------------------------------------------//
            // Other codes that don't require being connected to anything
            else if (subcommand.equals("showindex"))
            {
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
                doBACnetConnect();
                if (vars.getConnectionSession() == null)
                    return 2;
            }

            // This check has to come after the session exists, because connectionTypeIsBACnet
            // dereferences vars.getConnection().
            if (!connectionTypeIsBACnet())
            {
                stdout.println("The connection must be of type BACnet for any of these" +
                               " commands to work.  Please navigate to a BACnet network branch to continue.");
                return 2;
            }

            // Stop well if the connection to this context is not running
            if (vars.getConnection().getState() == Connection.STOPPED)
            {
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
                    // Unlike its neighbours, this branch has no return and falls through to the
                    // final return 0 after the try.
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
                    // This branch also falls through to the final return 0.
                    doUptTest();
                }
                else if (subcommand.equals("cpt"))
                {
                    doCptTest();
                }
            }
            else
            {
                // An unknown subcommand is not treated as an error: the exit code is still 0.
                stdout.println("BACnet What?");
                return 0;
            }

        }
        catch (Exception e)
        {
            // Any exception from a handler is reported here, and the command still returns 0.
            showException(e);
        }
        return 0;
    }

    /**
     * Calls activateChanges on the current connection. The cast assumes that connection is a
     * BACnetIPConnectionBase; any other connection type throws ClassCastException, which
     * builtinMain's catch reports. A ConnectionException is printed to System.out rather than to
     * this command's stdout.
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
     * Treats a connection as BACnet when asking it for its BACnet system network number succeeds.
     * Connections that throw UnsupportedOperationException are reported as non-BACnet. The number
     * itself is thrown away; only whether the call throws matters.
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
     * Developers get the help text for the developer user type, which presumably lists the
     * developer-only subcommands as well; everyone else gets the normal text.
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
     * Decodes a hex byte string into the current node. The built-in string is used only when no
     * argument is given. Its spaces are stripped first because it is passed as the default to
     * nextStringArg, and that default must be in the same space-free form that
     * CJIO.stringToByteArray receives from a real argument. "done" is printed even when decoding
     * fails.
     */
    private void doDecode()
    {
        String data = "82 01 FE B4 00 00 FF FF B4 17 3B FF FF C4 02 00 5E 2F 24 00 00 00 00 11 82 05 A0 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 82 01 00 B4 00 00 FF FF B4 00 00 FF FF C4 FF FF FF FF 24 00 00 00 00 10 82 05 00 3F ";
        data = data.replaceAll(" ", "");
        data = nextStringArg(data);
        byte[] bytes = CJIO.stringToByteArray(data);
        ASNBuffer buffer = new ASNBuffer(bytes);
        ASNCoder coder = ASNCoder.getCoder();
        try
        {
            coder.decode(currentNode, buffer);
        }
        catch (CJException e)
        {
            showException(e);
        }
        stdout.println("done");
    }

    /**
     * Encodes the current node and prints a hex dump, choosing the coder from the node's access
     * method. Only BPROP and BFILE access are handled; anything else gets a message on stderr.
     * Both coders write into a fixed 480-byte ASNBuffer.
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
                // The cast to AccessSpecifierImpl is needed because getEncodingAsEnum is not
                // called through the AccessSpecifier type. It assumes the node's access specifier
                // is that implementation.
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
        doListElementServiceRequest(111);
    }
    /**
     * Sends a remove-list-element request for the current device and object.
     */
    private void dorle()
    {
        doListElementServiceRequest(112);
    }

    /**
     * Shared body of doale and dorle; the request argument is the service code passed to
     * BACnetServiceRequest. The arguments are read in order: property name (default
     * "present-value"), array index (default -1), and hex data (default empty, giving an empty
     * buffer). The property is addressed on the currently bound device and object.
     */
    private void doListElementServiceRequest(int request)
    {
        int propid = BACnetDebug.fsPropName(nextStringArg("present-value"));
        int index = nextIntArg(-1);
        String dataString = nextStringArg("");
        byte[]data = CoreOctetStringNode.stringToByteArray(dataString);
        BACnetPropertyContainer pc = new BACnetPropertyContainer(vars.bacnetDevice, vars.bacnetObject, propid, index, -1);
        pc.setBuffer(new ASNBuffer(data));
        BACnetServiceRequest r = new BACnetServiceRequest(request, 20, pc, null);
        try
        {
            // The request is sent synchronously and waits up to vars.waitTime. A failure is only
            // printed, so the command still ends with 0.
            this.vars.getClientService().doSyncRequest(r, vars.waitTime);
        }
        catch (CJException e)
        {
            stderr.println("Request failed "+e);
        }
    }

    /**
     * Behaves like doGetEventInformation, but any failure during the paging loop is followed by
     * one alarm-summary request for the same device. That request starts from the object reached
     * so far, which is null if the first page failed.
     */
    private void doGetEventInformationWithFallback()
    {
        String objstr = null;
        String deviceId = getOptionalDeviceId();

        try
        {
            // The loop pages through the device's event information. Each reply is parsed, and the
            // object identifier that parseEventInformation returns becomes the starting object of
            // the next request. A return of -1 ends the loop. The first request has a null object
            // string, so it starts from the beginning.
            while (true)
            {
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                BACnetServiceRequest request = new BACnetServiceRequest(121, 20, container, null);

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
            stderr.println("GetEventInformation failed: " + ex.getMessage());

            try
            {
                BACnetContainer container = new BACnetContainer(deviceId, objstr);
                BACnetServiceRequest request = new BACnetServiceRequest(123, 20, container, null);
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
     * Pages through event information as described in doGetEventInformationWithFallback, but gives
     * up with a message on the first failure and sends no fallback request.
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
                BACnetServiceRequest request = new BACnetServiceRequest(121, 20, container, null);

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
     * Uses the bound device unless an argument is given. A bare argument gets the prefix "8:"; for
     * example "1234" becomes "8:1234". An argument already containing ':' is used as it is.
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
     * Sends a single request with no object string and prints whatever parseAlarmSummary makes of
     * the reply. There is no paging loop here.
     */
    private void doGetAlarmSummary()
    {
        String objstr = null;
        String deviceId = getOptionalDeviceId();

        try
        {
            BACnetContainer container = new BACnetContainer(deviceId, objstr);
            BACnetServiceRequest request = new BACnetServiceRequest(123, 20, container, null);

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
        byte[] data = BACnetDebug.fsDataArray("09 01 1C 02 00 37 15 2C 00 00 00 01 3E 0C 11 2D 35 1B 3F 4A 06 A5 59 01 69 05 89 00 99 01 A9 00 B9 02 CE 5E 0C 42 48 00 00 1A 04 80 2C 40 00 00 00 3C 42 20 00 00 5F CF ");
        ASNBuffer buffer = new ASNBuffer(data);
        CJServiceRequest r = new CJServiceRequest(101, 20, buffer, null);
        try
        {
            // getServerService is called twice, so the null check and the send can see different
            // results if the service stops in between.
            if (vars.connection.getServerService() != null)
            {
                // The event is queued asynchronously, so the success message only means the
                // request was accepted, not that it was processed.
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
     * Runs parseEventInformation on two fixed byte buffers without sending anything. This
     * exercises the parser offline; the object identifiers it returns are ignored.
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

}
