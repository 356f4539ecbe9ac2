/*
 * Defines the instance override parameters a device can carry. Each constant binds a lookup key, a
 * group, a path to the value, a server-only flag and a value handler; network-number constants
 * also carry a media type and a port index. A static map built at class load resolves a constant
 * from a raw key or a node's KEY attribute, and getParameter resolves one from a network's media
 * type and port by filtering a group in declaration order. Reads and writes on a device go through
 * getValue and setValue, which delegate to InstanceOverride, while StatusPathEnum maps separate
 * status keys to media and port.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.Feature;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.gcp.overrides.DateFormatInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.DefaultInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.DstInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.InstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.NetworkNumberInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.NotificationRecipientInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.PasswordInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.PathedInstanceOverrideValue;
import com.callazo.green.core.gcp.overrides.TimeFormatInstanceOverrideValue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Enum of Instance Override parameters
 */
public enum InstanceOverrideParameter
{
    /**
     * Network-number constants use the six-argument constructor, whose handler becomes a
     * NetworkNumberInstanceOverrideValue over the path and media. The unsuffixed port-1 entries
     * share media and port with their "(1)" twins and are declared first, so getParameter for an
     * MS_TP network on port 1 returns BACNET_MSTP_NETWORK rather than BACNET_MSTP_NETWORK_1.
     */
    BACNET_IP_NETWORK                   ("bacnet_ip_network",                GroupName.NETNUM, "~network_bacnetip.network-number",       true, MediaType.BACNET_IP,  1),
    BACNET_IPV6_NETWORK                 ("bacnet_ipv6_network",              GroupName.NETNUM, "~network_bacnetipv6.network-number",     true, MediaType.BACNET_IPV6,  1),
    BACNET_SC_NETWORK                   ("bacnet_sc_network",              GroupName.NETNUM, "~network_bacnetsc.network-number",     true, MediaType.BACNET_SC,  1),
    BACNET_MSTP_NETWORK                 ("bacnet_mstp_network",              GroupName.NETNUM, "~network_mstp.network-number",           true, MediaType.MS_TP,      1),
    BACNET_ARCNET_NETWORK               ("bacnet_arcnet_network",            GroupName.NETNUM, "~network_arcnet.network-number",         true, MediaType.ARCNET,     1),
    BACNET_ETHERNET_NETWORK             ("bacnet_ethernet_network",          GroupName.NETNUM, "~network_ethernet.network-number",       true, MediaType.ETHERNET,   1),
    /**
     * These three use the four-argument constructor, so they have no media type and port -1; they
     * are found by key rather than by a network's media and port. HOME_NETWORK shares its path
     * with BACNET_UP_NETWORK but has its own key, so both stay in the key map.
     */
    BACNET_UP_NETWORK                   ("up_network.network-number",         GroupName.NETNUM, "~up_network.network-number",             true),
    BACNET_DOWN_NETWORK                 ("down_network.network-number",       GroupName.NETNUM, "~down_network.network-number",           true),
    HOME_NETWORK                        ("bacnet_home_network",              GroupName.NETNUM, "~up_network.network-number",             true),
    BACNET_MSTP_NETWORK_1               ("bacnet_mstp_network(1)",           GroupName.NETNUM, "~network_mstp(1).network-number",        true, MediaType.MS_TP,      1),
    BACNET_MSTP_NETWORK_2               ("bacnet_mstp_network(2)",           GroupName.NETNUM, "~network_mstp(2).network-number",        true, MediaType.MS_TP,      2),
    BACNET_ARCNET_NETWORK_1             ("bacnet_arcnet_network(1)",         GroupName.NETNUM, "~network_arcnet(1).network-number",      true, MediaType.ARCNET,     1),
    BACNET_ARCNET_NETWORK_2             ("bacnet_arcnet_network(2)",         GroupName.NETNUM, "~network_arcnet(2).network-number",      true, MediaType.ARCNET,     2),
    BACNET_IP_NETWORK_1                 ("bacnet_ip_network(1)",             GroupName.NETNUM, "~network_bacnetip(1).network-number",    true, MediaType.BACNET_IP,  1),
    BACNET_IP_NETWORK_2                 ("bacnet_ip_network(2)",             GroupName.NETNUM, "~network_bacnetip(2).network-number",    true, MediaType.BACNET_IP,  2),
    BACNET_IP_NETWORK_3                 ("bacnet_ip_network(3)",             GroupName.NETNUM, "~network_bacnetip(3).network-number",    true, MediaType.BACNET_IP,  3),
    BACNET_IP_NETWORK_4                 ("bacnet_ip_network(4)",             GroupName.NETNUM, "~network_bacnetip(4).network-number",    true, MediaType.BACNET_IP,  4),
    BACNET_IPV6_NETWORK_1               ("bacnet_ipv6_network(1)",           GroupName.NETNUM, "~network_bacnetipv6(1).network-number",  true, MediaType.BACNET_IPV6,  1),
    BACNET_IPV6_NETWORK_2               ("bacnet_ipv6_network(2)",           GroupName.NETNUM, "~network_bacnetipv6(2).network-number",  true, MediaType.BACNET_IPV6,  2),
    BACNET_IPV6_NETWORK_3               ("bacnet_ipv6_network(3)",           GroupName.NETNUM, "~network_bacnetipv6(3).network-number",  true, MediaType.BACNET_IPV6,  3),
    BACNET_IPV6_NETWORK_4               ("bacnet_ipv6_network(4)",           GroupName.NETNUM, "~network_bacnetipv6(4).network-number",  true, MediaType.BACNET_IPV6,  4),
    BACNET_SC_NETWORK_1               ("bacnet_sc_network(1)",           GroupName.NETNUM, "~network_bacnetsc(1).network-number",  true, MediaType.BACNET_SC,  1),
    BACNET_SC_NETWORK_2               ("bacnet_sc_network(2)",           GroupName.NETNUM, "~network_bacnetsc(2).network-number",  true, MediaType.BACNET_SC,  2),
    BACNET_SC_NETWORK_3               ("bacnet_sc_network(3)",           GroupName.NETNUM, "~network_bacnetsc(3).network-number",  true, MediaType.BACNET_SC,  3),
    BACNET_SC_NETWORK_4               ("bacnet_sc_network(4)",           GroupName.NETNUM, "~network_bacnetsc(4).network-number",  true, MediaType.BACNET_SC,  4),
    BACNET_ETHERNET_NETWORK_1           ("bacnet_ethernet_network(1)",       GroupName.NETNUM, "~network_ethernet(1).network-number",    true, MediaType.ETHERNET,   1),
    /**
     * Paths to the auto-gen flags of networks; getAutoIdfieldForNetworkNumber maps network-number
     * constants onto these. Only port 1 has an IP entry.
     */
    AUTO_MSTP_NETWORK_1                 ("auto_mstp_network(1)",             GroupName.AUTONUM, "~network_mstp(1).auto-gen",   true, MediaType.MS_TP,      1),
    AUTO_MSTP_NETWORK_2                 ("auto_mstp_network(2)",             GroupName.AUTONUM, "~network_mstp(2).auto-gen",   true, MediaType.MS_TP,      2),
    AUTO_ARCNET_NETWORK_1               ("auto_arcnet_network(1)",           GroupName.AUTONUM, "~network_arcnet(1).auto-gen", true, MediaType.ARCNET,     1),
    AUTO_ARCNET_NETWORK_2               ("auto_arcnet_network(2)",           GroupName.AUTONUM, "~network_arcnet(2).auto-gen", true, MediaType.ARCNET,     2),
    AUTO_IP_NETWORK_1                   ("auto_ip_network(1)",           GroupName.AUTONUM, "~network_bacnetip(1).auto-gen", true, MediaType.BACNET_IP,     1),
    /**
     * Each path is wrapped in a DstInstanceOverrideValue, and gqlPath is then read back from that
     * handler. The flag is false, so canSetFromCurrentProduct never consults the feature check for
     * these.
     */
    DS_START_DATE_0                 ("ds_start_date_0",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/0/start"), false),
    DS_END_DATE_0                   ("ds_end_date_0",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/0/end"), false),
    DS_START_DATE_1                 ("ds_start_date_1",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/1/start"), false),
    DS_END_DATE_1                   ("ds_end_date_1",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/1/end"), false),
    DS_START_DATE_2                 ("ds_start_date_2",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/2/start"), false),
    DS_END_DATE_2                   ("ds_end_date_2",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/2/end"), false),
    DS_START_DATE_3                 ("ds_start_date_3",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/3/start"), false),
    DS_END_DATE_3                   ("ds_end_date_3",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/3/end"), false),
    DS_START_DATE_4                 ("ds_start_date_4",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/4/start"), false),
    DS_END_DATE_4                   ("ds_end_date_4",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/4/end"), false),
    DS_START_DATE_5                 ("ds_start_date_5",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/5/start"), false),
    DS_END_DATE_5                   ("ds_end_date_5",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/5/end"), false),
    DS_START_DATE_6                 ("ds_start_date_6",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/6/start"), false),
    DS_END_DATE_6                   ("ds_end_date_6",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/6/end"), false),
    DS_START_DATE_7                 ("ds_start_date_7",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/7/start"), false),
    DS_END_DATE_7                   ("ds_end_date_7",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/7/end"), false),
    DS_START_DATE_8                 ("ds_start_date_8",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/8/start"), false),
    DS_END_DATE_8                   ("ds_end_date_8",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/8/end"), false),
    DS_START_DATE_9                 ("ds_start_date_9",           GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/9/start"), false),
    DS_END_DATE_9                   ("ds_end_date_9",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsdates/9/end"), false),
    DS_START_TIME                   ("ds_start_time",             GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsstart"), false),
    DS_OFFSET                       ("ds_offset",                 GroupName.DST, new DstInstanceOverrideValue("$cfg/system/miscellaneous/dsoffset"), false),
    UTC_OFFSET                      ("utc_offset",                GroupName.DST, new DstInstanceOverrideValue("~site/timezone/rawoffset"), false),
    /**
     * The four-argument constructor gives this constant a DefaultInstanceOverrideValue handler and
     * no media type.
     */
    CACHE_GROUP_NUMBER              ("cache_group_number",        GroupName.CACHE_NUMBER, ".cache_group_number"      , false),
    USESDAYLIGHTSAVINGS             ("usesdaylightsavings",       GroupName.DST, new DstInstanceOverrideValue("~site/timezone/usesdaylightsavings"), false),
    /**
     * These three each wrap their path in a dedicated handler and are server-only, so setting them
     * depends on the feature check.
     */
    EVENT_RECIPIENT_INSTANCE        ("event_recipient_instance",  GroupName.EVT, new NotificationRecipientInstanceOverrideValue("$cfg/system/event_recipient_instance"), true),
    DEVICE_PASSWORD                 ("device_password",           GroupName.DEVPW, new PasswordInstanceOverrideValue("~site/device_password"), true),
    I18N_DEFAULT_LANGUAGE           ("i18n_default_language",     GroupName.I18N, new PathedInstanceOverrideValue("$cfg/activelocales/0"), true),
    I18N_TIME_FORMAT                ("i18n_time_format",          GroupName.I18N, new TimeFormatInstanceOverrideValue("$cfg/system/time_format"), true),
    I18N_DATE_FORMAT                ("i18n_date_format",          GroupName.I18N, new DateFormatInstanceOverrideValue("$cfg/system/date_format"), true);

    /**
     * getParameterGroup matches groups by comparing name() strings, so these constant names are
     * the strings callers pass to it.
     */
    public enum GroupName { NETNUM, DST,  CACHE_NUMBER, EVT, DEVPW, I18N, AUTONUM;
        boolean isEventRecipientGroup() { return this.equals(EVT); }
    }

    // add port number related to the ip network, mstp network, arcnet network
    private MediaType media = null;
    /**
     * Constants built without a port keep -1 here, and getParameter compares the requested port
     * against this value.
     */
    private int portIdentifier = -1;

    public MediaType getMediaType()
    {
        return media;
    }

    public int getPortIdentifier()
    {
        return portIdentifier;
    }

    /**
     * The suppress property is checked first, so it overrides everything else, including the
     * password exception. On the two listed product families DEVICE_PASSWORD is allowed without
     * consulting the feature. Other server-only parameters depend on Feature.InstanceOverrides,
     * and the rest are always allowed once suppression is off.
     */
    boolean canSetFromCurrentProduct()
    {
        // Check to see if instance override downloads are suppressed by the user
        boolean instanceOverrideSuppress = CJProduct.getBooleanProperty("instanceoverride.suppress.enable", false );
        if(instanceOverrideSuppress)
        {
            return false;
        }
                
        if (this == InstanceOverrideParameter.DEVICE_PASSWORD) {
            if (CJProduct.getFamily() == CJProduct.Family.OEM_FDT || CJProduct.getFamily() == CJProduct.Family.IVU_FDT) {
                return true;
            }
        }

        if(downloadFromServerOnly)
            return Feature.InstanceOverrides.isSupported();

        return true;
    }

    /**
     * Returns null when the node has no KEY attribute or when its key matches no constant.
     */
    public static InstanceOverrideParameter findParameterFromKey(CoreNode child)
    {
        InstanceOverrideParameter ipo = null;
        if(child.hasAttribute(CoreNode.KEY))
        {
            String key = child.getAttribute(CoreNode.KEY);
            ipo = keyIpoMap.get(key);
        }
        return ipo;
    }

    /**
     * Returns null for an unknown key; a null key also yields null, because no constant is
     * registered under null.
     */
    public static InstanceOverrideParameter findParameterFromKeyString(String key)
    {
        return keyIpoMap.get(key);
    }

    /**
     * Uses the port that the network itself reports.
     */
    public static InstanceOverrideParameter getParameter(CoreNetwork network) throws CJException
    {
       int portIdentifier = network.getPortIdentifier();
       return getParameter(network, portIdentifier);
    }
    
    public static InstanceOverrideParameter getParameter(CoreNetwork network, int portIdentifier) throws CJException
    {
         return getParameter(GroupName.NETNUM, network, portIdentifier);
    }
    
    /**
     * Collects the group's constants that have the network's media type and returns the first
     * whose port matches. For example, an MS_TP network on port 2 yields BACNET_MSTP_NETWORK_2. A
     * BACNET_SC network on port 5, or an AUTONUM lookup for BACNET_IP on port 2, throws
     * CJException because nothing matches.
     */
    public static InstanceOverrideParameter getParameter(GroupName group, CoreNetwork network, int portIdentifier) throws CJException
    {   
        MediaType media = network.getMediaType();
        List<InstanceOverrideParameter> parameters = getAllParametersByType(group, media);
        for (InstanceOverrideParameter ipo : parameters)
        {
            if(portIdentifier == ipo.getPortIdentifier())
                return ipo;
        }
        throw new CJException("Instance Override Parameter for Group '" + group + "' Media type '" + media + "' and port '" + portIdentifier + "' not supported.");
    }

   /**
    * The group's toString() is the enum name here, which is what getParameterGroup compares
    * against. Media types are compared by identity, and the result keeps declaration order.
    */
   private static List<InstanceOverrideParameter> getAllParametersByType(GroupName group, MediaType mt)
   {
       List<InstanceOverrideParameter> allparameters = new ArrayList<InstanceOverrideParameter>();

       List<InstanceOverrideParameter> networkparameters = getParameterGroup(group.toString());
       for (InstanceOverrideParameter ipo : networkparameters)
       {
           if (ipo.getMediaType() == mt)
           {
               allparameters.add(ipo);
           }
       }
       return allparameters;
   }
	/**
	 * An exact match wins first. Otherwise, a new key containing "(1)" but not "_stat" matches
	 * when it contains this key. For example, key "bacnet_mstp_network" matches
	 * "bacnet_mstp_network(1)" but not "bacnet_mstp_network(1)_stat". A null new key returns
	 * false, because equals rejects it and the null check stops the substring test.
	 */
	public boolean sameKey(String newkey)
	{
		if(key.equals(newkey))
			return true;
		else if (newkey != null && newkey.contains("(1)") && !newkey.contains("_stat"))
		    return newkey.contains(key);
		return false;
	}

	/**
	 * Treats the unsuffixed MS/TP constant and its "(1)" twin as the same first port.
	 */
	public boolean isMSTPPort1() {
		return this == InstanceOverrideParameter.BACNET_MSTP_NETWORK || this == InstanceOverrideParameter.BACNET_MSTP_NETWORK_1;
	}

	/**
	 * Builds a new list on each call, in declaration order, and returns an empty list for an
	 * unknown group name. The capacity constant only sizes the list initially and does not limit
	 * it.
	 */
	public static List<InstanceOverrideParameter> getParameterGroup(String groupName)
	{
		List<InstanceOverrideParameter> ipoList = new ArrayList<InstanceOverrideParameter>(INITIAL_GROUP_SET_CAPACITY);
		for(InstanceOverrideParameter ipo : EnumSet.allOf(InstanceOverrideParameter.class))
		{
			if(ipo.group.name().equals(groupName))
			ipoList.add(ipo);
		}
		return ipoList;
	}

        public String key()
        {
            return key;
        }
	
	GroupName groupName()
	{
		return group;
	}

	public String gqlPath()
	{
		return gqlPath;
	}

	/**
	 * True exactly when this constant is in the same group as EVENT_RECIPIENT_INSTANCE, which is
	 * EVT.
	 */
	boolean isNotificationRecipient()
	{
		return group == EVENT_RECIPIENT_INSTANCE.groupName();
	}

	/**
	 * Wraps the plain path in a DefaultInstanceOverrideValue and delegates, which leaves media
	 * null and port -1.
	 */
	InstanceOverrideParameter(String key, GroupName group, String gqlPath, boolean fromServerOnly)
	{
		this(key, group, new DefaultInstanceOverrideValue(gqlPath), fromServerOnly);
	}

	InstanceOverrideParameter(String key, GroupName group, InstanceOverrideValue valueHandler, boolean fromServerOnly)
	{
		this.key = key;
		this.group = group;
		// The path is taken from the handler, so gqlPath and the handler's path cannot disagree.
		this.gqlPath = valueHandler.getPathToValue();
		downloadFromServerOnly = fromServerOnly;
		this.valueHandler = valueHandler;
	}

	// overload with MediaType and port number
	InstanceOverrideParameter(String key, GroupName group, String gqlPath, boolean fromServerOnly, MediaType mt, int port)
	{
		// Unlike the handler-based constructor, this one stores the given path directly and builds
		// the network-number handler from that path and the media type.
		this.key = key;
		this.group = group;
		this.gqlPath = gqlPath;
		downloadFromServerOnly = fromServerOnly;
		media = mt;
		portIdentifier = port;
		valueHandler = new NetworkNumberInstanceOverrideValue(gqlPath, mt);
	}

	/**
	 * Delegates to InstanceOverride, passing this constant so it can locate the device's override.
	 */
	public void setValue(CoreHWDevice device, String value)
	{
		InstanceOverride.setValue(device, this, value);
	}

	/**
	 * Returns an empty string when the device has no override node or when the lookup throws an
	 * expression or not-found error, so callers cannot tell a missing override from an empty
	 * value.
	 */
	public String getValue(CoreBACnetHWDevice device)
	{
		try
		{
			CoreNode overrideNode = InstanceOverride.getInstanceOverrideNode(device, this);
			if(overrideNode == null)
			{
				return "";
			}
			return overrideNode.getValueString();
		}
		catch(CoreExpressionException | CoreNotFoundException ce)
		{
			return "";
		}
	}

	/**
	 * Checks whether or not a certain parameter is in the specified group
	 * @param ipo A specified instance override parameter
	 * @param group A parameter group to check ipo against
	 * @return True if the parameter is in the group, false otherwise
	 */
	public static boolean isThisMyGroup(InstanceOverrideParameter ipo, GroupName group){
		// A null parameter returns false instead of throwing.
		return ipo != null && ipo.groupName().equals(group);
	}

	/**
	 * ipo must be non-null, because switching on a null enum throws NullPointerException.
	 * Unsuffixed and "(1)" network constants map to the port-1 auto field. IPv6, SC, Ethernet, IP
	 * ports 2 to 4, and non-network constants return null.
	 */
	@Nullable
	public static InstanceOverrideParameter getAutoIdfieldForNetworkNumber(final InstanceOverrideParameter ipo){
		switch(ipo){
			case BACNET_ARCNET_NETWORK:
			case BACNET_ARCNET_NETWORK_1:
				return AUTO_ARCNET_NETWORK_1;
			case BACNET_ARCNET_NETWORK_2:
				return AUTO_ARCNET_NETWORK_2;
			case BACNET_MSTP_NETWORK:
			case BACNET_MSTP_NETWORK_1:
				return AUTO_MSTP_NETWORK_1;
			case BACNET_MSTP_NETWORK_2:
				return AUTO_MSTP_NETWORK_2;
			case BACNET_IP_NETWORK:
			case BACNET_IP_NETWORK_1:
				return AUTO_IP_NETWORK_1;
			default:
				return null;
		}
	}

	/**
	 * Status keys end in "_stat", which sameKey explicitly keeps out of its "(1)" substring match.
	 * The unsuffixed ARCNET and MS/TP entries share port 1 with their "(1)" counterparts.
	 */
	public enum StatusPathEnum {
		BACNET_ARCNET_NETWORK_STAT  ("bacnet_arcnet_network_stat", MediaType.ARCNET, 1),
		BACNET_MSTP_NETWORK_STAT  ("bacnet_mstp_network_stat", MediaType.MS_TP, 1),
		BACnet_MSTP_NETWORK_STAT_1 ("bacnet_mstp_network(1)_stat", MediaType.MS_TP, 1),
		BACnet_MSTP_NETWORK_STAT_2 ("bacnet_mstp_network(2)_stat", MediaType.MS_TP, 2),
		BACnet_ARCNET_NETWORK_STAT_1 ("bacnet_arcnet_network(1)_stat", MediaType.ARCNET, 1),
		BACnet_ARCNET_NETWORK_STAT_2 ("bacnet_arcnet_network(2)_stat", MediaType.ARCNET, 2),;

		StatusPathEnum(String key, MediaType mt, int port) {
			this.key = key;
			this.mt = mt;
			this.port_identifier = port;
		}

		public String key() {
			return key;
		}

		public int getPortIdentifier() {
			return port_identifier;
		}

		public MediaType getMediaType() {
			return mt;
		}

		/**
		 * These defaults are replaced by the constructor for each constant.
		 */
		String key = null;
		MediaType mt = null;
		int port_identifier = 0;
	};

	private String key = null;
	private GroupName group = null;
	/**
	 * Each constructor overwrites this default with the flag it is given.
	 */
	private boolean downloadFromServerOnly = true;
	private static final int INITIAL_GROUP_SET_CAPACITY = 26;
	/**
	 * Maps each key to its constant so that findParameterFromKey and findParameterFromKeyString
	 * run in constant time.
	 */
	private static final Map<String, InstanceOverrideParameter> keyIpoMap;

	static{
		// An enum's static initializer runs only after all constants have been constructed, so the
		// map is complete here but cannot be used from the constructors. If two constants shared a
		// key, the later one would replace the earlier.
		keyIpoMap = new HashMap<String, InstanceOverrideParameter>();
		for(InstanceOverrideParameter ipo : EnumSet.allOf(InstanceOverrideParameter.class))
		{
			keyIpoMap.put(ipo.key, ipo);
		}
	}

	public InstanceOverrideValue getValueHandler()
	{
		return valueHandler;
	}

	/**
	 * Set by every constructor, either passed in directly or built from the path.
	 */
	private InstanceOverrideValue valueHandler;
	private String gqlPath = null;
}
