/*
 * Adapts a project's Settings to the BooleanPropertyMap that ConditionalHandler evaluates. The
 * constructor copies each boolean setting once into an EnumMap keyed by Setting, and getValue
 * turns a condition name into a Setting constant and reads its value back. Values are copied at
 * construction, so later changes to the Settings object are not seen by an existing map.
 */
package com.callazo.salamander.renderer.spec.odt.property;

import com.callazo.salamander.foundation.project.Settings;

import java.util.EnumMap;

import static com.callazo.salamander.renderer.spec.odt.property.Setting.*;

public class SettingsMap implements BooleanPropertyMap {
    /**
     * Has entries only for the constants that buildMapFromSettings puts in.
     */
    private final EnumMap<Setting, Boolean> booleanMap = new EnumMap<>(Setting.class);

    public SettingsMap(Settings settings) {
        buildMapFromSettings(settings);
    }

    @Override
    public boolean getValue(String propertyName) {
        // Setting.valueOf needs the exact constant name; for example, the condition "!is_metric"
        // arrives here as "is_metric". An unknown name makes valueOf throw
        // IllegalArgumentException, and a constant with no entry gives null, which throws
        // NullPointerException when unboxed to boolean.
        return booleanMap.get(Setting.valueOf(propertyName));
    }

    /**
     * Each put pairs a Setting constant with the matching Settings getter. A new condition name
     * needs both a constant in Setting and a line here, or getValue fails for it.
     */
    private void buildMapFromSettings(Settings settings) {
        booleanMap.put(environmental_index, settings.isEnvironmentalIndex());
        booleanMap.put(limit_bidders, settings.isLimitBidders());
        booleanMap.put(is_metric, settings.isMetric());
        booleanMap.put(time_span_graphic_replay, settings.isTimeSpanGraphicReplay());
        booleanMap.put(third_party_integration, settings.isThirdPartyIntegration());
        booleanMap.put(digital_submittal, settings.isDigitalSubmittal());
        booleanMap.put(short_spec, settings.isShortSpec());
        booleanMap.put(fiber_optics, settings.isFiberOptics());
        booleanMap.put(dedicated_network, settings.isDedicatedNetwork());
        booleanMap.put(bacnet_sc, settings.isBacnetSc());
        booleanMap.put(video_training, settings.isVideoTraining());
        booleanMap.put(logic_page, settings.isLogicPage());
        booleanMap.put(indoor_environmental_index, settings.isIndoorEnvironmentalIndex());
        booleanMap.put(semantic_tagging, settings.isSemanticTagging());
        booleanMap.put(network_health_monitoring, settings.isNetworkHealthMonitoring());
        booleanMap.put(vav_auto_commissioning, settings.isVavAutoCommissioning());
        booleanMap.put(weather_data, settings.isWeatherData());
        booleanMap.put(life_sciences, settings.isLifeSciences());
        booleanMap.put(hourly_weather_forecast, settings.isHourlyWeatherForecast());
        booleanMap.put(door_status, settings.isDoorStatus());
        booleanMap.put(ldap, settings.isLdap());
        booleanMap.put(open_adr, settings.isOpenAdr());
        booleanMap.put(bacnet_scheduling, settings.isBacnetScheduling());
        booleanMap.put(ems_scheduling, settings.isEmsScheduling());
        booleanMap.put(ms_exchange_scheduling, settings.isMsExchangeScheduling());
        booleanMap.put(trend_export, settings.isTrendExport());
        booleanMap.put(hvac_schedule_optimization, settings.isHvacScheduleOptimization());
        booleanMap.put(integrated_alarm_management, settings.isIntegratedAlarmManagement());
        booleanMap.put(onguard_data_connector, settings.isOnguardDataConnector());
        booleanMap.put(infosilem_scheduling, settings.isInfosilemScheduling());
        booleanMap.put(virtual_integration, settings.isVirtualIntegration());
        booleanMap.put(chilled_water_optimizer, settings.isChilledWaterOptimizer());
        booleanMap.put(chiller_plant_controller, settings.isChillerPlantController());
        booleanMap.put(on_premise_fdd, settings.isOnPremiseFdd());
        booleanMap.put(ip_only, settings.isIpOnly());
        booleanMap.put(displays_at_controllers, settings.isDisplaysAtControllers());
        booleanMap.put(communicating_actuators, settings.isCommunicatingActuators());
        booleanMap.put(communicating_sensors, settings.isCommunicatingSensors());
    }

}
