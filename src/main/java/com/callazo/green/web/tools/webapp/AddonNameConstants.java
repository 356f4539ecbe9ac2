/*
 * Holds the addon name strings used by the license lookup as keys in its maps and lists, so each
 * value must match exactly the name a caller passes in.
 */
package com.callazo.green.web.tools.webapp;

public class AddonNameConstants {

    /**
     * Defines the string characters for each addon name.
     */

    public static final String ACT_NET_DEVICE_CONFIGURATION = "act-net-dev-cfg";
    public static final String ER_DATA_CONNECTOR = "erdataconnector";
    public static final String INTEGRATOR_POINT_EXPORTER = "integratorpointexporter";
    public static final String LDAP = "ldap";
    public static final String JUMPTO = "jumpto";
    /**
     * The constant name and its value differ; lookups use the value, so changing it changes the
     * key for every map and list that holds this addon.
     */
    public static final String TENANT_OVERRIDE_BILLING = "override";
    public static final String AUTOPILOT = "autopilot";
    public static final String BACNET_SCHEDULING = "bacnetscheduling";
    public static final String EMS_SCHEDULING = "emsscheduling";
    public static final String DOOR_STATUS_INTEGRATION = "door-status-17-01";
    /**
     * Mixed case here and in PHASOR and PCHART matters: the lookup compares names by hashing and
     * equals, so a lower-case name would find no entry and get an empty message.
     */
    public static final String ENERGY_REPORTS = "EnergyReports";
    public static final String FDD = "fdd";
    public static final String INFOSILEM_SCHEDULING = "infosilemscheduling";
    public static final String AUTOMATED_DEMAND_RESPONSE = "openadr_2.0";
    public static final String ONGUARD = "onguard";
    public static final String ONGUARD_ALARMS = "onguard-alarms";
    public static final String ONGUARD_SCHEDULING = "onguard-scheduling";
    public static final String IVU_TRAINING = "ivu-training";
    public static final String WEBCTRL_TRAINING = "webctrl-training";
    public static final String PHASOR = "Phasor";
    public static final String PROXY_CONFIG = "proxyconfig";
    public static final String PCHART = "Pchart";
    public static final String TREND_EXPORT = "trendexport";
    public static final String EXCHANGE_SCHEDULING = "exchangescheduling";
    public static final String ZONE_HISTORY = "zonehistory";
    public static final String MODSTAT = "modstat";
    public static final String WEATHER = "weather";
    public static final String VIZ = "viz";
    public static final String SSOAUTHCLIENT = "ssoauthclient";
    public static final String OAUTH = "oauthprovider";
    public static final String DOCS = "docs";
    public static final String CONNECTOR_FOR_CORTIX = "connector-for-cortix";
    public static final String NOTES = "notes";
    /**
     * A name added here gets no license message until it is also put into the license requirement
     * map, because unlisted names return an empty string.
     */
    public static final String MQTT_CONNECTOR = "mqtt-connector";


}
