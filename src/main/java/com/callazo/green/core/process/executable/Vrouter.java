/*
 * Builds an XML bean-definition file (Spring beans format) that describes the routed network below
 * the site, for an external virtual-router setup. builtinMain reads the file name and an optional
 * second argument, walks from /trees/network down by node type to the network, creates the output
 * file under the system directory, and then hands off to writeFile. writeFile writes a header, a
 * server bean, one bean per child router and a closing tag. writeRouter recurses through
 * writeRouters for routers nested deeper, and DevInfo gathers each device's equipment programs and
 * enabled historical trends. The exportColor flag is set once per run and decides whether program
 * objects are written and whether devices without trends still appear.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.DynamicBindingUtility;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;
import com.callazo.green.core.trend.TrendAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Vrouter extends CoreBuiltinBase
{
    /**
     * Used only inside DevInfo, where a failed trend lookup is logged here rather than printed to
     * the user.
     */
    private static final CJTrace trace = new CJTrace(Vrouter.class);

    /**
     * Static command metadata; getProcInfo returns this one shared instance, which the static
     * block below fills once.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    static {
        info.userType = CoreProcInfo.USERTYPE_DEVELOPER;    // user type options are USERTYPE_DEVELOPER, USERTYPE_SYSTEM, or USERTYPE_NORMAL
        info.helpType = CoreProcInfo.HELPTYPE_DEVELOPER;    // help type options are HELPTYPE_DEVELOPER, HELPTYPE_UNCOMMON, or HELPTYPE_COMMON
        info.description = "Exports a vrouter configuration file from the current network";  // small one-line description of the command
        // The second form's argument only acts as a flag; its text is never examined.
        info.usage = "vrouter filename\r\n" +
                     "vrouter filename color\r\n";
    }

    /**
     * Set by builtinMain and read by writeDevice and writeObjects, so color export applies to
     * every device and router in one run.
     */
    private boolean exportColor = false;


    /**
     * Returns 1 when the file name is missing and 2 on any lookup or file error. Otherwise it
     * returns writeFile's code. Each check returns early, so the output file is only created after
     * the network has been found.
     */
    public int builtinMain()
    {
        String fileName = nextStringArg(null);
        if (fileName == null)
        {
            stderr.println("Error - no file name specified");
            return 1;
        }

        // Any second argument turns color export on: "vrouter out.xml color" and "vrouter out.xml
        // x" behave the same.
        String color = nextStringArg(null);
        if (color != null)
            exportColor = true;

        CoreNode node = null;

        // First, find the site node

        try
        {
            // A bad path expression throws CoreExpressionException, and a missing child of the
            // requested type throws CoreNotFoundException. Each is mapped to its own message
            // below.
            node = getCurrentNode().evalToNode("/trees/network");
            node = node.getChildByType((short) 105);
        }
        catch (CoreNotFoundException e)
        {
            stderr.println("ERROR - Can't find the site for " + getCurrentNode());
            return 2;
        }
        catch (CoreExpressionException e)
        {
            stderr.println("ERROR - Can't find the network root");
            return 2;
        }

        // Next, find the network

        try
        {
            // The same type code is used again in writeRouter to find each router's downstream
            // network.
            node = node.getChildByType((short) 202);
        }
        catch (CoreNotFoundException e)
        {
            stderr.println("ERROR - Can't find network beneath " + node);
            return 2;
        }

        // The name is resolved against the system directory, and the path check runs before
        // createNewFile, so the file is only touched once that call returns normally.
        File outFile = new File(Core.getSystemDirectory(), fileName);
        assertDescendencyAndExtension(Core.getSystemDirectory(), ".xml", outFile);

        try
        {
            // createNewFile returns false for an existing file and that result is ignored. An
            // existing file is therefore reused, and PrintWriter later truncates it. canWrite
            // guards both the new and the existing case.
            outFile.createNewFile();
            if (!outFile.canWrite())
            {
                stderr.println("Can't write to file '" + outFile + "'");
                return 2;
            }
        }
        catch (IOException e)
        {
            stderr.println("Error creating file '" + outFile + "': " + e.getMessage());
            return 2;
        }

        return writeFile(node, outFile);
    }

    /**
     * Writes the sections in a fixed order: header, server, routers, tail. The writer is closed in
     * finally on every path, including the early return when no routers are found.
     */
    private int writeFile(CoreNode node, File outFile)
    {
        PrintWriter out = null;
        try
        {
            out = new PrintWriter(outFile);

            // The value is discarded. If this expression fails, CoreExpressionException aborts the
            // export with code 2.
            node.eval("/trees/config/system/device_instance.value");
            String serverAddress = null;


            // Get the server IP address
            try
            {
                // This is the address of the machine running the command. If lookup fails, a
                // placeholder is written so the file is still produced, and the user is told to
                // edit it.
                serverAddress = InetAddress.getLocalHost().getHostAddress();
            }
            catch (UnknownHostException e)
            {
                serverAddress = "X.X.X.X";
                stdout.println("Couldn't determine server IP address, please edit this yourself.");
            }

            // get the child routers
            List<CoreNode> routers = node.getChildrenByType((short) 233);

            // Only routers directly under the top network are checked here; nested ones are
            // reached later through writeRouter.
            if (routers.size() == 0)
            {
                stderr.println("Can't find any child routers");
                return 2;
            }

            // The top network's number goes into the server bean's address.
            String netNumber = node.getAttribute(CoreNode.NETWORK_NUMBER);

            // The header opens the beans element and writeTail closes it, so every router bean
            // must be written between these two calls.
            writeHeader(out);
            writeServer(out, netNumber, serverAddress);

            for (CoreNode nextRouter : routers)
            {
                writeRouter(out, nextRouter);
            }

            writeTail(out);
        }
        catch (CoreExpressionException e)
        {
            stderr.println("Error getting information: " + e.getMessage());
            return 2;
        }
        catch (FileNotFoundException e)
        {
            stderr.println("Can't write to file '" + outFile + "'");
            return 2;
        }
        finally
        {
            if (out != null)
                out.close();
        }
        return 0;

    }

    private void writeHeader(PrintWriter out)
    {
        out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                  "<beans xmlns=\"http://www.springframework.org/schema/beans\"\n" +
                  "       xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
                  "       xmlns:p=\"http://www.springframework.org/schema/p\"\n" +
                  "       xsi:schemaLocation=\"\n" +
                  "           http://www.springframework.org/schema/beans\n" +
                  "           http://www.springframework.org/schema/beans/spring-beans-2.5.xsd\">\n" +
                  "   <bean class=\"org.springframework.beans.factory.annotation.RequiredAnnotationBeanPostProcessor\"/>\n\n");
    }


    private void writeServer(PrintWriter out, String networkNumber, String serverAddress)
    {
        out.printf("   <bean class=\"com.automatedlogic.vrouter.Server\" p:address=\"%s:%s\"/>\n\n", networkNumber, serverAddress);
    }

    /**
     * Writes one router bean that contains the network beneath it; the bean class depends on the
     * media type of the router's parent network. If the downstream network is missing, the method
     * returns before writing anything, so the surrounding XML stays balanced and the other routers
     * are still written.
     */
    private void writeRouter(PrintWriter out, CoreNode routerNode)
    {
        CoreNode netNode = null;
        try
        {
            netNode = routerNode.getChildByType((short) 202);
        }
        catch (CoreNotFoundException e)
        {
            stderr.println("Can't find network under " + routerNode);
            return;
        }

        String netNumber = netNode.getAttribute(CoreNode.NETWORK_NUMBER);
        String routerInstance = routerNode.getAttribute(CoreNode.INSTANCE_NUMBER);
        String routerAddress = routerNode.getAttribute(CoreNode.MAC_ADDRESS);

        // The address is still written as it stands; only a notice is printed.
        if (DynamicBindingUtility.isDynamicAddressMarker(routerAddress))
            stdout.println("Couldn't determine router (" + routerInstance + ") IP address, please edit this yourself.");

        // The router's parent node is its upstream network. The media type defaults to "", so
        // equals never sees null, and any value other than the two IP types chooses the MS/TP
        // router bean.
        CoreNode upnetNode = routerNode.getParent();
        String upNetwork = upnetNode.getAttribute(CoreNode.NETWORK_NUMBER);
        String upNetworkMediaType = upnetNode.getAttribute(CoreNode.MEDIA_TYPE, "");

        // Only the IP router bean carries ipnet, the upstream network number, and is preceded by a
        // banner comment line.
        if( upNetworkMediaType.equals("bacnet/ip") || upNetworkMediaType.equals("bacnet/ipv6") )
        {
            out.printf("\n<!-- *************************************************************************************************************** -->\n" +
                       "   <bean class=\"com.automatedlogic.vrouter.IPRouter\" p:address=\"%s\" scope=\"prototype\" p:ipnet=\"%s\" p:instance=\"%s\">\n",
                       routerAddress, upNetwork, routerInstance);
        }
        else
        {
            out.printf("\n   <bean class=\"com.automatedlogic.vrouter.VMSTPRouter\" p:address=\"%s\" scope=\"prototype\" p:instance=\"%s\">\n",
                       routerAddress, routerInstance);
        }

        // Passing router=true lets writeObjects turn this router's program 0 into a color cache
        // entry.
        DevInfo dev = new DevInfo(routerNode);

        writeObjects(out, dev, true);

        // This opens the network bean that the print at the end of the method closes. The baud
        // rate is always 38400, whatever the media type.
        out.printf("      <property name=\"network\">\n" +
                   "         <bean class=\"com.automatedlogic.vrouter.network.MSTPNetwork\" p:baudRate=\"38400\" p:networkNumber=\"%s\">\n",
                netNumber);

        // The nested routers section is written only when the network has a router child; each one
        // is written in full by writeRouter, so deeper levels nest inside this bean.
        List<CoreNode> routers = netNode.getChildrenByType((short) 233);
        if (routers.size() > 0)
            writeRouters(out, netNode);

        writeDevices(out, netNode);

        out.print("         </bean>\n" +
                  "      </property>\n" +
                  "   </bean>\n");
    }

    /**
     * Filters the category list down to the router type. writeDevices uses the same list with the
     * opposite test, so each child lands in exactly one of the two sections.
     */
    private void writeRouters(PrintWriter out, CoreNode network)
    {
        out.print("            <property name=\"routers\">\n" +
                  "               <list>\n");

        List<CoreNode> devices = network.getChildrenByCategory(4352);
        for (CoreNode device : devices)
        {
            if (device.getNodeType() == 233)
                writeRouter(out, device);
        }

        out.print("               </list>\n" +
                  "            </property>\n");
    }

    private void writeDevices(PrintWriter out, CoreNode network)
    {
        out.print("            <property name=\"devices\">\n" +
                  "               <list>\n");

        List<CoreNode> devices = network.getChildrenByCategory(4352);
        for (CoreNode device : devices)
        {
            if (device.getNodeType() != 233)
                writeDevice(out, device);
        }

        out.print("               </list>\n" +
                  "            </property>\n");
    }

    /**
     * A device bean is written only when the device has a trend or color export is on; otherwise
     * the device is skipped without any message.
     */
    private void writeDevice(PrintWriter out, CoreNode device)
    {
        // DevInfo casts the node to CoreBACnetHWDevice, so every device passed here must be of
        // that type, or a ClassCastException ends the export.
        DevInfo dev = new DevInfo(device);
        List<TrendInfo> trends = dev.getTrends();

        if( (trends != null && trends.size() > 0) || exportColor == true)
        {
            out.printf("                  <bean scope=\"prototype\" class=\"com.automatedlogic.vrouter.Device\" p:instance=\"%s\" p:address=\"%s\">\n",
                       dev.getInstance(), dev.getMacAddress());

            writeObjects(out, dev, false);

            out.print("                  </bean>\n");
        }
    }

    /**
     * Under color export, program entries come first, then one entry per trend. Routers and
     * devices share this layout and differ only in how program 0 is handled.
     */
    private void writeObjects(PrintWriter out, DevInfo dev, boolean router)
    {
        out.printf("                     <property name=\"objects\">\n" +
                   "                        <list>\n");

        if(exportColor == true)
        {
            for (ProgramInfo program : dev.getPrograms())
            {
                // Router color program is written as a color cache
                if(router == true && program.getInstance().equals("0"))
                {
                    // This entry always has instance 0, interval 30 and the name router_color,
                    // whatever the program's own name.
                    out.printf("                           <bean scope=\"prototype\" class=\"com.automatedlogic.vrouter.objects.ProgramColorCache\"\n" +
                               "                                 p:instance=\"0\" p:interval=\"30\" p:objectName=\"router_color\"/>\n");
                }
                else
                {
                    // Object names go through CJIO.xml before being placed inside the quoted
                    // attribute, while class names and instance numbers are written as they are.
                    out.printf("                           <bean scope=\"prototype\" class=\"%s\"\n" +
                               "                                 p:instance=\"%s\" p:objectName=\"%s\"/>\n",
                               program.getCName(), program.getInstance(), CJIO.xml(program.getObjName()));
                }
            }
        }

        List<TrendInfo> trends = dev.getTrends();
        if( trends == null)
            return;
        for (TrendInfo trend : trends)
        {
            out.printf("                           <bean scope=\"prototype\" class=\"%s\"\n" +
                       "                                 p:instance=\"%s\" p:bufferSize=\"%s\" p:interval=\"%s\" p:historianThreshold=\"%s\" p:objectName=\"%s\"/>\n",
                       trend.getCName(), trend.getInstance(), trend.getBufferSize(),
                       trend.getInterval(), trend.getThreshold(), CJIO.xml(trend.getObjName()));
        }

        out.print("                        </list>\n" +
                  "                     </property>\n");
    }

    private void writeTail(PrintWriter out)
    {
        out.print("</beans>\n");
    }

    /**
     * Tree walker that collects the adapters of enabled, historical trends. At a trend node it
     * stops; at any other node it descends into the children of category 16. Results build up over
     * one walk, so DevInfo creates a new finder for each equipment node.
     */
    private class TrendFinder extends TreeWalker
    {
        private List<TrendAdapter> results = new ArrayList<TrendAdapter>();

        public TrendFinder()
        {
        }

        protected void process(CoreNode node) throws Exception
        {
            if (TrendAdapter.isTrendNode(node))
            {
                TrendAdapter ta = TrendAdapter.getMyAdapter(node);
                if (ta.isEnabled() && ta.isHistorical())
                    results.add(ta);
            }
            else
            {
                walkChildrenList(node.getChildrenByCategory(16));
            }
        }

        public List<TrendAdapter> getResults()
        {
            return results;
        }
    }

    /**
     * Gathers a device's address, instance number, programs and trends, all in the constructor.
     * There is one ProgramInfo per equipment node, in equipment order, and trends follow the same
     * order.
     */
    private class DevInfo
    {
        private List<TrendInfo> trendList = new ArrayList<TrendInfo>();
        private List<ProgramInfo> programList = new ArrayList<ProgramInfo>();
        private String macAddress;
        private String instance;

        public DevInfo(CoreNode devNode)
        {
            macAddress = devNode.getAttribute(CoreNode.MAC_ADDRESS);
            instance = devNode.getAttribute(CoreNode.INSTANCE_NUMBER);


            // Precondition: the node must be a CoreBACnetHWDevice; routers are passed here too, so
            // the cast must hold for them.
            CoreBACnetHWDevice hwDevice = (CoreBACnetHWDevice) devNode;
            List<CoreEquipmentNode> equipment = hwDevice.getEquipment();
            for (CoreEquipmentNode eqNode : equipment)
            {
                String ename = eqNode.getObjectName();
                String eqname = eqNode.getReferenceName();
                // The program number becomes a string, e.g. 3 gives "3"; writeObjects compares it
                // with "0" to spot the router color program.
                String einstance = "" + eqNode.getProgramNumber();
                String ecName = "com.callazo.green.comm.objects.ProgramObject";

                programList.add(new ProgramInfo(ecName, ename, einstance, eqname));

                TrendFinder tf = new TrendFinder();
                try
                {
                    // A TreeWalkerException drops the trends of this equipment only. Its program
                    // entry is already added and stays, and the loop moves on to the next
                    // equipment.
                    tf.start(eqNode);

                    List<TrendAdapter> adapterList = tf.getResults();
                    for (TrendAdapter trendAdapter : adapterList)
                    {
                        short type = trendAdapter.getTrendType();
                        // only analog (5) and enumerated (1) trends are exported
                        if (type != 5 && type != 1)
                            continue;

                        CoreNode trendNode = trendAdapter.getNode();
                        try
                        {
                            String objId = trendNode.eval("object_identifier");
                            String name = trendNode.eval("object_name");
                            // Keeps the text after the first colon, e.g. "trend_log:7" gives "7".
                            // With no colon, indexOf is -1 and the whole string is kept.
                            String instance = objId.substring(objId.indexOf(":") + 1);
                            String bufferSize = trendNode.eval("buffer_size");
                            // Integer division by 100: "3000" gives "30" and "150" gives "1". A
                            // non-numeric value throws NumberFormatException, which the catch
                            // below handles.
                            String logInterval = Integer.toString(Integer.parseInt(trendNode.eval("log_interval")) / 100);
                            String threshold = trendNode.eval("notification_threshold");

                            // Analog trends are split again by color type; enumerated trends have
                            // only one class.
                            if (type == 5)
                            {
                                if (trendAdapter.isColorType())
                                    trendList.add(new TrendInfo("com.automatedlogic.vrouter.objects.ColorTrendLogPeriodic",
                                            instance, name, bufferSize, logInterval, threshold));
                                else
                                    trendList.add(new TrendInfo("com.automatedlogic.vrouter.objects.AnalogTrendLogPeriodic",
                                            instance, name, bufferSize, logInterval, threshold));
                            }
                            else if (type == 1)
                            {
                                trendList.add(new TrendInfo("com.automatedlogic.vrouter.objects.EnumTrendLogPeriodic",
                                        instance, name, bufferSize, logInterval, threshold));
                            }
                        }
                        catch (Throwable e)
                        {
                            // Catching Throwable means any failure while reading one trend's
                            // properties skips just that trend.
                            trace.error("Error reading trend params", e);
                        }
                    }
                }
                catch (TreeWalkerException e)
                {
                    trace.error("Error finding trends", e);
                }
            }
        }

        public String getMacAddress()
        {
            return macAddress;
        }

        public String getInstance()
        {
            return instance;
        }

        public List<TrendInfo> getTrends()
        {
            return trendList;
        }

        public List<ProgramInfo> getPrograms()
        {
            return programList;
        }
    }

    /**
     * Holds the values writeObjects prints for one program entry; all are set once in the
     * constructor.
     */
    private class ProgramInfo
    {
        private String instance;
        private String objName;
        private String cName;
        private String eqName;

        public ProgramInfo(String cName, String objName, String instance, String eqName)
        {
            this.objName = objName;
            this.instance = instance;
            this.cName = cName;
            this.eqName = eqName;
        }

        public String getObjName()
        {
            return objName;
        }

        public String getInstance()
        {
            return instance;
        }

        public String getCName()
        {
            return cName;
        }

        public String getEqName()
        {
            return eqName;
        }
    }

    /**
     * The values are kept as strings because writeObjects inserts them into attributes as they
     * are.
     */
    private class TrendInfo
    {
        private String cName;
        private String instance;
        private String objName;
        private String bufferSize;
        private String interval;
        private String threshold;

        public TrendInfo(String cName, String instance, String objName, String bufferSize, String interval, String threshold)
        {
            this.cName = cName;
            this.instance = instance;
            this.objName = objName;
            this.bufferSize = bufferSize;
            this.interval = interval;
            this.threshold = threshold;
        }

        public String getCName()
        {
            return cName;
        }

        public String getInstance()
        {
            return instance;
        }

        public String getObjName()
        {
            return objName;
        }

        public String getBufferSize()
        {
            return bufferSize;
        }

        public String getInterval()
        {
            return interval;
        }

        public String getThreshold()
        {
            return threshold;
        }
    }
}
