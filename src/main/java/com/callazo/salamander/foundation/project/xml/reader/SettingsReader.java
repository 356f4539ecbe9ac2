/*
 * Copies the setting children of a settings element into a Settings object, with one setter call
 * per known setting name. Each setting is found by an XPath match on its name attribute and read
 * from its value attribute. Three settings are strings and the rest are booleans. An absent
 * setting gives an empty string or false, so a document may omit any of them.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.foundation.project.Settings;
import com.callazo.salamander.foundation.types.PDDConstants;

import org.dom4j.Element;

public class SettingsReader implements Command, PDDConstants {

    private final Element settingsElement;
    private final Settings settingsInstance;

    public SettingsReader(Element settingsElement, Settings settingsInstance) {
        this.settingsElement = settingsElement;
        this.settingsInstance = settingsInstance;
    }

    @Override
    public void execute() throws Exception {

        // Get All Settings
        settingsInstance.setCompanyName(getSettingValueAsString("company_name"));
        settingsInstance.setProjectName(getSettingValueAsString("project_name"));
        settingsInstance.setProjectNumber(getSettingValueAsString("project_number"));
        // A boolean setting is true only when its value attribute equals "true" ignoring case, so
        // value="TRUE" gives true while "yes" or "1" give false.
        settingsInstance.setLimitBidders(getSettingValueAsBoolean("limit_bidders"));
        settingsInstance.setMetric(getSettingValueAsBoolean("is_metric"));
        settingsInstance.setThirdPartyIntegration(getSettingValueAsBoolean("third_party_integration"));
        settingsInstance.setDigitalSubmittal(getSettingValueAsBoolean("digital_submittal"));
        settingsInstance.setShortSpec(getSettingValueAsBoolean("short_spec"));
        settingsInstance.setFiberOptics(getSettingValueAsBoolean("fiber_optics"));
        settingsInstance.setDedicatedNetwork(getSettingValueAsBoolean("dedicated_network"));
        settingsInstance.setBacnetSc(getSettingValueAsBoolean("bacnet_sc"));
        settingsInstance.setVideoTraining(getSettingValueAsBoolean("video_training"));
        settingsInstance.setLogicPage(getSettingValueAsBoolean("logic_page"));
        settingsInstance.setEnvironmentalIndex(getSettingValueAsBoolean("environmental_index"));
        settingsInstance.setIndoorEnvironmentalIndex(getSettingValueAsBoolean("indoor_environmental_index"));
        settingsInstance.setTimeSpanGraphicReplay(getSettingValueAsBoolean("time_span_graphic_replay"));
        settingsInstance.setSemanticTagging(getSettingValueAsBoolean("semantic_tagging"));
        settingsInstance.setNetworkHealthMonitoring(getSettingValueAsBoolean("network_health_monitoring"));
        settingsInstance.setVavAutoCommissioning(getSettingValueAsBoolean("vav_auto_commissioning"));
        settingsInstance.setWeatherData(getSettingValueAsBoolean("weather_data"));
        settingsInstance.setLifeSciences(getSettingValueAsBoolean("life_sciences"));
        settingsInstance.setHourlyWeatherForecast(getSettingValueAsBoolean("hourly_weather_forecast"));
        settingsInstance.setDoorStatus(getSettingValueAsBoolean("door_status"));

        settingsInstance.setLdap(getSettingValueAsBoolean("ldap"));
        settingsInstance.setOpenAdr(getSettingValueAsBoolean("open_adr"));
        settingsInstance.setBacnetScheduling(getSettingValueAsBoolean("bacnet_scheduling"));
        settingsInstance.setEmsScheduling(getSettingValueAsBoolean("ems_scheduling"));
        settingsInstance.setMsExchangeScheduling(getSettingValueAsBoolean("ms_exchange_scheduling"));

        settingsInstance.setTrendExport(getSettingValueAsBoolean("trend_export"));
        settingsInstance.setHvacScheduleOptimization(getSettingValueAsBoolean("hvac_schedule_optimization"));
        settingsInstance.setIntegratedAlarmManagement(getSettingValueAsBoolean("integrated_alarm_management"));
        settingsInstance.setOnguardDataConnector(getSettingValueAsBoolean("onguard_data_connector"));
        settingsInstance.setInfosilemScheduling(getSettingValueAsBoolean("infosilem_scheduling"));
        settingsInstance.setVirtualIntegration(getSettingValueAsBoolean("virtual_integration"));

        settingsInstance.setChilledWaterOptimizer(getSettingValueAsBoolean("chilled_water_optimizer"));
        settingsInstance.setChillerPlantController(getSettingValueAsBoolean("chiller_plant_controller"));
        settingsInstance.setOnPremiseFdd(getSettingValueAsBoolean("on_premise_fdd"));
        settingsInstance.setIpOnly(getSettingValueAsBoolean("ip_only"));
        settingsInstance.setDisplaysAtControllers(getSettingValueAsBoolean("displays_at_controllers"));
        settingsInstance.setCommunicatingActuators(getSettingValueAsBoolean("communicating_actuators"));
        settingsInstance.setCommunicatingSensors(getSettingValueAsBoolean("communicating_sensors"));
    }

    /**
     * Returns the value attribute of the matching setting, or "" when no setting with that name
     * exists. A setting that exists but has no value attribute yields null from dom4j.
     */
    private String getSettingValueAsString(String settingName) {
        Element setting = getSetting(settingName);
        if (setting != null)
            return setting.attributeValue("value");
        else
            return "";
    }

    private boolean getSettingValueAsBoolean(String settingName) {
       Element setting = getSetting(settingName);
       return getBooleanValue(setting);
    }

    private Element getSetting(String name) {
        String xpathExpression = "setting[@name='" + name + "']";
        return (Element)settingsElement.selectSingleNode(xpathExpression);
    }

    /**
     * A null element, meaning the setting is absent, gives false without reading any attribute.
     */
    private boolean getBooleanValue(Element element) {
        if (element != null) {
            String value = element.attributeValue("value");
            return value.equalsIgnoreCase("true");
        }
        return false;
    }

    @Override
    public String getTitle() {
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
