/*
 * Serializes a project's Settings into children of a dom4j element supplied by the caller. execute
 * appends one setting element per value, each with a name attribute holding a fixed key and a
 * value attribute holding the value as text. Three string values come first, then boolean flags
 * written through the boolean overload. Nothing is read back or checked. Each call to execute
 * appends another full set, so running it twice on the same element duplicates every setting.
 */
package com.callazo.salamander.foundation.project.xml.writer;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class SettingsWriter implements Command, PDDConstants {
    /**
     * Parent element supplied by the caller; every setting is appended to it as a new child, after
     * any children it already has.
     */
    private final Element settingsElement;
    private final Settings settingsInstance;

    public SettingsWriter(Element settingsElement, Settings settingsInstance) {
        this.settingsElement = settingsElement;
        this.settingsInstance = settingsInstance;
    }

    @Override
    public void execute()
            throws Exception {

        // The call order fixes the order of the setting children in the output, and each string
        // literal is the key written out, so renaming a literal changes what the produced XML
        // contains.
        setSetting("company_name", settingsInstance.getCompanyName());
        setSetting("project_name", settingsInstance.getProjectName());
        setSetting("project_number", settingsInstance.getProjectNumber());
        // From here on every value is a boolean and goes through the overload below; for example,
        // a false ldap flag becomes a setting element with name ldap and value false.
        setSetting("limit_bidders", settingsInstance.isLimitBidders());
        setSetting("is_metric", settingsInstance.isMetric());
        setSetting("third_party_integration", settingsInstance.isThirdPartyIntegration());
        setSetting("digital_submittal", settingsInstance.isDigitalSubmittal());
        setSetting("short_spec", settingsInstance.isShortSpec());
        setSetting("fiber_optics", settingsInstance.isFiberOptics());
        setSetting("dedicated_network", settingsInstance.isDedicatedNetwork());
        setSetting("bacnet_sc", settingsInstance.isBacnetSc());
        setSetting("video_training", settingsInstance.isVideoTraining());
        setSetting("logic_page", settingsInstance.isLogicPage());
        setSetting("environmental_index", settingsInstance.isEnvironmentalIndex());
        setSetting("indoor_environmental_index", settingsInstance.isIndoorEnvironmentalIndex());
        setSetting("time_span_graphic_replay", settingsInstance.isTimeSpanGraphicReplay());
        setSetting("semantic_tagging", settingsInstance.isSemanticTagging());
        setSetting("network_health_monitoring", settingsInstance.isNetworkHealthMonitoring());
        setSetting("vav_auto_commissioning", settingsInstance.isVavAutoCommissioning());
        setSetting("weather_data", settingsInstance.isWeatherData());
        setSetting("life_sciences", settingsInstance.isLifeSciences());
        setSetting("hourly_weather_forecast", settingsInstance.isHourlyWeatherForecast());
        setSetting("door_status", settingsInstance.isDoorStatus());
        setSetting("ldap", settingsInstance.isLdap());
        setSetting("open_adr", settingsInstance.isOpenAdr());
        setSetting("bacnet_scheduling", settingsInstance.isBacnetScheduling());
        setSetting("ems_scheduling", settingsInstance.isEmsScheduling());
        setSetting("ms_exchange_scheduling", settingsInstance.isMsExchangeScheduling());
        setSetting("trend_export", settingsInstance.isTrendExport());
        setSetting("hvac_schedule_optimization", settingsInstance.isHvacScheduleOptimization());
        setSetting("integrated_alarm_management", settingsInstance.isIntegratedAlarmManagement());
        setSetting("onguard_data_connector", settingsInstance.isOnguardDataConnector());
        setSetting("infosilem_scheduling", settingsInstance.isInfosilemScheduling());
        setSetting("virtual_integration", settingsInstance.isVirtualIntegration());
        setSetting("chilled_water_optimizer", settingsInstance.isChilledWaterOptimizer());
        setSetting("chiller_plant_controller", settingsInstance.isChillerPlantController());
        setSetting("on_premise_fdd", settingsInstance.isOnPremiseFdd());
        setSetting("ip_only", settingsInstance.isIpOnly());
        setSetting("displays_at_controllers", settingsInstance.isDisplaysAtControllers());
        setSetting("communicating_actuators", settingsInstance.isCommunicatingActuators());
        setSetting("communicating_sensors", settingsInstance.isCommunicatingSensors());
    }

    /**
     * Adds one setting child carrying the pair as attributes; there is no check for an existing
     * setting of the same name, so repeated names give repeated elements.
     */
    private void setSetting(String name, String value) {
        Element setting = settingsElement.addElement("setting");
        setting.addAttribute("name", name);
        setting.addAttribute("value", value);
    }

    /**
     * Boolean.toString yields exactly the lowercase words true or false, which is what readers of
     * the file receive.
     */
    private void setSetting(String name, boolean value) {
        setSetting(name, Boolean.toString(value));
    }

    @Override
    public String getTitle() {
        // Returns null, as getName and getErrorMessage do too; this writer supplies no title, name
        // or error text through Command.
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }
}
