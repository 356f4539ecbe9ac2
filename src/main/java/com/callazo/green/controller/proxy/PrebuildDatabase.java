/*
 * Builds a starting network tree for a new system: a site under /trees/network and a BACnet/IP
 * network under it. Depending on the chosen PrebuildConfiguration it adds an embedded CCN gateway
 * on the site, or an embedded BACnet router with an MS/TP network below it. Callers set the
 * setter-backed values first and then call build. Build checks the configuration against those
 * values and the installed drivers, writes the CCN and embedded driver server settings, creates
 * the tree and finally stores the metric-units preference. Every node is made through a proxy
 * object created as a child of an existing node in the shared session.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.ccn.CcnDeviceManager;
import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnGateway;
import com.callazo.green.ccn.CcnNetworkCreator;
import com.callazo.green.comm.ccn.CcnAddress;
import com.callazo.green.comm.ccn.CcnDeviceType;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.Feature;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.bacnet.ServerSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.gcp.InstanceOverrideParameter;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.ProxyBaseNode;
import com.callazo.green.core.proxy.ProxyDeviceNode;
import com.callazo.green.core.proxy.ProxyNetworkNode;
import com.callazo.green.core.proxy.ProxySiteNode;
import com.callazo.green.core.utility.DeviceDefinition;

import java.util.List;
import java.util.Locale;

public class PrebuildDatabase {
    private static final String SITE_DISP_KEY = "new_ivu_site";
    private static final String SITE_REF_NAME = "#site";
    private static final int SITE_NUMBER = 1;
    private static final String BNET_DISP_KEY = "new_ivu_bnet";
    private static final String BNET_REF_NAME = "#bacnetip";

    private static final String INTGR_REF_NAME = "#ivui";
    private static final String INTGR_VENDOR = "carrier";
    private static final int INTGR_ELEMENT_NUM = 237;

    private static final String ROUTER_REF_NAME = "#ccngateway";
    private static final String ROUTER_DISP_KEY = "new_ivu_gateway";
    private static final String ROUTER_VENDOR = "carrier";
    
    private static final String OPEN_ROUTER_REF_NAME = "#ivuopenrouter";
    private static final String OPEN_ROUTER_VENDOR = "carrier";
    
    public static final String OPEN_ROUTER_DEFINITION = "ivuopen_exprouter";

    CoreDataSession session;
    int baudRate;
    boolean ccnTimeBroadcast;
    String gatewayIpAddress;
    String bacnetIpAddress;
    /**
     * Only a value above zero is used as the router's device number. The default -1 makes
     * createBACnetRouter fall back to the rotary address or a random id.
     */
    int bacnetDeviceId = -1;
    /**
     * Only a positive value is used. Otherwise the MS/TP network number comes from the rotary
     * address or is random.
     */
    int mstpNetworkNumber = -1;
    /**
     * Above zero it drives both the router's device id and the MS/TP network number. Zero or above
     * is also stored on the router as its rotary address attribute, so 0 is recorded but drives
     * neither number.
     */
    int rotaryAddress = -1;
    boolean metric;
    String timeZone;  //java time zone string

    public PrebuildDatabase(CoreDataSession session) {
         this.session = session;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public boolean isCcnTimeBroadcast() {
        return ccnTimeBroadcast;
    }

    public void setCcnTimeBroadcast(boolean ccnTimeBroadcast) {
        this.ccnTimeBroadcast = ccnTimeBroadcast;
    }

    public String getGatewayIpAddress() {
        return gatewayIpAddress;
    }

    public void setGatewayIpAddress(String ipAddress) {
        this.gatewayIpAddress = ipAddress;
    }

    public String getBacnetIpAddress() {
        return bacnetIpAddress;
    }

    public void setBacnetIpAddress(String bacnetIpAddress) {
        this.bacnetIpAddress = bacnetIpAddress;
    }

    public void setRotaryAddress(int rotaryAddress) {
        this.rotaryAddress = rotaryAddress;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * All five checks run before this method writes any setting or node. Example: Internal_Open
     * with an IP address set and baudRate 0 fails on the MS/TP baud rate check.
     * External_Open_External_Ccn skips every check.
     */
    public void build(PrebuildConfiguration configuration) throws CJException{
        // Make sure what we are supposed to do makes sense

        if(configuration.isInternalCcn() && (baudRate == 0)) {
            throw new CJException("Can't create a system using an internal CCN gateway without a baud rate set for CCN communications");
        }
        if(configuration.isInternalBacnet() && ((bacnetIpAddress == null) || (bacnetIpAddress.length() < 1))) {
            throw new CJException("Can't create a system using an internal bacnet router without an IP address for the router");
        }
        if(configuration.isInternalBacnet() && (baudRate == 0)) {
            throw new CJException("Can't create a system using an internal bacnet router without a baud rate set for mstp communications");
        }
        if(configuration.isInternalCcn() && !hasDriver(CcnDeviceType.IVU_EMBED_ROUTER.getBacnetDefinitionName())) {
            throw new CJException("Can't create a system using an internal CCN gateway without a driver for it");
        }
        if(configuration.isInternalBacnet() && !hasDriver(OPEN_ROUTER_DEFINITION)) {
            throw new CJException("Can't create a system using an internal bacnet router without a driver for it");
        }

        // These settings are written before the tree is built because createSite reads the
        // embedded driver type to pick the site's group cache path. When embedded drivers are not
        // supported, the type is not written and createSite sees whatever was already stored.
        ServerSettings.setUseCcn(session, configuration.usesCcn());
        if(Feature.EmbeddedDriver.isSupported()){
            ServerSettings.EmbeddedDriverType type =
                    configuration.isInternalCcn() ? ServerSettings.EmbeddedDriverType.CCN : ServerSettings.EmbeddedDriverType.OPEN;
            ServerSettings.setEmbeddedDriverType(session, type);
        }

        // Create the network tree
        CoreNetwork bacnetNetwork = createBacnetIpNetwork();
        if (Feature.CcnProtocol.isSupported() && configuration.isInternalCcn()) {
            // The cast holds because createBacnetIpNetwork made the network a direct child of the
            // new site. The gateway is added only when the CCN protocol feature is also supported,
            // even after the internal CCN checks have passed.
            CoreSiteNode site = (CoreSiteNode)bacnetNetwork.getParent();
            addEmbeddedCCNGateway(site);
        }
        if (configuration.isInternalBacnet()) {
            addEmbeddedBACnetRouter(bacnetNetwork);
        }

        // Set the metric units preference
        CoreNode useMetricNode = session.getExpectedNode("/trees/config/system/ccn_settings/use_metric");
        // Set after the tree is built, so an exception while building leaves this preference
        // unchanged.
        useMetricNode.setBooleanAttribute(CoreNode.VALUE, isMetric());
    }

    private boolean hasDriver(String definition) {
        try {
            // Looks the definition up under a fixed vendor and type code. It returns true only
            // when the definition exists and a latest driver matches its driver pattern; a missing
            // definition gives false rather than an exception.
            DeviceDefinition devDef = DeviceDefinition.getDefinition((short) 0xE9, "carrier", definition);
            return CoreHWDevice.getLatestDriverDefinitionFromPattern(devDef.getDriverPattern()) != null;
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    private void addEmbeddedCCNGateway(CoreSiteNode site) throws CJException {
        CcnNetworkCreator creator = CcnFactory.instance().createCcnNetworkCreator(site);
        
        // The same element number is used in the gateway's address and set again on its device
        // manager, so the two match. The IP address is null if setGatewayIpAddress was never
        // called.
        CcnGateway gateway = creator.createEmbeddedGateway(new CcnAddress(0, INTGR_ELEMENT_NUM), getGatewayIpAddress());
        gateway.setCcnTimeBroadcaster(isCcnTimeBroadcast());
        
        CcnDeviceManager manager = gateway.toCcnDeviceManager();
        manager.setBaudRate(getBaudRate());
        manager.setElementNumber(INTGR_ELEMENT_NUM);

    }

    private void addEmbeddedBACnetRouter(CoreNetwork bacnetNetwork) throws CJException {
        // The router must exist first, because the MS/TP network is created as its child and its
        // network number is recorded on the router.
        CoreBACnetHWDevice internalRouter = createBACnetRouter(bacnetNetwork);
        createMSTPNetwork(internalRouter);
    }

    private CoreNetwork createBacnetIpNetwork() throws com.callazo.green.core.proxy.PasteException {
        CoreNode netRoot = session.getExpectedNode("/trees/network");
        CoreSiteNode site = createSite(netRoot);
        
        ProxyNetworkNode networkProxyNode = ProxyNetworkNode.newBacnetNetwork();
        setDisplayNamesFromKey(networkProxyNode, BNET_DISP_KEY);
        networkProxyNode.setRefName(BNET_REF_NAME);
        networkProxyNode.setMediaType(MediaType.BACNET_IP);
        networkProxyNode.setNetworkNumberToNextAvailable();
        // The network number is taken as the next free one, unlike the MS/TP network, whose number
        // is set explicitly.
        CoreNetwork networkNode = (CoreNetwork) networkProxyNode.createAsChildOf(site);

        // Change the comm timeout for the network.
	   setBacnetIpCommTimeout(networkNode);

        return networkNode;
    }
    
    private void setBacnetIpCommTimeout( CoreNetwork network )
    {
       // Change the comm timeout for the network.
	  try {
	      // Follows the network's connection child to its target connection node and sets that
	      // connection's comm_timeout to 4000. Any CJException is logged with the network, and the
	      // build carries on.
	      CoreNode tildeCnx = network.getExpectedChild(RefName.CONNECTION);
	      CoreNode cnxNode = tildeCnx.getCoreNodeAttribute(CoreNodeConstants.TARGET);
	      CoreNode timeoutNode = cnxNode.evalToNode("tuningparams/comm_timeout");
	      timeoutNode.setIntAttribute(CoreNode.VALUE, 4000);
	  } catch (CJException e) {
	      // Don't give up on the installation - just this
	      CJProduct.logFault("Failed to change comm timeout for network " + network, e);
	  }
    	
    }

    private CoreBACnetHWDevice createBACnetRouter(CoreNetwork parent) throws CJException {
        ProxyDeviceNode router = ProxyDeviceNode.newBACnetRouter(false, getBacnetIpAddress());
        router.setRefName(OPEN_ROUTER_REF_NAME);
        router.setVendor(OPEN_ROUTER_VENDOR);
        router.setDefinition(OPEN_ROUTER_DEFINITION);
        router.setDownloadOptions(CoreHWDevice.DownloadOptionSetting.MARKER.toString());
        // Device number precedence: an explicit positive bacnetDeviceId first, then a positive
        // rotary address mapped through DeviceSettings, then a random id parsed from a string.
        // Example: bacnetDeviceId -1 and rotaryAddress 3 gives the rotary-derived id.
        if (bacnetDeviceId > 0) {
            router.setDeviceNumber(bacnetDeviceId);
        } else if (rotaryAddress > 0) {
            router.setDeviceNumber(DeviceSettings.getDeviceIdFromRotaryAddress(rotaryAddress));
        } else {
            router.setDeviceNumber(Integer.parseInt(DeviceSettings.generateRandomDeviceId()));
        }
        CoreBACnetHWDevice bdev = (CoreBACnetHWDevice) router.createAsChildOf(parent);
        if ( rotaryAddress >= 0 )
        {
            bdev.setAttribute(CoreNode.ROTARY_ADDRESS, String.valueOf(rotaryAddress));
        }
        
        DeviceSettings settings = new DeviceSettings(bdev);
        try {
            // The auto id scheme is set to 0 before the baud rate, inside one try. If that first
            // write throws CJDataValueException, the baud rate is not set either and the exception
            // is dropped.
            bdev.getAutoDeviceIdSchemeNode().setValueString("0");  // Disable autoscheme
            settings.setBaudRate(getBaudRate());
        } catch (CJDataValueException ignore) {
        }
        // Runs on the created device, since DeviceSettings wraps that node and not the proxy.
        settings.setSerialNumber();
        setModelName(bdev);
        return bdev;
    }

    private void setModelName(CoreBACnetHWDevice bdev) throws CJException {
        CoreNode devDefinition = bdev.getCoreNodeAttribute(CoreNode.DEFINITION);
        // Copies info/model_name from the device's definition node onto the device.
        String modelName = devDefinition.evalToNode("info/model_name").getValueString();
        bdev.setAttribute(CoreNode.MODEL_NAME,modelName);
    }

    private CoreNetwork createMSTPNetwork(CoreBACnetHWDevice parent) throws CJException {
        ProxyNetworkNode bnet = ProxyNetworkNode.newBacnetNetwork();
        setDisplayNamesFromKey(bnet, BNET_DISP_KEY);
        bnet.setMediaType(MediaType.MS_TP);
        // Same precedence as the device number: an explicit positive number, then one derived from
        // the rotary address, then a random one.
        if (mstpNetworkNumber > 0) {
			bnet.setNetworkNumber(mstpNetworkNumber);
		} else if (rotaryAddress > 0) {
            bnet.setNetworkNumber(DeviceSettings.getMstpNetworkFromRotaryAddress(rotaryAddress));
        } else {
            bnet.setNetworkNumber(Integer.parseInt(DeviceSettings.generateRandomNetworkNumber()));
        }

        // Example: network number 5 gives the ref name network5. The number is also stored on the
        // router as an instance override before the network is created under it.
        bnet.setRefName("network" + bnet.getNetworkNumber());
        InstanceOverrideParameter.BACNET_MSTP_NETWORK.setValue(parent,""+bnet.getNetworkNumber());
        CoreNetwork mstpNet = (CoreNetwork) bnet.createAsChildOf(parent);
        CoreNode connNode = session.getExpectedNode("/trees/config/connections/bacnetip");
        // Points the new network's connection child at the shared bacnetip connection node.
        mstpNet.getExpectedChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, connNode);
        return mstpNet;
    }

    private CoreSiteNode createSite(CoreNode parent) throws PasteException {
        ProxySiteNode site = new ProxySiteNode();
        setDisplayNamesFromKey(site, SITE_DISP_KEY);
        site.setRefName(SITE_REF_NAME);

        // A null time zone leaves the site's time zone id unset here.
        if(getTimeZone() != null) {
            site.setTimeZoneId(CJTimeZone.getTZId(getTimeZone()));
        }
        
        site.setSiteNumber(SITE_NUMBER);
        site.setOptimizePicDownload(false);
        site.setDownloadViews(true);

        ServerSettings.EmbeddedDriverType embeddedDriverType = ServerSettings.getEmbeddedDriverType(session);
        // Chooses INTGR_REF_NAME when the stored embedded driver type is CCN, and
        // OPEN_ROUTER_REF_NAME for any other type, including when none was written.
        if (embeddedDriverType == ServerSettings.EmbeddedDriverType.CCN) {
            site.setGroupCachePath(INTGR_REF_NAME);
        } else {
            site.setGroupCachePath(OPEN_ROUTER_REF_NAME);
        }

        CoreSiteNode siteNode = (CoreSiteNode)site.createAsChildOf(parent);
        
        try {
        	// Download options are set on the created node, not the proxy. A CJDataValueException
        	// is rethrown as PasteException, so callers only see the failure type this method
        	// declares.
        	if( Feature.SourceDownloadDefault.isSupported() )
        	{
        		siteNode.setAttribute(CoreNode.DOWNLOAD_OPTIONS, CoreHWDevice.DownloadOptionSetting.FULL_SOURCE.toString());
        	}
        } catch (CJDataValueException e) {
            throw new PasteException(e.getMessage(), e);
        }
        return siteNode;
    }

    private void setDisplayNamesFromKey(ProxyBaseNode node, String key) {
        List<LanguageManager.LangInfo> activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();

        // Sets one display name per active language, keyed by the locale's string form such as
        // en_US, with the text looked up for that locale under the given key. No active languages
        // means no names are set.
        for (LanguageManager.LangInfo info : activeLangs) {
            Locale locale = info.getLangLocale();
            String dispValue = LanguageManager.getLanguageManager().lookupKey(locale, key);
            node.setDisplayName(locale.toString(), dispValue);
        }
    }
}
