/*
 * Gives access to a location's N2, Modbus and LonWorks mappings. Each protocol has a contains
 * check paired with a getter that declares ProtocolMappingsNotFoundException, so callers can test
 * for the mappings before calling a getter that may throw.
 */
package com.callazo.green.addonsupport.access.aspect;

import com.callazo.green.addonsupport.access.Aspect;
import com.callazo.green.addonsupport.access.pmt.LonWorksConfiguration;
import com.callazo.green.addonsupport.access.pmt.LonWorksMapping;
import com.callazo.green.addonsupport.access.pmt.ModbusMapping;
import com.callazo.green.addonsupport.access.pmt.N2Mapping;
import com.callazo.green.addonsupport.access.pmt.ProtocolMappingsNotFoundException;
import java.util.List;

/**
 * The protocol mappings (BACnet, Modbus, N2, LonWorks) of a location.
 */
public interface ProtocolMapping extends Aspect {
    /**
     * Check this before getN2Mappings; the same pairing holds for Modbus and LonWorks.
     */
    boolean containsN2Mappings();

    List<? extends N2Mapping> getN2Mappings() throws ProtocolMappingsNotFoundException;

    boolean containsModbusMappings();

    List<? extends ModbusMapping> getModbusMappings() throws ProtocolMappingsNotFoundException;

    boolean containsLonWorksMappings();

    List<? extends LonWorksMapping> getLonWorksMappings() throws ProtocolMappingsNotFoundException;

    /**
     * Also declares ProtocolMappingsNotFoundException but has no contains check of its own.
     */
    LonWorksConfiguration getLonWorksConfiguration() throws ProtocolMappingsNotFoundException;
}
