/*
 * Offers router Type choices whose filtering depends on the network media type. IP runs a loop
 * that applies a site license check, excludes fixed display names and applies a special rule for
 * PSM-IO. IPv6 keeps definitions with IPv6 support and then applies the same three filters through
 * shouldAddCcnDevice. SC keeps definitions with SC support, or IP support when allowed. Any other
 * media returns the definition list unfiltered. Validation works like the device field's, using
 * the router variants of the network checks.
 */
package com.callazo.green.config.foundation.properties.fields.device;

import com.callazo.green.ccn.CcnFactory;
import com.callazo.green.ccn.CcnLicense;
import com.callazo.green.commbase.api.MediaType;
import com.callazo.green.common.foundation.permissions.License;
import com.callazo.green.config.foundation.DefinitionLord;
import com.callazo.green.config.foundation.DeviceDefinitionChoice;
import com.callazo.green.config.foundation.properties.AffectedNodes;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.DeviceDefinition;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class DeviceTypeBACnetRouterField extends AbstractDeviceTypeField {

    private final CcnLicense ccnLicense;
    private final boolean checkLicense;
    private CoreSiteNode siteNode;
    private boolean allowIpDevicesOnSC;
    private CoreBACnetHWDevice editedNode;

    public DeviceTypeBACnetRouterField(DeviceTypeInteraction deviceTypeInteraction, boolean enabled, boolean newNode,
                                       AffectedNodes affectedNodes, CoreSiteNode siteNode, CoreBACnetHWDevice editedNode, boolean allowIpDevicesOnSC) {
        super(deviceTypeInteraction, enabled, newNode, affectedNodes);
        this.siteNode = siteNode;
        // The license is fetched once, when the field is built, and reused for every choice list.
        this.ccnLicense = CcnFactory.instance().retrieveCcnLicense();
        this.checkLicense = false;
        this.allowIpDevicesOnSC = allowIpDevicesOnSC;
        this.editedNode = editedNode;
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.router;
    }

    @Override
    public String getFieldName() {
        return "Type";
    }

    /**
     * Runs off the media type held by the base class, so the list reflects whichever network was
     * set last.
     */
    @Override
    protected List<DeviceDefinitionChoice> getDefinitionChoices() {
        if( mediaType == MediaType.BACNET_IP){
            return buildIPNetworkChoiceList();
        }
        else if (mediaType == MediaType.BACNET_SC) {
            return buildChoiceList(this::isSCNetworkSupported);
        } else if (mediaType == MediaType.BACNET_IPV6) {
            return buildIPv6NetworkChoiceList();
        }
        else {
            return buildNonIPBACnetNetworkChoiceList();
        }
    }

    /**
     * Same SC rule as DeviceTypeBACnetDeviceField.isValidMediaType.
     */
    private boolean isSCNetworkSupported(DeviceDefinition dd) {
        return dd.isSCNetworkSupport() || (allowIpDevicesOnSC && dd.isIpNetworkSupport());
    }

    /**
     * Applies only the definition predicate; unlike the IP and IPv6 lists, no name or PSM-IO
     * filtering is done.
     */
    private List<DeviceDefinitionChoice> buildChoiceList(Predicate<DeviceDefinition> ddPred) {
        return DefinitionLord.getBacnetDeviceRouters().stream()
            .filter(def -> testRouter(def, ddPred))
            .collect(Collectors.toList());
    }

    /**
     * Choices whose definition cannot be found by path are rejected.
     */
    private boolean testRouter(DeviceDefinitionChoice router, Predicate<DeviceDefinition> ddPred) {
        try {
            return ddPred.test(DeviceDefinition.getDefinitionByPath(router.getCoreNode().getPath()));
        } catch (CoreNotFoundException e) {
            return false;
        }
    }

    /**
     * Skips any router that fails a filter. Order matters only for short-circuiting: license
     * first, then name exclusion, then the PSM-IO rule.
     */
    protected List<DeviceDefinitionChoice> buildIPNetworkChoiceList() {
        List<DeviceDefinitionChoice> results = new ArrayList<DeviceDefinitionChoice>();

        List<DeviceDefinitionChoice> ipRouters = DefinitionLord.getBacnetDeviceRouters();
        if (ipRouters == null) {
            return results;
        }

        for (DeviceDefinitionChoice router : ipRouters){
            // check to see if the router is allowed on the site.
            if( checkLicense && !ccnLicense.isDefinitionAllowedInSite(siteNode, router.getCoreNode())){
               continue;
            }

            if( !supported(router)){
                continue;
            }

            boolean addRouterToList = true;
            if( isPSM_IO(router) ){
                if( !shouldAddPSM_IO(router) ) {
                    addRouterToList = false;
                }
            }

            if( addRouterToList){
                results.add(router);
            }
        }

        return results;
    }

    /**
     * Filters on IPv6 support first, then on the same conditions as the IP loop. A null source
     * yields an empty list.
     */
    protected List<DeviceDefinitionChoice> buildIPv6NetworkChoiceList() {
        List<DeviceDefinitionChoice> ipRouters = DefinitionLord.getBacnetDeviceRouters();
        if (ipRouters != null) {
            return ipRouters.stream()
                .filter(def -> testRouter(def, DeviceDefinition::isIpv6NetworkSupport))
                .filter(this::shouldAddCcnDevice)
                .collect(Collectors.toList());
        } else {
            return new ArrayList<> ();
        }
    }


    /**
     * Compares exact, case-sensitive display text (toString) against seven fixed names. Any other
     * name is supported.
     */
    private boolean supported(DeviceDefinitionChoice router) {

        String displayName = router.toString();
        if (displayName.equals("UNI-16")){
            return false;
        }
        if (displayName.equals("UNI-32")){
            return false;
        }
        if (displayName.equals("AAR")){
            return false;
        }

        if (displayName.equals("AMR")){
            return false;
        }
        if (displayName.equals("I/O Flex 6126")){
            return false;
        }
        if (displayName.equals("UPC")){
            return false;
        }
        if (displayName.equals("XPC")){
            return false;
        }
        return true;
    }

    /**
     * PSM-IO is recognised by its display text alone, so a differently named variant would not get
     * the special rule.
     */
    private boolean isPSM_IO(DeviceDefinitionChoice router) {
        String displayName = router.toString();
        if (displayName.equals("PSM-IO")){
            return true;
        }
        return false;
    }
    /**
     * Without a superset license every PSM-IO choice is added. With one, only the choice whose
     * definition path equals the single fixed path is kept. Example: under a superset license, a
     * PSM-IO entry at any other path is dropped.
     */
    private boolean shouldAddPSM_IO(DeviceDefinitionChoice router) {
        boolean shouldAdd = false;
        if( !License.isSuperSet()){
            shouldAdd = true;
        }
        else {
            CoreNode coreNode = router.getCoreNode();
            String path = coreNode.getPath();

            if( path.equals( "/defs/bacnet/carrier/devicetypes/device-router/psm-io")){
                shouldAdd = true;
            }
        }
        return shouldAdd;
    }

    /**
     * Stream form of the per-router filters used in the IP loop, used here for IPv6.
     */
    private boolean shouldAddCcnDevice(DeviceDefinitionChoice router) {
        // check to see if the router is allowed on the site.
        if (checkLicense && !ccnLicense.isDefinitionAllowedInSite(siteNode, router.getCoreNode())) {
            return false;
        }

        if (!supported(router)) {
            return false;
        }

        if (isPSM_IO(router)) {
            if (!shouldAddPSM_IO(router)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the definition list's result directly, with no null check and no new list.
     */
    private List<DeviceDefinitionChoice> buildNonIPBACnetNetworkChoiceList() {
        // no licence check here
        // no limiting on supported routes
        // no filtering out of PSM_IO.
         return DefinitionLord.getBacnetDeviceRouters();
    }


    @Override
    protected EditorFieldError validate() {
        // As in the device field, the base error is used only when the chosen model matches the
        // edited node.
        EditorFieldError error = super.validate();

        String choiceModelName = getModelName(getCurrentChoice());

        if (!choiceModelMatchesEditModel(editedNode)){
            return validateDeviceNetwork(editedNode, choiceModelName, editedNode.getDriver().getDefinitionName(), true);
        }
        return validateDeviceNetwork(editedNode, error);
    }

    @Override
    protected boolean invalidModelDriverChoice(DeviceTypeChoice deviceTypeChoice, String driverDefinition) {
        // Uses the router variant of the shared check, without the extra flag the device field
        // passes.
        return validateNetworkDeviceTypeChoice(editedNode, deviceTypeChoice, driverDefinition);
    }
}
