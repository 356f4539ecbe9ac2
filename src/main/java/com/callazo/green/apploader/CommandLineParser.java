/*
 * Parses apploader command-line arguments into static flags and Apploader settings. parse walks
 * the array with the shared index; handlers for options that take a value advance it themselves,
 * and the loop then steps past that value. Any error sets invalidArgs, which ends the loop. After
 * the loop the chosen connection type is handed to Apploader and usage is printed once if needed.
 * reset restores defaults; parse itself clears only the index, so a leftover invalidArgs stops a
 * second parse at once unless reset runs in between.
 */
package com.callazo.green.apploader;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.gcp.MpxDeviceUtilities;

import java.io.File;

public class CommandLineParser {
    /**
     * Set by -v, so -v only affects the messages printed for options that follow it.
     */
    private static boolean verbose;
    /**
     * Cursor into args shared by parse and the value-reading helpers.
     */
    private static int index;
    /**
     * Read by callers after parse; also ends the parse loop.
     */
    static boolean invalidArgs;
    static boolean usageOnly;
    static boolean useLatestDrivers;
    static boolean timeProcess = false;
    static boolean formatModule = false;
    static boolean showGui = false;
    static boolean showFormatButton = false;
    /**
     * Guards showUsage so the text prints at most once; reset does not clear it.
     */
    private static boolean usageShown = false;

    /**
     * toString yields the bare number, so usage and error text show 38400 and 115200.
     */
    private enum BaudRate {
        slow(38400), fast(115200);
        
        int baudRate;
        BaudRate(int baudRate) {
            this.baudRate = baudRate;
        }

        @Override
        public String toString(){
            return Integer.toString(baudRate);
        }
    }

    static void parse(String[] args) {
        index = 0;
        // Lets -c win over -d in either order: "-d -c x" sets then clears the existing-database
        // flag, while "-c x -d" ignores -d.
        boolean usingClipping = false;
        ConnectionType connectionType = ConnectionType.RNET;

        // Parsing stops at the first invalid argument; later ones are never examined.
        while ((index < args.length) && !invalidArgs) {
            String arg = args[index];
            if (arg.equals("-v")) {
                System.out.println("verbose mode on");
                verbose = true;
            }
            else
            if (arg.equals("-c")) {
                usingClipping = true;
                Apploader.setUseExistingDatabase(false);
                parseClipping(args);
            }
            else
            if (arg.equals("-l")) {
                System.out.println("Using latest drivers");
                useLatestDrivers = true;
            }
            else
            if (arg.equals("-useIP")) {
                System.out.println("Using IP Connection");
                // Connection flags overwrite one another, so the last of -useIP, -useIPv6,
                // -useIP_SP or ui wins; ui after -useIP restores RNET, and -useIP after ui keeps
                // IP.
                connectionType = ConnectionType.IP;
            }
            else
            if (arg.equals("-useIPv6")) {
                System.out.println("Using IPv6 Connection");
                connectionType = ConnectionType.IPV6;
            }
            else
            if (arg.equals("-useIP_SP")) {
                System.out.println("Using Service Port Connection");
                connectionType = ConnectionType.SERVICE_PORT;
            }
            else
            if (arg.equals("-dev")) {
                parseDeviceFile(args);
            }
            else
            if (arg.equals("-p")) {
                parsePort(args);
            }
            else
            if (arg.equals("-b")) {
                parseBaudRate(args);
            }
            else
            if (arg.equals("-t")) {
                if (verbose) System.out.println("Time process flag set.");
                timeProcess = true;
            }
            else
            if (arg.equals("-format")) {
                if (verbose) {
                    System.out.println("Format module flag set.\n NOTE: After format, apploader exits. No download is done.");
                }
                formatModule = true;
            }
            else
            if (arg.equals("-formatbutton")) {
                if (verbose) {
                    System.out.println("show FORMAT button in GUI.");
                }
                showFormatButton = true;
            }
            else
            if (arg.equals("ui")) {
                if (verbose) System.out.println("GUI flag set.");
                showGui = true;

                // GUI mode switches the connection back to RNET
                connectionType = ConnectionType.RNET;
            }
            else
            if (arg.equals("-d")) {
                if (!usingClipping) {
                    if (verbose) System.out.println("Use existing database flag set.");
                    Apploader.setUseExistingDatabase(true);
                }
            }
            else
            if (arg.equals("-s")) {
                if (verbose) System.out.println("Skip reinit flag set.");
                // Marks the run as production use; reset installs a non-production usage instead.
                MpxDeviceUtilities.setUsage(new MpxDeviceUtilities.Usage() {
                    public boolean isForProduction() {
                        return true;
                    }
                });
            }
            else if (arg.startsWith("-m")) {
                parseModstat(args);
            }
            else
            if (arg.equals("-u")){
                usageOnly = true;
            }
            else invalidArgs = true;

            // Helpers that consume a value pre-increment index, so this step moves past the value
            // rather than onto it.
            index++;
        }
        // Applied even when the arguments were invalid.
        Apploader.setConnectionType(connectionType);

        // An empty command line, an error or -u all print usage.
        if ((args.length < 1) || invalidArgs || usageOnly){
               showUsage();
        }
    }

