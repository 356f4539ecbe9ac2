/*
 * Groups BACnet engineering units into categories, each paired with a LonWorks SNVT type and an
 * element index. getUnitCategories maps a unit to the first category, in declaration order, whose
 * list contains it, or to null when no list does. Every constant here passes element index 0.
 * Humidity and Percent share the same SNVT type but hold different units.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet;

import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum UnitCategories
{
    No_units(SnvtType.SNVT_count_inc, 0, BACnetEngineeringUnits.no_units),
    Other(SnvtType.SNVT_count_inc, 0, BACnetEngineeringUnits.other,
            BACnetEngineeringUnits.other_unsigned),
    Temperature(SnvtType.SNVT_temp_p, 0,BACnetEngineeringUnits.degrees_Celsius,
            BACnetEngineeringUnits.degrees_Celsius_per_minute,
            BACnetEngineeringUnits.degrees_Celsius_per_hour,
            BACnetEngineeringUnits.degrees_Fahrenheit,
            BACnetEngineeringUnits.degrees_Fahrenheit_per_minute,
            BACnetEngineeringUnits.degrees_Fahrenheit_per_hour),
    Pressure(SnvtType.SNVT_press_p, 0,
            BACnetEngineeringUnits.inches_of_water),
    Humidity(SnvtType.SNVT_lev_percent, 0,
            BACnetEngineeringUnits.percent_relative_humidity),
    Enthalpy(SnvtType.SNVT_enthalpy, 0,
            BACnetEngineeringUnits.btus_per_pound),
    CO2(SnvtType.SNVT_ppm, 0, BACnetEngineeringUnits.parts_per_million),
    Amps(SnvtType.SNVT_amp, 0,BACnetEngineeringUnits.amperes),
    Cubic_feet_per_minute(SnvtType.SNVT_flow, 0,
            BACnetEngineeringUnits.cubic_feet_per_minute),
    Gallons_per_minute_US(SnvtType.SNVT_flow_f, 0,
            BACnetEngineeringUnits.us_gallons_per_minute),
    Hertz(SnvtType.SNVT_freq_f, 0,BACnetEngineeringUnits.hertz),
    Watts(SnvtType.SNVT_power, 0,BACnetEngineeringUnits.watts),
    Kilowatts(SnvtType.SNVT_power_kilo, 0,BACnetEngineeringUnits.kilowatts),
    Power_Factor(SnvtType.SNVT_pwr_fact, 0,BACnetEngineeringUnits.power_factor),
    Revolutions_minute(SnvtType.SNVT_rpm, 0,
            BACnetEngineeringUnits.revolutions_per_minute),
    Volts(SnvtType.SNVT_volt, 0,BACnetEngineeringUnits.volts),
    Kilovolts(SnvtType.SNVT_volt_kilo, 0,BACnetEngineeringUnits.kilovolts),
    Percent(SnvtType.SNVT_lev_percent, 0,
            BACnetEngineeringUnits.percent, BACnetEngineeringUnits.percent_open);

    /**
     * The units field initializer runs before this body, so the list exists when the varargs units
     * are added to it in the given order.
     */
    UnitCategories(SnvtType snvtType, int elementIndex,
                   BACnetEngineeringUnits... units)
    {
        this.snvtType = snvtType;
        this.elementIndex = elementIndex;
        Collections.addAll(this.units, units);
    }



    /**
     * Linear scan over the constants: degrees_Fahrenheit is found in Temperature's list and
     * returns Temperature; a unit listed nowhere, or null, returns null.
     */
    public static UnitCategories getUnitCategories(
            BACnetEngineeringUnits engineeringUnits) {
        for (UnitCategories unitCategories : values()) {
            if (unitCategories.getUnits().contains(engineeringUnits)){
                return unitCategories;
            }
        }
        return null;
    }

    public SnvtType getSnvtType()
    {
        return snvtType;
    }

    public int getElementIndex() {
        return elementIndex;
    }

    /**
     * Returns the constant's own mutable list, and each enum constant exists once, so a change
     * made through it is seen everywhere the category is used.
     */
    public List<BACnetEngineeringUnits> getUnits()
    {
        return units;
    }

    List<BACnetEngineeringUnits> units = new ArrayList<BACnetEngineeringUnits>();
    int elementIndex;
    SnvtType snvtType;

}
