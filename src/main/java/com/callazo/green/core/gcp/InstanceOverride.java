package com.callazo.green.core.gcp;

import com.callazo.green.commbase.api.CJCommUtility;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.gcp.InstanceOverrideParameter.StatusPathEnum;
import com.callazo.green.core.gcp.overrides.DefaultInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.InstanceOverrideValue;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.trend.BACnetTrend;
import com.callazo.green.core.utility.DriverInfo;
import com.callazo.green.core.utility.ErrorManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;

public class InstanceOverride
{
    final private static CJTrace trace = new CJTrace(InstanceOverride.class);

    private static boolean autoManageNC1 = CJProduct.getBooleanProperty("bacnet.automanage_nc1", true);

    public static boolean getAutoManageNC1()
    {
        return autoManageNC1;
    }

    /**
     * Force writes of all Instance Override values from the COM nodes in the server db into the DDC udl's gcps
     */
    public static void setAndDownloadValues(CoreHWDevice device)
    {
        CoreDataSession tmpSession = null;
        try
        {
            // Work is done on a fresh session and committed as a whole; on failure nothing is
            // committed and the session is still closed.
            tmpSession = CoreDataSession.open(9);
            CoreHWDevice tmpDevice = (CoreHWDevice) tmpSession.getCorrespondingCoreNode(device);
            InstanceOverride.setValues(tmpDevice);
            tmpSession.commit();
        }
        catch(CJException e)
        {
            String msg = "Failed to set instance overrides for device " + device.getDisplayName();
            if (trace.on)
                trace.error(msg);
            ErrorManager.logError(4910, msg);
        }
        finally
        {
            if (tmpSession != null)
                tmpSession.close();
        }
    }

    public static void setValuesByGroup(CoreHWDevice device, InstanceOverrideParameter.GroupName group)
    {
        // Without keys, the whole device is written instead of just the group.
        if (deviceSupportsIPOKeys(device))
            InstanceOverride.setValues(device, group);
        else
        {
            InstanceOverride.setValues(device);
        }
    }

    /**
     * Devices whose instance override entries carry a key attribute support the IPO key method.
     * Otherwise the original method must be used.
     * @param device the HW device
     * @return true if the first instance override entry of the device has a key attribute
     */
    private static boolean deviceSupportsIPOKeys(CoreHWDevice device)
    {
        if (!verifyIsBacnetDevice(device))
            return false;
        try
        {
            List<CoreNode> children = getInstanceOverrideChildren((CoreBACnetHWDevice) device);
            // Only the first override entry is checked, so a device is taken to use keys for all
            // its entries or none; a device with no entries is treated as not supporting keys.
            return !children.isEmpty() && children.get(0).hasAttribute(CoreNode.KEY);
        }
        catch (CoreNotFoundException e)
        {
            return false;
        }
    }

    /**
     * Writes the Instance Override value for the parameter passed in
     */
    public static void setValue(CoreNode device, InstanceOverrideParameter ipo, boolean force)
    {
        if (!verifyIsBacnetDevice(device))
            return;

        // The notification recipient is handled apart from the override entries and ignores force.
        if (ipo.isNotificationRecipient())
            handleNotificationRecipient(device);

        else try
            {
                CoreBACnetHWDevice bnetDevice = (CoreBACnetHWDevice) device;
                CoreNode overrideNode = getGcpsNode(bnetDevice, ipo);
                if (overrideNode != null)
                    setValue(overrideNode, device, null, force);
            }
            catch (CoreNotFoundException e)
            {
                String msg ="Could not process instance override because node with key '" + ipo.key() + "' was not found on device '" + device.toString() + "'";
                if (trace.on)
                    trace.error(msg, e);
            }
            catch (CJException e)
            {
                String msg = "Could not process instance override (" + ipo.gqlPath() + ") on device '" + device.toString() + "'";
                if (trace.on)
                    trace.error(msg, e);
            }
    }

    /**
     * Force a particular value to the instance override for the parameter passed in
     */
    public static void setValue(CoreNode device, InstanceOverrideParameter ipo, String value)
    {
        if (!verifyIsBacnetDevice(device))
            return;

        try
        {
            CoreNode chgnode = getInstanceOverrideNode((CoreBACnetHWDevice) device, ipo);

            if (chgnode != null)
                chgnode.setValueString(value);
        }
        catch (CJException e)
        {
            String msg = "Could not set value: " + value + " on instance override at: '" + device.getPath() + "'";
            if (trace.on)
                trace.error(msg, e);
        }
    }

