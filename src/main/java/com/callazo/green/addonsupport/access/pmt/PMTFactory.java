/*
 * Turns core protocol mapping records (N2, Modbus, LonWorks) and a LonWorks configuration into
 * add-on wrapper objects bound to the given context. The list builders create one wrapper per
 * record, keeping input order. Each wrapper constructor reads its record's BACnet property and
 * type at creation time.
 */
package com.callazo.green.addonsupport.access.pmt;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.core.pmt.ILonworksConfiguration;
import com.callazo.green.core.pmt.ILonworksMapping;
import com.callazo.green.core.pmt.IModbusMapping;
import com.callazo.green.core.pmt.IN2Mapping;

import java.util.ArrayList;
import java.util.List;

public class PMTFactory {
    public static List<N2Mapping> createN2Mappings(Context context, List<IN2Mapping> internalMappings) {
        // A null or empty input list yields null, not an empty list, so callers must check for
        // null before iterating.
        if (internalMappings == null || internalMappings.isEmpty()) return null;

        List<N2Mapping> mappings = new ArrayList<>();
        for (IN2Mapping internalMapping : internalMappings) {
            mappings.add(new N2MappingImpl(context, internalMapping));
        }
        return mappings;
    }

    public static List<ModbusMapping> createModbusMappings(Context context, List<IModbusMapping> internalMappings) {
        if (internalMappings == null || internalMappings.isEmpty()) return null;

        List<ModbusMapping> mappings = new ArrayList<>();
        for (IModbusMapping internalMapping : internalMappings) {
            mappings.add(new ModbusMappingImpl(context, internalMapping));
        }
        return mappings;
    }

    public static List<LonWorksMapping> createLonWorksMappings(Context context, List<ILonworksMapping> internalMappings) {
        if (internalMappings == null || internalMappings.isEmpty()) return null;

        List<LonWorksMapping> mappings = new ArrayList<>();
        for (ILonworksMapping internalMapping : internalMappings) {
            mappings.add(new LonWorksMappingImpl(context, internalMapping));
        }
        return mappings;
    }

    public static LonWorksConfiguration createLonWorksConfiguration(Context context, ILonworksConfiguration lonworksConfiguration) {
        // A missing configuration yields null rather than a wrapper.
        if (lonworksConfiguration == null) return null;

        return new LonWorksConfigurationImpl(context, lonworksConfiguration);
    }
}
