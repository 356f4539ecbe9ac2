/*
 * Developer command for the first-time setup of a device over a serial access port. builtinMain
 * picks a subcommand from the first argument and calls one do* method, which reads its own further
 * arguments and works through a SetupManager. The manager and the serial settings live in a
 * SetupVars object stored as a process-local variable, so they survive between invocations in the
 * same CoreProcess. baud, databits, stopbits, parity and params only change those stored settings;
 * the settings take effect when a later initport opens the port with them. The query, delete,
 * reset and modstat subcommands use the same shared manager.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.comm.bacnet.NetworkEapiProtocol;
import com.callazo.green.comm.bacnet.SetupException;
import com.callazo.green.comm.bacnet.SetupManager;
import com.callazo.green.comm.cmnet.service.CMnetUtility;
import com.callazo.green.commbase.api.CommException;
import com.callazo.green.common.NumericConstant;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.process.CoreProcess;

import java.util.List;

public class Setup extends CoreBuiltinBase
{
    public final static CoreProcInfo info = new CoreProcInfo();
    static
    {
        info.userType = info.USERTYPE_DEVELOPER;
        info.helpType = info.HELPTYPE_DEVELOPER;
        info.description = "Performs the initial setup of devices using a serial connection to the access port connection.";
        info.usage =
            "setup initport <port name>..............................................................Initializes the serial port\r\n"+
            "setup params <baud rate(2400..38400)> <data bits(5,6,7,8)> <parity(N,O,E)> <stop bits(1,15,2)>.......Sets the port parameters to use for the serial port\r\n"+
            "setup baud <baud rate> ...............................................Sets the baud rate to use for the serial port\r\n"+
            "setup parity <parity> ...................................................Sets the parity to use for the serial port\r\n"+
            "setup databits <data bits> ...........................................Sets the Data Bits to use for the serial port\r\n"+
            "setup stopbits <stop bits>............................................Sets the stop bits to use for the serial port\r\n"+
            "setup initlge...<ip address:port><subnet mask><default gateway>............Initializes the LGE to these pparameters\r\n"+
            "setup getports..........................................................Returns a list of COM ports on the computer\r\n"+
            "setup close..................................................................................Closes the serial port\r\n"+
            "setup reset.....................................................................Sends a reset command to the module\r\n"+
            "setup modstat ................................................Sends a Modstat command to the connected ExecB module\r\n"+
            "setup modstat [<module number>] ..............................Sends a Modstat command to the connected Exec6 module\r\n"+
            "setup getip....................................................................Returns the IP Address of the module\r\n"+
            "setup getsm..................................................................Returns the subnet mask for the module\r\n"+
            "setup getudp.....................................................................Returns the UDP Port for the modul\r\n"+
            "setup getgw..............................................................Returns the default gateway for the module\r\n"+
            "setup getall...............................Returns the IP, Subnet Mask, UDP Port and Default Gateway for the module\r\n" +
            "setup deleteip................................................................Deletes the IP Address for the module\r\n"+
            "setup deletesm...............................................................Deletes the subnet mask for the module\r\n"+
            "setup deleteudp.................................................................Deletes the UDP Port for the module\r\n"+
            "setup deletegw...........................................................Deletes the default gateway for the module\r\n"+
            "setup deleteall............................Deletes the IP, Subnet Mask, UDP Port and Default Gateway for the module\r\n"+
            "setup cmnet <command> ........................... allows entry of any cmnet command\r\n";
    }
    
    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }
    
    private SetupVars vars;
    
    /**
     * Holds the serial settings and the manager shared by all setup invocations in one process.
     * The defaults are 38400 baud, 8 data bits, 1 stop bit and no parity.
     */
    public static class SetupVars
    {
        public SetupManager setup;
        public int baudRate = 38400;
        public int dataBits = 8;
        public NumericConstant stopBits = NetworkEapiProtocol.STOPBITS_1;
        public NumericConstant parity = NetworkEapiProtocol.PARITY_NONE;
    }
    
    public static SetupVars getSetupVars()
    {
        // The cast needs the caller to run on a CoreProcess thread; on any other thread it throws
        // ClassCastException.
        CoreProcess process = (CoreProcess)Thread.currentThread();
        
        SetupVars vars = (SetupVars)process.getObjectVar("setup.vars", null);
        // The first use in a process creates the settings and stores them under "setup.vars".
        // Later calls get the same object, with any values set earlier.
        if (vars == null)
        {
            vars = new SetupVars();
            process.setLocalObjectVar("setup.vars", vars);
        }
        
        // The manager is created lazily and then kept, so a port opened by initport is still held
        // by it for later subcommands.
        if (vars.setup == null)
        {
            vars.setup = new SetupManager();
        }
        
        return vars;
    }
    
    @Override
    public int builtinMain()
    {
       vars = getSetupVars();
       
       try
       {
           // A missing subcommand becomes the empty string and ends up in the Unknown command
           // branch.
           String subcommand = nextStringArg("").toLowerCase();
            
            if (subcommand.equalsIgnoreCase("initport"))
                doInitPort();
            else if (subcommand.equalsIgnoreCase("close"))
                doClosePort();
            else if (subcommand.equalsIgnoreCase("initlge"))
                doInitLGE();
            else if (subcommand.equalsIgnoreCase("getports"))
                doGetPorts();
            else if (subcommand.equalsIgnoreCase("reset"))
                doReset();
            else if (subcommand.equalsIgnoreCase("modstat"))
                doModstat();
            else if (subcommand.equalsIgnoreCase("params"))
                doParams();
            else if (subcommand.equalsIgnoreCase("baud"))
                doBaud();
            else if (subcommand.equalsIgnoreCase("databits"))
                doDatabits();
            else if (subcommand.equalsIgnoreCase("stopbits"))
                doStopbits();
            else if (subcommand.equalsIgnoreCase("parity"))
                doParity();
            else if (subcommand.equalsIgnoreCase("getip"))
                doGetIP();
            else if (subcommand.equalsIgnoreCase("getsm"))
                doGetSubnet();
            else if (subcommand.equalsIgnoreCase("getudp"))
                doGetUDP();
            else if (subcommand.equalsIgnoreCase("getgw"))
                doGetGateway();
            else if (subcommand.equalsIgnoreCase("getall"))
                doGetAll();
            else if (subcommand.equalsIgnoreCase("deleteip"))
                doDeleteIP();
            else if (subcommand.equalsIgnoreCase("deletesm"))
                doDeleteSubnet();
            else if (subcommand.equalsIgnoreCase("deleteudp"))
                doDeleteUDP();
            else if (subcommand.equalsIgnoreCase("deletegw"))
                doDeleteGateway();
            else if (subcommand.equalsIgnoreCase("deleteall"))
                doDeleteAll();
            else if (subcommand.equalsIgnoreCase("cmnet"))
                doCMnet();
            else
                stdout.println("Unknown command: " + subcommand);
       }
       catch (Exception e)
       {
           stdout.println("Exception occured:" + e.toString());
       }
       
       return 0;
    }
    
    private void doInitPort()
    {
        try
        {
            String portName = nextStringArg("");
            // Without a port name nothing is opened, and the usage line is printed instead.
            if (portName.equals(""))
            {
                stdout.println("Usage: setup initport <port name>");
                return;
            }
            
            // The port opens with the stored settings, so baud, databits, stopbits, parity or
            // params must run before this to change them. Stop bits and parity are passed as the
            // int values of their NumericConstant.
            vars.setup.initializeSerialPort(portName, vars.baudRate, vars.dataBits, vars.stopBits.intValue(), vars.parity.intValue());
            stdout.println("Successfully initialized port " + portName);
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doClosePort()
    {
        // Only the port is closed; the manager object stays in vars for later invocations.
        vars.setup.closeSerialPort();
    }
    
    private void doInitLGE()
    {
        // Missing arguments arrive as empty strings and are passed on to initializeLGE without any
        // check here.
        String ipAddress = nextStringArg("");
        String subnetMask = nextStringArg("");
        String defaultGateway = nextStringArg("");
        
        try
        {
            vars.setup.initializeLGE(ipAddress, subnetMask, defaultGateway);
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doBaud()
    {
        // With no argument the rate is 38400. A rate outside the list, such as 1200, prints a
        // warning and also falls back to 38400, so the stored rate is always one of the five
        // listed.
        final int bRate = nextIntArg(38400);
        
        switch (bRate)
        {
            case 2400:
                vars.baudRate = 2400;
                break;
            case 4800:
                vars.baudRate = 4800;
                break;
            case 9600:
                vars.baudRate = 9600;
                break;
            case 19200:
                vars.baudRate = 19200;
                break;
            case 38400:
                vars.baudRate = 38400;
                break;
            default:
                stdout.println("Invalid baud rate: Using 38400.");
                vars.baudRate = 38400;
                break;
        }
    }
    
    private void doDatabits()
    {
        // Only 5 to 8 are kept; a missing argument or any other number leaves 8.
        final int dBits = nextIntArg(8);
        
        switch (dBits)
        {
            case 5:
                vars.dataBits = 5;
                break;
            case 6:
                vars.dataBits = 6;
                break;
            case 7:
                vars.dataBits = 7;
                break;
            case 8:
                vars.dataBits = 8;
                break;
            default:
                stdout.println("Invalid data bits value. Using 8.");
                vars.dataBits = 8;
                break;
        }
    }
    
    private void doStopbits()
    {
        // 15 stands for 1.5 stop bits. For example, "setup stopbits 15" stores STOPBITS_1_5, while
        // 3 prints a warning and stores STOPBITS_1.
        final int sBits = nextIntArg(1);
        
        switch (sBits)
        {
            case 1:
                vars.stopBits = NetworkEapiProtocol.STOPBITS_1;
                break;
            case 2:
                vars.stopBits = NetworkEapiProtocol.STOPBITS_2;
                break;
            case 15:
                vars.stopBits = NetworkEapiProtocol.STOPBITS_1_5;
                break;
            default:
                stdout.println("Invalid stop bits value. Using 1.");
                vars.stopBits = NetworkEapiProtocol.STOPBITS_1;
                break;
        }
    }
    
    private void doParity()
    {
        final String prty = nextStringArg("N");
        
        // The letter is matched ignoring case, so "e" and "E" both select even parity.
        if (prty.equalsIgnoreCase("N"))
            vars.parity = NetworkEapiProtocol.PARITY_NONE;
        else if (prty.equalsIgnoreCase("O"))
            vars.parity = NetworkEapiProtocol.PARITY_ODD;
        else if (prty.equalsIgnoreCase("E"))
            vars.parity = NetworkEapiProtocol.PARITY_EVEN;
        else
        {
            stdout.println("Invalid parity. Using None.");
            vars.parity = NetworkEapiProtocol.PARITY_NONE;
        }
    }
    
    private void doParams()
    {
        // Reads up to four arguments in this order, and any missing trailing ones take each
        // method's default. For example, "setup params 9600 7" gives 9600 baud, 7 data bits, 1
        // stop bit and no parity.
        doBaud();
        doDatabits();
        doStopbits();
        doParity();
    }
    
    private void doReset()
    {
        try
        {
            String reply = vars.setup.sendResetCommand();
            
            // a reply of <e0 6a> means the reset was accepted
            if (reply.equalsIgnoreCase("<e0 6a>"))
                reply += ": Reset Successful";
            
            // Any reply other than the accepted one is printed unchanged.
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doCMnet()
    {
        // Without an argument the default command string is sent. Only the next argument is read
        // as the message.
        String msg = nextStringArg("[010HD=]");
        
        // No catch here, so any exception from the send reaches the handler in builtinMain.
        String reply = vars.setup.sendCMnetCommand(msg);
        stdout.println(reply.toString());
    }
    
    private void doModstat()
    {
        try
        {
            // The module number is optional; -1 is used when it is missing.
            final int module = nextIntArg(-1);
            
            String reply = "no answer";
            // A positive number builds a module-specific modstat message through CMnetUtility.
            // Zero, a negative number or no argument sends the plain modstat command; "setup
            // modstat 3", for example, sends the message built for module 3.
            if (module > 0)
            {
                final String cmd = CMnetUtility.getModstatCommandMessage(module);
                reply = vars.setup.sendModstatString(cmd);
            }
            else
                reply = vars.setup.sendModstatCommand();
            
            stdout.println(reply.toString());
        }
        catch (SetupException | CommException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doGetPorts()
    {
        final List comPorts = vars.setup.getAllComPorts();
        
        // Prints one Port= line for each entry the manager reports; an empty list prints nothing.
        for (int i=0; i<comPorts.size(); i++)
        {
            stdout.println("Port=" + comPorts.get(i));
        }
    }
    
    private void doGetIP()
    {
        try
        {
            // Each query prints the manager's reply as it is. A SetupException is printed and not
            // rethrown, which lets getall go on to the next query.
            String reply = vars.setup.sendGetIPCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doGetSubnet()
    {
        try
        {
            String reply = vars.setup.sendGetSubnetCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doGetUDP()
    {
        try
        {
            String reply = vars.setup.sendGetUDPPortCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doGetGateway()
    {
        try
        {
            String reply = vars.setup.sendGetDefaultGatewayCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doGetAll()
    {
        // The four queries run in turn, and each handles its own SetupException, so a failure in
        // one still lets the others run.
        doGetIP();
        doGetSubnet();
        doGetUDP();
        doGetGateway();
    }
    
    private void doDeleteIP()
    {
        try
        {
            String reply = vars.setup.sendDeleteIPCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doDeleteSubnet()
    {
        try
        {
            String reply = vars.setup.sendDeleteSubnetCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doDeleteUDP()
    {
        try
        {
            String reply = vars.setup.sendDeleteUDPPortCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doDeleteGateway()
    {
        try
        {
            String reply = vars.setup.sendDeleteDefaultGatewayCommand();
            stdout.println(reply.toString());
        }
        catch (SetupException e)
        {
            stdout.println("Exception occured: " + e);
        }
    }
    
    private void doDeleteAll()
    {
        // As with getall, each delete catches its own SetupException, so a failure in one does not
        // stop the rest.
        doDeleteIP();
        doDeleteSubnet();
        doDeleteUDP();
        doDeleteGateway();
    }
}