    /**
     * Write the corresponding value to one att in the override expression (of the nodeOverride passed in)
     */
    private static void setValue(CoreNode overrideNode, CoreNode device, Collection<CoreNode> nodesAlreadyModified, boolean force)
    {
        InstanceOverrideValue handler = getHandler(overrideNode);
        if (handler != null)
            handler.setOverrideValue(overrideNode, device, nodesAlreadyModified, force);
    }

    private static InstanceOverrideValue getHandler(CoreNode overrideNode)
    {
        // Entries with no known parameter key fall back to a plain handler built from their VALUE
        // attribute, and are skipped when that is absent.
        InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKey(overrideNode);
        if (ipo == null)
        {
            String valuePath = overrideNode.getAttribute(CoreNode.VALUE);
            if (valuePath == null)
                return null;
            return new DefaultInstanceOverrideValue(valuePath);
        }
        // Known parameters blocked for the current product return no handler, so they are left
        // untouched.
        if (ipo.canSetFromCurrentProduct())
            return ipo.getValueHandler();
        return null;
    }

    private static void handleNotificationRecipient(CoreNode device)
    {
        if (InstanceOverrideParameter.EVENT_RECIPIENT_INSTANCE.canSetFromCurrentProduct())
            InstanceOverrideParameter.EVENT_RECIPIENT_INSTANCE.getValueHandler().setOverrideValue(null, device, null, false);
    }
    /**
     * Process for setting/getting an Instance Override Parameter -
     * <ul>
     * <li>With your instance of a Bacnet HW Device, retrieve the expression attribute of the overriding node in driver/device, folder
     *     {@link CoreNodeConstants#INSTANCE_OVERRIDE_FOLDER} under the key {@link InstanceOverrideParameter#key()}
     * <li>This expression will return a node. The node value is the value that the COM Server will write to.
     * </ul>
     *
     * @param device the bacnet hw device instance
     * @param instanceOverrideParameter the Instance Override Parameter you wish to get/set
     *
     * @return the path to the gcp's object whose value can be us set to override the parameter
     */
    public static String getParameterOverridePath(CoreBACnetHWDevice device, InstanceOverrideParameter instanceOverrideParameter)
    {
        CoreNode instanceOverride = null;
        try
        {
            instanceOverride = getGcpsNode(device, instanceOverrideParameter);
        }
        catch (CoreExpressionException e)
        {
        }
        catch (CoreNotFoundException e)
        {
        }

        // Both lookup failures and a missing entry give "", which callers treat as no key match.
        if (instanceOverride == null)
            return "";
        return instanceOverride.getAttribute(CoreNode.EXPRESSION, "");
   }

    
   /**
    * Returns the CoreNode of the expression of the gcp in instance overrides
    *
    * @param device           the device node
    * @param ipo the Instance Override Parameter you wish to get the expression document/node for
    * @return the overriding node, or null if none was found
    */
   public static CoreNode getInstanceOverrideNode(CoreBACnetHWDevice device, InstanceOverrideParameter ipo)
           throws CoreExpressionException, CoreNotFoundException
   {
      CoreNode instanceOverrideNode = null;
      
      // The key lookup is tried first; the match on the VALUE attribute is used only when the key
      // gives an empty expression or the expression evaluates to no node.
      String  sExpr = getParameterOverridePath(device, ipo);
      if (!sExpr.isEmpty())
      {
         instanceOverrideNode = device.evalToNode(sExpr); 
      }
      
      if (instanceOverrideNode == null)
      {
          instanceOverrideNode = getInstanceOverrideNodeUsingValue(device, ipo);          
      }
      
    if (instanceOverrideNode == null)
    {
        String msg = "No instance override node exists with either key: " + ipo.key() + " or value: " + ipo.gqlPath();
        if (trace.general)
            trace.info(msg);
    }      
      return instanceOverrideNode;
   }

    private static List<CoreNode> getInstanceOverrideChildren(CoreBACnetHWDevice device)
            throws CoreNotFoundException
    {
        DriverInfo di = DriverInfo.create(device);
        return di.getInstanceOverrides();
    }

