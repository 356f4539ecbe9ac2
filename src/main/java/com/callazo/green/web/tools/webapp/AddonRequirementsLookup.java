/*
 * Decides which license message to show for an addon and which of its versions is known to be
 * incompatible. Private static maps and lists, filled once when the class is initialised, hold
 * each addon's default message and the exemption rules. getAddonLicenseMessage checks the product
 * type from CJProduct and the LifeSciences feature against those lists before falling back to the
 * default. No instance is ever created, and after initialisation the tables are only read.
 */
package com.callazo.green.web.tools.webapp;

import com.callazo.green.addonsupport.LicensedFeatures;
import com.callazo.green.common.CJProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.callazo.green.web.tools.webapp.AddonNameConstants.*;

public class AddonRequirementsLookup {


    /**
     * Maps an addon name to the message returned when no exemption applies; being in this map also
     * decides whether a name gets any message at all.
     */
    private static final Map<String, String> LICENSE_REQUIREMENT_MAP = new HashMap<>();
    private static final Map<String, String> INCOMPATIBLE_VERSIONS_MAP = new HashMap<>();
    private static final List<String> IN_CLOUD_LICENSE_NOT_REQUIRED_ADDONS = new ArrayList<>();
    private static final  List<String> LIFESCIENCES_FEATURE_LICENSE_NOT_REQUIRED_ADDONS = new ArrayList<>();
    private static final List<String> DEALER_REQUIRES_ADDONS_LICENSE = new ArrayList<>();
    /**
     * Addons whose license stays optional even on developer and dealer products, so those two
     * exemptions skip them.
     */
    private static final List<String> ADDONS_WITH_LICENSE_OPTIONAL = new ArrayList<>();


    /**
     * These values are returned unchanged to callers as message identifiers.
     */
    private static final String ADDON_LICENSE_REQUIRED = "Addon_License_Required_Message";
    private static final String ADDON_LICENSE_NOT_REQUIRED = "Addon_License_Not_Required_Message";
    private static final String ADDON_LICENSE_OPTIONAL = "Addon_License_Optional_Message";
    private static final String ADDON_LICENSE_NOT_REQUIRED_FOR_CLOUD = "Addon_License_Not_Required_For_Cloud_Message";
    private static final String ADDON_LICENSE_NOT_REQUIRED_FOR_DEALER = "Addon_License_Not_Required_For_Dealer_Message";
    private static final String ADDON_LICENSE_NOT_REQUIRED_FOR_DEVELOPER = "Addon_License_Not_Required_For_Developer_Message";


    //this block populates the above collections and enables addons to be cross exempted from the licensing requirements
    static{
    // Runs once at class initialisation. It must stay below the collection declarations, because
    // static initialisers run in textual order and the collections would still be null above them.
    // Each generator fills only its own collection, so their order among themselves does not
    // matter.
    generateLicenseMessageLookup();
    generateAddonsOptionalLicense();
    generateLicenseExemptForCloud();
    generateLicenseExemptForLifeSciencesFeature();
    generateDealerRequiresLicense();
    generateInCompatibleAddonVersionsMap();
    }

    /**
     * Never instantiated; every member is static.
     */
    private AddonRequirementsLookup() {
    }

