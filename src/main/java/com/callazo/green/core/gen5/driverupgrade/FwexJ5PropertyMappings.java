/*
 * Builds the table that links FW-EX property paths (keys) to J5 property paths (values), and
 * derives the reverse table from it for the opposite direction. Because the reverse is computed
 * from the forward map, one edit to the forward table updates both directions. The forward map is
 * rebuilt on each call from fixed entries plus entries generated per alarm, and both returned maps
 * are unmodifiable. Values are copied as plain strings by the prepare and restore steps, so only
 * properties whose value format matches on both sides belong here. Settings whose encodings
 * differ, like the Modbus constants in ModbusGlobalSettings, can't be listed here.
 */
package com.callazo.green.core.gen5.driverupgrade;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class FwexJ5PropertyMappings
{
    /**
     * Each call allocates and fills a new map, so callers never share one instance, and the cost
     * is paid on every call.
     */
    static Map<String, String> getFwexToJ5Mappings()
    {
        final Map<String, String> fwexToJ5PropertyMappings = new HashMap<>();

        // Where source and destination are the same string, as with device/object_name below, the
        // property keeps its path and is copied unchanged.
        fwexToJ5PropertyMappings.put("syspars_tail/usclockfaildate", "internal/clock_fail_date");
        fwexToJ5PropertyMappings.put("syspars_tail/usclockfailtime", "internal/clock_fail_time");
        fwexToJ5PropertyMappings.put("syspars/mpx_pars/ustimesyncsensitivity", "internal/time_synchronization_sensitivity");
        // Destinations under integrator/ only resolve on a tree that has an integrator node.
        // Otherwise the value is logged and skipped when restored.
        fwexToJ5PropertyMappings.put("syspars_tail/usrebindtime", "integrator/ppds/bacnet/ppd_config/rebind_interval");
        fwexToJ5PropertyMappings.put("syspars_tail/flogacovtrendatmidnight", "device/log_cov_trend_at_midnight");
        fwexToJ5PropertyMappings.put("sntp/sntppars/fntpenable", "internal/ntp/ntp_enable");
        fwexToJ5PropertyMappings.put("sntp/sntppars/fntpserverauto", "internal/ntp/ntp_autoconfiguration");
        fwexToJ5PropertyMappings.put("device/object_name", "device/object_name");
        fwexToJ5PropertyMappings.put("device/location", "device/location");
        fwexToJ5PropertyMappings.put("device/description", "device/description");
        fwexToJ5PropertyMappings.put("device/apdu_timeout", "device/apdu_timeout");
        fwexToJ5PropertyMappings.put("device/apdu_segment_timeout", "device/apdu_segment_timeout");
        fwexToJ5PropertyMappings.put("device/number_of_apdu_retries", "device/number_of_apdu_retries");
        fwexToJ5PropertyMappings.put("timemaster/ustimesynchintervalmin", "device/time_synchronization_interval");
        // Only the first notification class, nc1, is mapped here.
        fwexToJ5PropertyMappings.put("ncs/nc1/notification_class", "ncs/nc1/notification_class");
        fwexToJ5PropertyMappings.put("ncs/nc1/description", "ncs/nc1/description");
        // The source nests priorities under a hyphenated priority/ group while the destination
        // flattens them into single names. Path strings must match the tree exactly as written.
        fwexToJ5PropertyMappings.put("ncs/nc1/priority/to-offnormal", "ncs/nc1/to_off_normal_priority");
        fwexToJ5PropertyMappings.put("ncs/nc1/priority/to-normal", "ncs/nc1/to_normal_priority");
        fwexToJ5PropertyMappings.put("ncs/nc1/priority/to-fault", "ncs/nc1/to_fault_priority");
        fwexToJ5PropertyMappings.put("ncs/nc1/ack_required/to_fault", "ncs/nc1/ack_required/to_fault");
        fwexToJ5PropertyMappings.put("ncs/nc1/ack_required/to_normal", "ncs/nc1/ack_required/to_normal");
        fwexToJ5PropertyMappings.put("ncs/nc1/ack_required/to_offnormal", "ncs/nc1/ack_required/to_offnormal");

        // Alarm entries go into the same map. A generated key equal to a fixed key would replace
        // the fixed entry, since put overwrites.
        addAlarmPropertyMappings_fwexToJ5(fwexToJ5PropertyMappings);

        // The suffix shifts by one: the unsuffixed source properties go to mstp_2 and the _2
        // sources go to mstp_3.
        fwexToJ5PropertyMappings.put("device/max_master", "npo/mstp_2/max_master");
        fwexToJ5PropertyMappings.put("device/max_info_frames", "npo/mstp_2/max_info_frames");
        fwexToJ5PropertyMappings.put("device/max_master_2", "npo/mstp_3/max_master");
        fwexToJ5PropertyMappings.put("device/max_info_frames_2", "npo/mstp_3/max_info_frames");
        fwexToJ5PropertyMappings.put("syspars_tail/ulgroupnumber", "internal/color_cache/cache_group_number");
        fwexToJ5PropertyMappings.put("drv/wdisable", "internal/color_cache/disable_color_cache");
        fwexToJ5PropertyMappings.put("drv/wdeadmoduletimeout", "internal/color_cache/dead_module_timeout");

        fwexToJ5PropertyMappings.put("bacnet_firewall/fenablebacnetfirewall", "bacnet_firewall/enable_firewall");
        fwexToJ5PropertyMappings.put("bacnet_firewall/fAllowPrivateIPRanges", "bacnet_firewall/enable_private_ip_ranges");
        fwexToJ5PropertyMappings.put("bacnet_firewall/fEnableWhiteList", "bacnet_firewall/enable_whitelist");

        // Serial group one goes to port_s1. Per-port values (baud, response timeout, retries) go
        // under ppd_port, while per-device values go under the port_s1 device template.
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/commpars/ulbaud", "integrator/ppds/modbus/ports/serial/port_s1/ppd_port/baud_rate");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars/usresptimeout", "integrator/ppds/modbus/ports/serial/port_s1/ppd_port/response_timeout");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars/usinterpacketdelay", "integrator/ppds/modbus/device_templates/port_s1/ppd_device/interpacketdelay");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars/bretry", "integrator/ppds/modbus/ports/serial/port_s1/ppd_port/retries");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars/usbackoffperiod", "integrator/ppds/modbus/device_templates/port_s1/ppd_device/backoffperiod");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars/bmaxregisters", "integrator/ppds/modbus/device_templates/port_s1/ppd_device/maxregisterstorequest");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars/usmaxcoils", "integrator/ppds/modbus/device_templates/port_s1/ppd_device/maxcoilsdistorequest");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars/frestrictmultiwrite", "integrator/ppds/modbus/device_templates/port_s1/ppd_device/restrictcoilandregisterwrites");

        // The same split as above, with the _2 suffixed sources going to port_s2.
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/commpars_2/ulbaud", "integrator/ppds/modbus/ports/serial/port_s2/ppd_port/baud_rate");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars_2/usresptimeout", "integrator/ppds/modbus/ports/serial/port_s2/ppd_port/response_timeout");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars_2/usinterpacketdelay", "integrator/ppds/modbus/device_templates/port_s2/ppd_device/interpacketdelay");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars_2/bretry", "integrator/ppds/modbus/ports/serial/port_s2/ppd_port/retries");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars_2/usbackoffperiod", "integrator/ppds/modbus/device_templates/port_s2/ppd_device/backoffperiod");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars_2/bmaxregisters", "integrator/ppds/modbus/device_templates/port_s2/ppd_device/maxregisterstorequest");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars_2/usmaxcoils", "integrator/ppds/modbus/device_templates/port_s2/ppd_device/maxcoilsdistorequest");
        fwexToJ5PropertyMappings.put("comms/ipd_modbus_pars/modbus_pars_2/frestrictmultiwrite", "integrator/ppds/modbus/device_templates/port_s2/ppd_device/restrictcoilandregisterwrites");

        // TCP/IP settings have only device-template destinations under ip; there is no ppd_port
        // entry for them.
        fwexToJ5PropertyMappings.put("comms/ipd_mtcpip_pars/usmodbusport", "integrator/ppds/modbus/device_templates/ip/ppd_device/port");
        fwexToJ5PropertyMappings.put("comms/ipd_mtcpip_pars/usinterpacketdelay", "integrator/ppds/modbus/device_templates/ip/ppd_device/interpacketdelay");
        fwexToJ5PropertyMappings.put("comms/ipd_mtcpip_pars/usbackoffperiod", "integrator/ppds/modbus/device_templates/ip/ppd_device/backoffperiod");
        fwexToJ5PropertyMappings.put("comms/ipd_mtcpip_pars/bmaxregisters", "integrator/ppds/modbus/device_templates/ip/ppd_device/maxregisterstorequest");
        fwexToJ5PropertyMappings.put("comms/ipd_mtcpip_pars/usmaxcoils", "integrator/ppds/modbus/device_templates/ip/ppd_device/maxcoilsdistorequest");
        fwexToJ5PropertyMappings.put("comms/ipd_mtcpip_pars/frestrictmultiwrite", "integrator/ppds/modbus/device_templates/ip/ppd_device/restrictcoilandregisterwrites");
        fwexToJ5PropertyMappings.put("comms/ipd_mtcpip_pars/bnummaxofclienttrans", "integrator/ppds/modbus/device_templates/ip/ppd_device/maxsimultaneoustransactions");

        // Callers get a read-only view; put or remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(fwexToJ5PropertyMappings);
    }

    /**
     * For each of the seven alarms, six sub-property paths are generated, adding 42 entries. For
     * example, events/modulehaltedalarm/time_delay maps to
     * module_alarms/module_halted_alarm/time_delay. Source alarm names map to differently named
     * destination alarms.
     */
    private static void addAlarmPropertyMappings_fwexToJ5(Map<String, String> fwexToJ5PropertyMappings)
    {
        final Map<String, String> alarmMappings = new HashMap<>();

        alarmMappings.put("events/modulehaltedalarm", "module_alarms/module_halted_alarm");
        alarmMappings.put("events/dupaddressalarm", "module_alarms/duplicate_address_alarm");
        alarmMappings.put("events/lockedioalarm", "module_alarms/locked_io_alarm");
        alarmMappings.put("events/gfbparameteralarm", "module_alarms/program_unexpectedly_stopped_alarm");
        alarmMappings.put("events/gfbstoppedalarm", "module_alarms/program_manually_stopped_alarm");
        alarmMappings.put("events/excessivecovalarm", "module_alarms/excessive_cov_alarm");
        alarmMappings.put("smevents1/deadmodulealarm", "module_alarms/dead_module_alarm");

        // Iteration order does not matter here, because every alarm has a distinct prefix, so no
        // generated keys collide.
        alarmMappings.forEach((fromAlarm, toAlarm) ->
        {
            fwexToJ5PropertyMappings.put(fromAlarm + "/event_enable/to_fault", toAlarm + "/event_enable/to_fault");
            fwexToJ5PropertyMappings.put(fromAlarm + "/event_enable/to_normal", toAlarm + "/event_enable/to_normal");
            fwexToJ5PropertyMappings.put(fromAlarm + "/event_enable/to_offnormal", toAlarm + "/event_enable/to_offnormal");
            fwexToJ5PropertyMappings.put(fromAlarm + "/time_delay", toAlarm + "/time_delay");
            fwexToJ5PropertyMappings.put(fromAlarm + "/object_name", toAlarm + "/object_name");
            fwexToJ5PropertyMappings.put(fromAlarm + "/description", toAlarm + "/description");
        });
    }

    /**
     * Swaps keys and values of a freshly built forward map. toUnmodifiableMap throws
     * IllegalStateException if two FW-EX paths share one J5 path, and NullPointerException on a
     * null, so every value in the forward table must be unique and non-null.
     */
    static Map<String, String> getJ5toFwexMappings()
    {
        return getFwexToJ5Mappings().entrySet().stream()
                .collect(Collectors.toUnmodifiableMap(Map.Entry::getValue, Map.Entry::getKey));
    }

}