    private static CoreNode getInstanceOverrideNodeUsingValue(CoreBACnetHWDevice device, InstanceOverrideParameter ipo) throws CoreExpressionException,
        CoreNotFoundException
    {
        CoreNode instanceOverrideNode = null;
        List<CoreNode> children = getInstanceOverrideChildren(device);
        for(CoreNode child : children)
        {
          if (child.hasAttribute(CoreNode.VALUE))
          {
            if (ipo.gqlPath().equals(child.getAttribute(CoreNode.VALUE)))
            {
               String expression = child.getAttribute(CoreNode.EXPRESSION);
               instanceOverrideNode = device.evalToNode(expression);
               break;
            }
          }
       }
       return instanceOverrideNode;
    }

    public static CoreNode getInstanceStatusNode(CoreBACnetHWDevice device, StatusPathEnum overrideType)
            throws CoreExpressionException, CoreNotFoundException
    {
        List<CoreNode> children = getInstanceOverrideChildren(device);
        for (CoreNode child : children)
        {
            // Children are searched in order and the first key match is evaluated; a missing entry
            // throws rather than returning null.
            if (overrideType.key().equals(child.getAttribute(CoreNode.KEY)))
            {
                String valuePath = child.getAttribute(CoreNode.EXPRESSION);
                return device.evalToNode(valuePath);
            }
        }
        throw new CoreNotFoundException("Failed to find the instance status node \"" + overrideType.key() + "\" for " + device);
    }

    private static List<StatusPathEnum> getStatusEnums(MediaType mt, int port_identifier)
    {
        List<StatusPathEnum> teststatus = new ArrayList<StatusPathEnum>();
        
        for (StatusPathEnum spe : StatusPathEnum.values())
        {
            if ((spe.getMediaType().equals(mt)) && (spe.getPortIdentifier() == port_identifier))
                teststatus.add(spe);
        } 
        return teststatus;
    }
    public static CoreNode getInstanceStatusNode(CoreBACnetHWDevice device, MediaType mt, int port_identifier)
            throws CoreExpressionException, CoreNotFoundException
    {
        List<CoreNode> children = getInstanceOverrideChildren(device);
        List<StatusPathEnum> teststatus =getStatusEnums(mt,port_identifier);
        // Children are the outer loop, so the first child matching any status entry for this media
        // type and port wins, whatever the status enum order.
        for (CoreNode child : children)
        {
            for (StatusPathEnum spe : teststatus)
            {
                if (spe.key().equals(child.getAttribute(CoreNode.KEY)))
                {
                    String valuePath = child.getAttribute(CoreNode.EXPRESSION);
                    return device.evalToNode(valuePath);
                }
            }
        }
        throw new CoreNotFoundException("Failed to find the instance status node \"" + mt + " " + port_identifier + "\" for " + device);
    }

    public static CoreNode getGcpsNode(CoreBACnetHWDevice device, InstanceOverrideParameter ipo) throws CoreExpressionException,
        CoreNotFoundException
    {
        List<CoreNode> children = getInstanceOverrideChildren(device);
        for(CoreNode child : children)
        {
          // The first child whose key matches is returned; later duplicates are never seen.
          if (ipo.sameKey(child.getAttribute(CoreNode.KEY)))
              return child;
       }
       return null;
    }
    
   
   private static boolean verifyIsBacnetDevice(CoreNode device)
   {
       // 204 and 233 are the node types accepted as BACnet devices; every public entry point
       // checks this before casting to CoreBACnetHWDevice.
       short type = device.getNodeType();
      // BACnet HW device or BACnet third party HW device node types
      if (type == 204 || type == 233)
         return true;
      if (trace.on)
         trace.error("Wrong CoreNode type (" +type+").  Must be CoreBACnetHWDevice. ");
      return false;
   }

   /**
    * Support multiple product keys for overriding single field.
    */
   public static void setValues(CoreNode device)
   {
        if (!verifyIsBacnetDevice(device))
            return;
        try
        {
            // One shared set is passed to every handler in this pass so a node written by one
            // override is not written again by another.
            Collection<CoreNode> nodesAlreadyModified = new HashSet<CoreNode>();
            doSetValuesHelper(device,nodesAlreadyModified);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.info("Node not found while looking for instance overrides on "+device.toString());
        }
        // This logic allows new devices to be located on the network.
        // Unlike the LonWorks Node protocols Proxy Extension (PX), where we need to simply initiate a change to the
        // auto-id scheme and let the PX handle writing it out, for BACnet we have to actually write the auto-id scheme
        // parameter and the device instance. So in this Method we essentially do a self write of the previous
        // value to force it to write out for use later.
        // This is fine for Gen5 devices. Gen4 devices do not have the auto-id scheme parameter,
        // which is ok since they are also ok with a NULL value for the device instance.  That NULL value
        // appears to be caused by the changes made in this Method (which otherwise is harmless for Gen4.
        if (((CoreBACnetHWDevice)device).isAccessTypeGen5())
            forceWriteOfAutoIdentityScheme(device);

        handleNotificationRecipient(device);
        // Conformance levels are updated on every full pass, whatever the overrides did.
        updateConformanceLevels((CoreBACnetHWDevice)device);
    }