    /**
     * Restores defaults: fast baud rate, RNET, an OS-dependent comm port, no clipping, devices or
     * modstat file, and a non-production usage. timeProcess, formatModule, showGui,
     * showFormatButton and usageOnly are not touched.
     */
    static void reset(){
        verbose = false;
        invalidArgs = false;
        useLatestDrivers = false;

        Apploader.setConnectionType(ConnectionType.RNET);
        Apploader.setBaudRate(BaudRate.fast.baudRate);
        Apploader.setClippingFile(null);
        Apploader.setCommPort(CJProduct.isOsUnixBased() ? "/dev/ttyS0" : "COM1");
        Apploader.setDevicesFile(null);
        Apploader.setModstatFile(null);
        Apploader.setUseExistingDatabase(false);

        // simple dummy class overrides abstract method
        MpxDeviceUtilities.setUsage(new MpxDeviceUtilities.Usage() {
            public boolean isForProduction() { return false; }
        });
    }

    private static void parseClipping(String[] args) {
        // Example: for {"-c"} index is 0 and 1 >= 1, so the missing filename is reported.
        if ((index + 1) >= args.length) {
            printError("-c requires a filename");
            return;
        }

        String clippingPath = args[++index];
        File clippingFile = new File(clippingPath);
        // A nonexistent path marks the arguments invalid and leaves the clipping file unset.
        if (!clippingFile.exists()){
            printError("Couldn't initialize clipping file: " + clippingPath);
            return;
        }

        Apploader.setClippingFile(clippingFile);
        if (verbose) System.out.println("clipping file = " + clippingFile);
    }

    private static void parsePort(String[] args) {
        if ((index + 1) >= args.length) {
            printError("-p requires a port name");
            return;
        }
        String commPort = args[++index];
        Apploader.setCommPort(commPort);
        if (verbose) System.out.println("port name = " + commPort);
    }

    private static void parseBaudRate(String[] args) {
        if ((index + 1) >= args.length) {
            printError("-b requires a baud rate");
            return;
        }
        String baudRateString = args[++index];
        try {
            // "fast" fails parsing and is reported; "9600" parses but is rejected because only the
            // two enum rates pass.
            Integer baudRate = Integer.valueOf(baudRateString);

            // only the slow and fast rates are accepted
            if ((BaudRate.slow.baudRate == baudRate) ||
                (BaudRate.fast.baudRate == baudRate)) {
                Apploader.setBaudRate(baudRate);
                if (verbose && baudRateString != null) System.out.println("baud rate = " + baudRateString);
            } else {
                System.err.println("Only baud rates of " + BaudRate.slow + " or " + BaudRate.fast + " are supported, you entered: " +
                                   baudRateString);
                invalidArgs = true;
            }
        }
        catch (NumberFormatException e) {
            printError("Couldn't initialize baud rate: " + baudRateString);
        }
    }

    private static void parseModstat(String[] args) {
        String path = "C:\\modstat.txt";
        // The value is optional: "-m -v" keeps the default path and -v is parsed next, while "-m
        // out.txt" consumes out.txt.
        if (index +1< args.length && !args[index+1].startsWith("-")) path = args[++index];

        File modstatFile = new File(path);
        Apploader.setModstatFile(modstatFile);
        if (verbose) System.out.println("modstat file = " + modstatFile);
    }

    private static void parseDeviceFile(String[] args) {
        if (index >= args.length) {
            printError("-dev requires a filename");
            return;
        }

        String devicesPath = "devices.csv";
        // Same optional-value rule as -m; the default devices.csv is resolved against the working
        // directory and must exist too.
        if (index + 1 < args.length && !args[index + 1].startsWith("-")) devicesPath = args[++index];
        File devicesFile = new File(devicesPath);
        if (!devicesFile.exists()) {
            printError("Couldn't open devices file: " + devicesPath);
            return;
        }

        Apploader.setDevicesFile(devicesFile);
        if (verbose) System.out.println("devices file = " + devicesFile);
    }

    private static void showUsage() {
        if (usageShown) return;
        usageShown = true;
        System.err.println("Usage: apploader ...");
        System.err.println("     -v                - verbose mode, gives more info during parse\n"
                           + "     -c <clipping>     - use this clipping file\n"
                           + "     -l                - use this to use latest drivers found in the clippings\n"
                           + "     -useIP            - use this to use IP Connection to download to the module\n"
                           + "     -useIPv6          - use this to use IPv6 Connection to download to the module\n"
                           + "     -useIP_SP         - use this to use IP Service Port Connection to download to the module\n"
                           + "     -p <port>         - use this comm port, default is 'COM1' on Windows\n"
                           + "     -b <baud rate>    - the baud rate to communicate at, default is " + BaudRate.fast + "\n"
                           + "     -d                - use the existing database - requires apploader\n"
                           + "                         to have been run previously with clipping and database built\n"
                           + "                         already. NOTE: using the -c option overrides this one\n"
                           + "     -s                - tell apploader to skip reinit the module prior to downloading\n"
                           + "     -m <filename>     - output modstat to file. If no filename given, C:\\modstat.txt is used\n"
                           + "     -dev <filename>   - only download to devices listed in csv file\n"
                           + "                         If no filename given, devices.csv is used\n"
                           + "     -t                - time download process, for debugging only\n"
                           + "     -format           - format module. WARNING!: Does a wipe of module memory!\n"
                           + "     -formatbutton     - show \"Format\" button if GUI\n"
                           + "     -u                - show usage message");
    }

    /**
     * Besides printing, marks the arguments invalid, which ends the parse loop and triggers usage.
     */
    private static void printError(String msg) {
        System.err.println(msg);
        invalidArgs = true;
    }
}
