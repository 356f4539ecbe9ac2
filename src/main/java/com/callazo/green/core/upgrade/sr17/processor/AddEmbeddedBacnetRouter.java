package com.callazo.green.core.upgrade.sr17.processor;

import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.LanguageManager;
import com.callazo.green.common.RefName;
import com.callazo.green.core.bacnet.DeviceSettings;
import com.callazo.green.core.ccn.CvuSettings;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreLanguageManager;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.proxy.PasteException;
import com.callazo.green.core.proxy.ProxyBaseNode;
import com.callazo.green.core.proxy.ProxyDeviceNode;
import com.callazo.green.core.proxy.ProxyNetworkNode;
import com.callazo.green.core.upgrade.Processor;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Adds an embedded BACnet router to any Open product with a BACnet IP connection.
 * Should only be executed once during migration.
 */
public class AddEmbeddedBacnetRouter implements Processor
{
    private static final String BNET_DISP_KEY = "new_ivu_bnet";
    private static final String OPEN_ROUTER_REF_NAME = "#ivuopenrouter";
    private static final String OPEN_ROUTER_VENDOR = "carrier";
    private static final String OPEN_ROUTER_DEFINITION = "ivuopen_exprouter";
    /**
     * Filled in execute before the router is built; instantiate reads it to create the router.
     */
    private String bacnetIpAddress;
    

    public void execute(CoreNode node)
    {
        try
        {
            // Product check and router detection both happen here; if either finds nothing to do,
            // no router or network is created.
            if (doesUpdateApply(node) == false)
                return;

        } catch (CJException e)
        {
            // A failed check is logged, and no router or network is created.
            CJProduct.logFault("Failed to determine whether embedded BACnet router is to be added during upgrade.", e);
            return;
        }
        
        CvuSettings settings = new CvuSettings();
        // The router is created with the gateway address from CvuSettings as its BACnet IP
        // address.
        bacnetIpAddress = settings.getGatewayAddress();
 
        try
        {
            // Find the BACnet IP network node
            CoreNetwork networkNode = (CoreNetwork) node.getSession().getRoot().evalToNode("#bacnetip");

            // Create an empty BACnet router
            CoreBACnetHWDevice internalRouter = createBACnetRouter(networkNode);

            // Create an empty MSTP network
            createMSTPNetwork(internalRouter);
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Failed to find network node with reference name '#bacnetip'.");
        }
        catch (CJException e)
        {
            CJProduct.logFault("Upgrade failed while creating a BACnet router or failed to create the MSTP network under the BACnet router.");
        }
    }
    