    private static void forceWriteOfAutoIdentityScheme(CoreNode device)
    {
        try
        {
            // A missing driver, device or auto_identity_scheme child ends the forced write
            // quietly.
            CoreNode deviceNode = device.getChild("driver").getChild("device");
            CoreNode autoIdSchemeNode = deviceNode.getChild("auto_identity_scheme");
            String savedValue = autoIdSchemeNode.getValueString();
            // The current value is written back onto itself so the parameter is marked as needing
            // a write even though it has not changed.
            autoIdSchemeNode.setValueString(savedValue, 64);
            if (trace.verbose)
                trace.info("Forced auto-id-scheme: " + autoIdSchemeNode.getParNeedsWriting());
            // Only when the scheme reads "0" is the object instance rewritten from the device's
            // INSTANCE_NUMBER attribute, which defaults to 0 when absent.
            if (autoIdSchemeNode.getValueString().equals("0"))
            {
                CoreNode objectInstanceNode = deviceNode.getChild("object_instance");
                final int instance = device.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER, 0);
                // The value string is cleared first so that setting the same integer again still
                // counts as a change and the instance is marked for writing.
                objectInstanceNode.setValueString(null);
                objectInstanceNode.asInteger().setValue(instance); // This will force it's value into the actual node.
                if (trace.verbose)
                    trace.info("Forced device instance: " + objectInstanceNode.getParNeedsWriting());
            }
        }
        catch (CoreNotFoundException ignored)
        {
        }
    }

    public static void showValues(CoreNode device, PrintWriter out, InstanceOverrideParameter.GroupName group) throws CJException
    {
        if (!verifyIsBacnetDevice(device))
            return;

        List<CoreNode> children = getInstanceOverrideChildren((com.callazo.green.core.data.CoreBACnetHWDevice)device);

        for(CoreNode overrideNode : children)
        {
            InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKey(overrideNode);
            // With a group given, entries without a known parameter are left out; with null every
            // entry is shown.
            if (group != null && (ipo == null || group != ipo.groupName()))
                continue;

            String expr = overrideNode.getAttribute(CoreNode.EXPRESSION);

            // An expression that finds no node throws here or at the print, ending the whole
            // listing.
            CoreNode chgNode = device.evalToNode(expr);

            out.println(expr+"="+chgNode.getValueString()+"\t("+getValuePath(overrideNode)+")");
        }
    }

    private static int doSetValuesHelper(CoreNode device, Collection<CoreNode> nodesAlreadyModified) throws CoreNotFoundException
    {
        List<CoreNode> children = getInstanceOverrideChildren((com.callazo.green.core.data.CoreBACnetHWDevice)device);

        for(CoreNode overrideNode : children)
            setValue(overrideNode, device, nodesAlreadyModified, false);

        return children.size();

    }

    /** TESTING ONLY */
    protected static int ztestSetValues(CoreNode device, Collection<CoreNode> nodesAlreadyModified) throws CoreNotFoundException
    {
        return doSetValuesHelper(device, nodesAlreadyModified);
    }


    private static void setValues(CoreNode device, InstanceOverrideParameter.GroupName group)
    {
        if (!verifyIsBacnetDevice(device))
            return;
        try
        {
            /**
             * Due to the new IPO key method, we can no longer remove items individually from the instance overrides.
             * Instead, only the overrides whose parameter belongs to the requested group are processed.
             */
            List<CoreNode> children = getInstanceOverrideChildren((com.callazo.green.core.data.CoreBACnetHWDevice)device);
            // A list is used here rather than the set used for full passes.
            Collection<CoreNode> nodesAlreadyModified = new ArrayList<CoreNode>();

            for(CoreNode overrideNode : children)
            {
                InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKey(overrideNode);
                if (InstanceOverrideParameter.isThisMyGroup(ipo, group))
                    setValue(overrideNode, device, nodesAlreadyModified, false);
            }

            // The event recipient is not an ordinary override entry, so it is written separately
            // when its group is requested.
            if (group.isEventRecipientGroup())
                handleNotificationRecipient(device);
        }
        catch (CoreNotFoundException e)
        {
            if (trace.general)
                trace.info("Node not found while looking for instance overrides on "+device.toString());
        }
    }

   private static String getValuePath(CoreNode overrideNode)
   {
       InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKey(overrideNode);
        return getValuePath(overrideNode, ipo);
    }

    private static String getValuePath(CoreNode overrideNode, InstanceOverrideParameter ipo)
    {
        String valuePath = null;
        if (ipo == null)
            valuePath = overrideNode.getAttribute(CoreNode.VALUE);
        else
        {
            // Adds ability to use CJ Product options to block writing these Instance Overrides.
            if (ipo.canSetFromCurrentProduct())
                valuePath = ipo.gqlPath();
        }
        return valuePath;
    }


    private static void updateConformanceLevels(CoreBACnetHWDevice device)
    {
        // Trends are declared 2001b conformant (1) unless the property disables them, giving 0.
        final boolean disable2001bTrends = CJProduct.getProperties().getBooleanProperty("disable_2001b_trends", false);
        // Unless the "disable_2001b_trends" property is committed, we allow 2001b trends.
        final int bacnetTrendConformanceTo2001b = 1; // 0=No 1=Yes
        final int trendconformancelevel = (disable2001bTrends ? 0 : bacnetTrendConformanceTo2001b);
        BACnetTrend.setTrendConformanceLevel(device, trendconformancelevel);
    }

    
    public static class NotificationObject
    {
        public boolean byDevice;
        public int instance;
        public int network;
        public byte[] macAddress;
        public String description;
        public boolean nat_enabled;

        public NotificationObject(String description, int instance, boolean enabled)
        {
            byDevice = true;
            this.instance = instance;
            this.description = description;
            this.nat_enabled = enabled;
        }

        public NotificationObject(String description, int network, byte[] macAddress, boolean enabled)
        {
            byDevice = false;
            this.network = network;
            this.macAddress = macAddress;
            this.description = description;
            this.nat_enabled = enabled;
        }
    }

   /**
    * Writes the event recipient instance override of the device.
    */
    public static void setNotificationRecipient(CoreNode device)
    {
        InstanceOverrideParameter.EVENT_RECIPIENT_INSTANCE.getValueHandler().setOverrideValue(null, device, null, false);
    }

   /**
    * Builds the notification recipient for the device from the site's event recipient settings,
    * by address when NAT applies or an override property is set, otherwise by device instance.
    */
   public static NotificationObject getSiteNotificationObject(CoreNode site, CoreNode device) throws CJException
   {
       CoreNode system = site.getSession().getExpectedNode("/trees/config/system");

       // Do we guess we are behind Nat?  Either behind service provider, or we have some devices behind our own nat
       boolean enable_nat = system.getChild("enable_nat").getBooleanAttribute(CoreNode.VALUE, false);

       String notificationDesc = CoreProduct.getDistName();
       // The address form is used only when NAT is enabled, the device's top network is BACnet/IP,
       // and either the server or the devices sit behind NAT.
       if (enable_nat && topLevelNetworkIsIP(device) && (((CoreSiteNode)site).isServerBehindNat() || ((CoreSiteNode)site).areDevicesBehindNat()))
       {
           // If we are behind Nat ourselves, then we use our site level option
           int network = system.getChild("event_recipient_network").getIntAttribute(CoreNode.VALUE, 0);
           String address = system.getChild("event_recipient_address").getValueString();
           byte[] bytes = CJCommUtility.parseMacAddressString(address, MediaType.BACNET_IP, 47808);
           return new NotificationObject(notificationDesc, network, bytes, enable_nat );
       }

       // The product property is checked only after the NAT case, so an active NAT setup always
       // wins over this override.
       String event_recipient_override = CJProduct.getProperty("event_recipient_override");
       if (event_recipient_override !=null )
       {
           return getNotificationObject(enable_nat, notificationDesc, event_recipient_override);
       }

       // Without NAT or an override property, the recipient is named by device instance,
       // defaulting to 0.
       int instance = system.getChild("event_recipient_instance").getIntAttribute(CoreNode.VALUE, 0);
       return new NotificationObject(notificationDesc, instance, enable_nat);
   }

    @NotNull
    static NotificationObject getNotificationObject(boolean enableNat, String notificationDesc, String eventRecipientOverride)
            throws CJException
    {
        final StringTokenizer tok = new StringTokenizer(eventRecipientOverride, ":");
        int network = 0;
        // A network number is parsed only when the string has two or more tokens; a non-numeric
        // first token then throws NumberFormatException, which is not a CJException.
        if (tok.countTokens() > 1)
            network = Integer.parseInt(tok.nextToken());
        MediaType mediaType = MediaType.BACNET_IP;
        String address = tok.nextToken();
        // A first token starting with a letter is read as a media type name only when more tokens
        // follow; otherwise it stays the address and the media type stays BACNET_IP.
        if (address.length() > 0  && tok.hasMoreElements() && !Character.isDigit(address.charAt(0)))
        {
            mediaType = MediaType.fromString(address);
            address = tok.nextToken();
        }
        if (tok.hasMoreElements())
            address = address + ":" + tok.nextToken();
        // 47808 is passed as the default port for parsing the address, and the same default is
        // used for the site NAT address.
        byte[] bytes = CJCommUtility.parseMacAddressString(address, mediaType, 47808);
        return new NotificationObject(notificationDesc, network, bytes, enableNat);
    }

    /**
     * Walks up through parents until a top level network is found; a node with no such ancestor
     * reaches a null parent and fails there.
     */
    private static boolean topLevelNetworkIsIP(CoreNode node)
    {
        if(node instanceof CoreNetwork)
        {
            CoreNetwork network = (CoreNetwork) node;
            if((network.isTopLevelNetwork()))
                return network.getMediaType() == MediaType.BACNET_IP;
        }
        return topLevelNetworkIsIP(node.getParent());
    }

    /**
     * Ext delays need to be set to the old stat node's values.
     * The corresponding values are read from the overrideNode, and used to grab the old stat.
     * The stat's path needs to be built using the old com driver equivalent "awnet" parameter.
     */
    public static String getStatusOverridePath(CoreNode overrideNode, String sortString)
    {
        // Matching uses the override key as a lowercase prefix of each status key; an absent key
        // becomes "", which matches the first status entry.
        String key = overrideNode.getAttribute(CoreNode.KEY, "").toLowerCase();

        for (StatusPathEnum ipo : StatusPathEnum.values())
        {
            if (ipo.key().startsWith(key))
            {
                List<CoreNode> peerOverrides = overrideNode.getParent().getChildren();
                for(CoreNode override : peerOverrides)
                {
                    String tmpExp = override.getAttribute(CoreNode.KEY);
                    if(ipo.key().equals(tmpExp))
                    {
                        // The first peer whose key equals the full status key wins and its
                        // expression is returned in lowercase.
                        return override.getAttribute(CoreNode.EXPRESSION).toLowerCase();
                    }
                }
            }
        }
        // With no matching peer, the path is built under the awnet status folder from the sort
        // string.
        return "driver/sysstat/mpx_stat/awnet/" + sortString;
    }

    /**
     * Query Instance Override driver/device/instance_override to check if nodeInQuestion that
     * was passed in is used as an instance override for the BACnetHW device (deviceNode).
     * Note: Must use getLongPath equality check, as .equals fails by instance.
     * @param nodeInQuestion - bacnetSchedule, trend or any other Core Node 
     * @param deviceNode - BACnetHWDevice or BACnetThirdPartyHWDevice
     * @return true if nodeInQuestion is used as an instance override of the device
     */
    public static boolean isAnInstanceOverride(CoreNode nodeInQuestion, CoreBACnetHWDevice deviceNode)
    {
        try
        {
            List<CoreNode> instanceOverrides = getInstanceOverrideChildren(deviceNode);
            for (CoreNode instanceOverride : instanceOverrides)
            {
                InstanceOverrideParameter ipo = InstanceOverrideParameter.findParameterFromKey(instanceOverride);
                if (ipo != null)
                {
                    CoreNode instanceOverrideNode = getInstanceOverrideNode(deviceNode, ipo);
                    if (instanceOverrideNode != null)
                    {
                        // Paths are compared because separate node instances for the same node are
                        // not equal.
                        if (instanceOverrideNode.getLongPath().equals(nodeInQuestion.getLongPath()))
                        {
                            //return true if this node is used as an override
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        catch (CoreNotFoundException e)
        {
            // Lookup failures are logged regardless of the trace setting and answer false.
            trace.error("Unable to check if parameter is an instance override");
            return false;
        }
        catch (CoreExpressionException e)
        {
            trace.error("Unable to check if parameter is an instance override");
            return false;
        }
    }
}