    private static void generateLicenseMessageLookup() {
        LICENSE_REQUIREMENT_MAP.put(SSOAUTHCLIENT, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(ER_DATA_CONNECTOR, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(LDAP, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(AUTOPILOT, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(EMS_SCHEDULING, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(ACT_NET_DEVICE_CONFIGURATION, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(BACNET_SCHEDULING, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(CONNECTOR_FOR_CORTIX, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(DOCS, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(DOOR_STATUS_INTEGRATION, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(ENERGY_REPORTS, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(FDD, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(INFOSILEM_SCHEDULING, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(INTEGRATOR_POINT_EXPORTER, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(JUMPTO, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(MODSTAT, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(EXCHANGE_SCHEDULING, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(MQTT_CONNECTOR, ADDON_LICENSE_OPTIONAL);
        LICENSE_REQUIREMENT_MAP.put(NOTES, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(OAUTH, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(ONGUARD, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(ONGUARD_ALARMS, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(ONGUARD_SCHEDULING, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(AUTOMATED_DEMAND_RESPONSE, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(IVU_TRAINING, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(WEBCTRL_TRAINING, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(PHASOR, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(PROXY_CONFIG, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(PCHART, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(TENANT_OVERRIDE_BILLING, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(TREND_EXPORT, ADDON_LICENSE_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(WEATHER, ADDON_LICENSE_OPTIONAL);
        LICENSE_REQUIREMENT_MAP.put(VIZ, ADDON_LICENSE_NOT_REQUIRED);
        LICENSE_REQUIREMENT_MAP.put(ZONE_HISTORY, ADDON_LICENSE_NOT_REQUIRED);
    }

    private static void generateAddonsOptionalLicense(){
        // Both addons are also mapped to the optional message, so they still get it when no
        // exemption applies.
        ADDONS_WITH_LICENSE_OPTIONAL.add(WEATHER);
        ADDONS_WITH_LICENSE_OPTIONAL.add(MQTT_CONNECTOR);
    }

    private static void generateDealerRequiresLicense(){
        // Stops dealer products from being exempted for this addon, which then falls through to
        // the required message unless the developer branch matched first.
        DEALER_REQUIRES_ADDONS_LICENSE.add(ER_DATA_CONNECTOR);
    }
    private static void generateLicenseExemptForCloud(){
        IN_CLOUD_LICENSE_NOT_REQUIRED_ADDONS.add(SSOAUTHCLIENT);
    }

    private static void generateLicenseExemptForLifeSciencesFeature(){
        LIFESCIENCES_FEATURE_LICENSE_NOT_REQUIRED_ADDONS.add(LDAP);
    }

    /**
     * The checks run in a fixed order and the first match wins: unknown name, developer, dealer,
     * cloud, LifeSciences feature, then the map entry. For example, the ER data connector on a
     * dealer product skips the dealer branch, is in neither the cloud nor the LifeSciences list,
     * and returns the required message; on a developer product the developer branch answers first.
     */
    public static String getAddonLicenseMessage(String addonName) {
        // A null name also ends up here, since the map holds no null key.
        if (!LICENSE_REQUIREMENT_MAP.containsKey(addonName)) { //returns empty string if the given addonName isn't in the map
            return "";
        }
        else if (CJProduct.isDeveloper() && !ADDONS_WITH_LICENSE_OPTIONAL.contains(addonName)){
            return ADDON_LICENSE_NOT_REQUIRED_FOR_DEVELOPER;
        }
        else if(CJProduct.isDealer() && (!ADDONS_WITH_LICENSE_OPTIONAL.contains(addonName)&& !DEALER_REQUIRES_ADDONS_LICENSE.contains(addonName))){
            return ADDON_LICENSE_NOT_REQUIRED_FOR_DEALER;
        }
        else if(CJProduct.isCloudProduct() && IN_CLOUD_LICENSE_NOT_REQUIRED_ADDONS.contains(addonName)){
            return ADDON_LICENSE_NOT_REQUIRED_FOR_CLOUD;
        }

        else if(hasLifeSciencesFeature() && LIFESCIENCES_FEATURE_LICENSE_NOT_REQUIRED_ADDONS.contains(addonName)){
            return ADDON_LICENSE_NOT_REQUIRED;
        } else{
            return LICENSE_REQUIREMENT_MAP.get(addonName);
        }
    }

    /*maps an addon's name to the version of that addon which is known to be incompatible*/

    private static void generateInCompatibleAddonVersionsMap(){

        INCOMPATIBLE_VERSIONS_MAP.put(ER_DATA_CONNECTOR, "1.3.2");
        INCOMPATIBLE_VERSIONS_MAP.put(AUTOPILOT, "2.0.3");
        INCOMPATIBLE_VERSIONS_MAP.put(OAUTH, "0.3");

    }

    /**
     * Returns null, not an empty string, for any addon without a listed incompatible version.
     */
    public static String getInCompatibleAddonVersion(String addonName){
        return INCOMPATIBLE_VERSIONS_MAP.get(addonName);
    }

    private static boolean hasLifeSciencesFeature(){
        try {
            // valueOf throws IllegalArgumentException when the enum has no constant with exactly
            // this name; that case, like any NullPointerException raised here, is reported as the
            // feature being absent.
            LicensedFeatures.FeaturePackage featurePackage = LicensedFeatures.FeaturePackage.valueOf("LifeSciences");
            return LicensedFeatures.hasFeature(featurePackage);
        } catch (IllegalArgumentException | NullPointerException e) {
            return false;
        }
    }
}