    /**
     * This method determines whether upgrade should create the embedded BACnet router and MS/TP network under it.
     * 
     * @param node the upgrade root node.
     * @return true if upgrade needs to create the embedded BACnet router and MS/TP network under it.
     * @throws CoreExpressionException
     * @throws CoreNotFoundException
     */
    private boolean doesUpdateApply(CoreNode node) throws CoreExpressionException, CoreNotFoundException
    {
        if (!CJProduct.isAOpen())
            return false;
        
        // Only update the config tree if the embedded BACnet router is missing.
        // This way, if it is found here, we assume it was created as a part of backup/restore
        CoreNetwork networkNode = (CoreNetwork) node.getSession().getRoot().evalToNode("#bacnetip");
        // Type 233 is also the device type that SetPreDeleteOnCcnDeviceManagers casts to
        // CoreBACnetHWDevice.
        List<CoreNode> hwDevices = networkNode.getChildrenByType((short) 233);
        for (CoreNode hwDevice : hwDevices)
        {
            String def = hwDevice.getAttribute(CoreNode.DEFINITION);
            // Either of the two definitions counts as an existing embedded router, so running this
            // processor again adds no second router.
            if (def.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuopen_exprouter"))
                return false; // embedded OPEN router exists
            if (def.equals("/defs/bacnet/carrier/devicetypes/device-router/ivuexpi"))
                return false; // embedded OPEN/SystemVue router exists
        }
        
        return true;
    }
    
    /**
     * Creates and saves the embedded BACnet router. 
     * @param parent where the router will go
     * @return the newly created router
     * @throws CJException
     */
    private CoreBACnetHWDevice createBACnetRouter(CoreNetwork parent) throws CJException
    {
        // The router must exist in the tree before its attributes can be set; the setters work on
        // the created node.
        CoreBACnetHWDevice routerDevice = instantiate(parent);
        setRotaryAddress(routerDevice);
        setBaudRate(routerDevice);
        setSerialNumber(routerDevice);
        // Must follow instantiate, because the model name is read from the definition node the new
        // router points to.
        setModelName(routerDevice);
        return routerDevice;
    }
 
    /**
     * Creates and saves an embedded BACnet router with Proxy layer stuff
     * @param parent where the router will go
     * @return the newly created router
     * @throws PasteException
     */
    private CoreBACnetHWDevice instantiate(CoreNetwork parent)  throws PasteException
    {
        ProxyDeviceNode router = ProxyDeviceNode.newBACnetRouter(false, bacnetIpAddress);
        router.setRefName(OPEN_ROUTER_REF_NAME);
        router.setVendor(OPEN_ROUTER_VENDOR);
        router.setDefinition(OPEN_ROUTER_DEFINITION);
        router.setDownloadOptions(CoreHWDevice.DownloadOptionSetting.MARKER.toString());
        // The random id is produced as a string and parsed; a non-numeric value would throw
        // NumberFormatException, which no catch here handles.
        router.setDeviceNumber( Integer.parseInt(DeviceSettings.generateRandomDeviceId()) );
        try
        {
            return (CoreBACnetHWDevice) router.createAsChildOf(parent);
        }
        catch (PasteException e)
        {
            CJProduct.logFault("Failed to create embedded BACnet router as child of network: " + parent.getPath(), e);
            throw e;
        }
    }
    
    /**
     * Sets the rotary address of the router to be "0".
     * @param routerDevice the embedded BACnet router
     */
    private void setRotaryAddress(CoreBACnetHWDevice routerDevice) throws CJDataValueException
    {
        try
        {
            routerDevice.setAttribute(CoreNode.ROTARY_ADDRESS, "0");
        }
        catch (CJDataValueException e) 
        {
            CJProduct.logFault("Failed to set embedded BACnet router at '" + routerDevice.getPath() + "' rotary address to '0'.", e);
            throw e;
        }
    }
    
    /**
     * Sets the baud rate of the embedded BACnet router as follows: 
     * <ul>
     * <li>set baud rate to manual instead of automatic.</li>
     * <li>set baud rate to 76,800</li>
     * </ul>
     * @param routerDevice the embedded BACnet router
     */
    private void setBaudRate(CoreBACnetHWDevice routerDevice) throws CJException
    {
        DeviceSettings settings = new DeviceSettings(routerDevice);
        // Writing "0" to the auto device id scheme node is done ahead of the fixed baud rate of
        // 76,800.
        routerDevice.getAutoDeviceIdSchemeNode().setValueString("0");
        settings.setBaudRate(76800);
    }
    
    /**
     * Generate and set the unique serial number for this router
     */
    private void setSerialNumber(CoreBACnetHWDevice routerDevice) throws CoreNotFoundException, CJDataValueException
    {
        try
        {
            DeviceSettings settings = new DeviceSettings(routerDevice);
            settings.setSerialNumber();
        }
        catch (CJDataValueException e)
        {
            CJProduct.logFault("Failed to set embedded BACnet router at '" + routerDevice.getPath() + "' serial number.", e);
            throw e;
        }
    }
    
    /**
     * Sets the model name of the device by copying the model name from the definition node, "info/model_name".
     * @param bdev
     * @throws CJException
     */
    private void setModelName(CoreBACnetHWDevice bdev) throws CJException
    {
        // evaluate the definition file instead of making a copy of the model node
        CoreNode devDefinition = bdev.getCoreNodeAttribute(CoreNode.DEFINITION);
        // Throws if the definition has no "info/model_name" child, and the whole router setup then
        // stops with only a log entry.
        String modelName = devDefinition.evalToNode("info/model_name").getValueString();
        bdev.setAttribute( CoreNode.MODEL_NAME, modelName );
    }

    /**
     * Creates and saves an empty MSTP network.
     * @param parent where the MSTP network will go
     * @throws CJException
     */
    private void createMSTPNetwork(CoreBACnetHWDevice parent) throws CJException
    {
        CoreNetwork network = instantiateMstpNetwork(parent);
        setConnectionTarget(parent, network);
    }
    
    /**
     * Creates a new empty MSTP network through Proxy, sets the network number and returns it.
     * @param parent where the MSTP will go
     * @return the newly created MSTP Network
     * @throws CoreExpressionException
     * @throws PasteException
     */
    private CoreNetwork instantiateMstpNetwork(CoreBACnetHWDevice parent)
            throws CoreExpressionException, PasteException
    {
        ProxyNetworkNode bnet = ProxyNetworkNode.newBacnetNetwork();
        setDisplayNamesFromKey(bnet, BNET_DISP_KEY);
        bnet.setMediaType(MediaType.MS_TP);
        // set network number
        bnet.setNetworkNumber(Integer.parseInt(DeviceSettings.generateRandomNetworkNumber()));
        bnet.setRefName("network" + bnet.getNetworkNumber());
        // set mstp network port
        try
        {
            // The router driver's MS/TP port entry is set to the same number, so the port and the
            // new network agree.
            parent.getDriver().evalToNode("syspars/mpx_pars/awnet/item1").setValueString(String.valueOf(bnet.getNetworkNumber()));
        }
        catch (CoreExpressionException e)
        {
            CJProduct.logFault("Failed to find MSTP network node at 'syspars/mpx_pars/awnet/item1' for embedded BACnet router: " + parent.getPath(), e);
            throw e;
        }
        // create it under the passed parent
        try
        {
            // Created under the router after the port is set; if creation fails the driver already
            // holds the unused number.
            return (CoreNetwork) bnet.createAsChildOf(parent);
        }
        catch (PasteException e)
        {
            CJProduct.logFault("Failed to create MSTP network as child of embedded BACnet router: " + parent.getPath(), e);
            throw e;
        }
    }

    private void setConnectionTarget(CoreBACnetHWDevice parent, CoreNetwork network)
    {
        CoreNode connNode = parent.getSession().getExpectedNode("/trees/config/connections/bacnetip");
        // Points the new network's connection child at the shared BACnet IP connection node.
        network.getExpectedChild(RefName.CONNECTION).setCoreNodeAttribute(CoreNode.TARGET, connNode);
    }

    private void setDisplayNamesFromKey(ProxyBaseNode node, String key)
    {
        // One display name is set per active language, keyed by the locale string; a key missing
        // from a language's lookup still produces an entry.
        List activeLangs = CoreLanguageManager.getCoreLanguageManager().getActiveLanguages();
        for (Iterator it = activeLangs.iterator(); it.hasNext(); )
        {
            LanguageManager.LangInfo info = (LanguageManager.LangInfo) it.next();
            Locale locale = info.getLangLocale();
            String dispValue = LanguageManager.getLanguageManager().lookupKey(locale, key);
            node.setDisplayName(locale.toString(), dispValue);
        }
    }

}
