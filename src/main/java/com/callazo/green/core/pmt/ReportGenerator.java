/*
 * Exposes the PMT protocol-mapping reports for an equipment node by delegating each call to
 * PMTUtility, and adds a main entry that opens a database read-only, takes the "#pmt" child of the
 * root and prints its N2, Modbus and Lonworks mappings. The list getters return null, not an empty
 * list, when nothing maps, so main calls the matching has* check before it fetches a list. The
 * has* checks test the value attribute of the node's cpmeta/context_list and turn any exception
 * into false instead of throwing.
 */
package com.callazo.green.core.pmt;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.database.DBInfo;
import com.callazo.green.core.database.DatabaseProperties;

import java.util.List;

public class ReportGenerator {

    /**
     * Builds one mapping for each context whose reference name starts with "n2_", drops any whose
     * BACnet property resolves to null, and sorts the rest; any failure surfaces as a
     * CJDataValueException.
     */
    public static List<IN2Mapping> getN2MappingReportItems(CoreEquipmentNode equipmentNode) throws CJException {
        return PMTUtility.getN2Mappings(equipmentNode);
    }

    public static List<IModbusMapping> getModbusMappingReportItems(CoreEquipmentNode equipmentNode) throws CJException {
        return PMTUtility.getModbusMappings(equipmentNode);
    }

    /**
     * Returns null when no context name starts with "lon_program_id"; when one exists, the
     * self-documentation node passed along may still be null.
     */
    public static ILonworksConfiguration getLonworksConfigurationReportItem(CoreEquipmentNode equipmentNode) throws CJException {
        return PMTUtility.getLonworksConfiguration(equipmentNode);
    }

    public static List<ILonworksMapping> getLonworksMappingReportItems(CoreEquipmentNode equipmentNode) throws CJException {
        return PMTUtility.getLonworksMappings(equipmentNode);
    }

    /**
     * True only when the context_list value is a non-empty string; a missing node or attribute
     * falls into the catch and gives false.
     */
    public static Boolean hasProtocolMappings(CoreEquipmentNode equipmentNode) {
        return PMTUtility.hasProtocolMappings(equipmentNode);
    }

    /**
     * This is a plain substring test on the context_list value, so "n2" anywhere in it counts,
     * unlike the "n2_" prefix test used when the list is built.
     */
    public static Boolean hasN2Mappings(CoreEquipmentNode equipmentNode) {
        return PMTUtility.hasN2Mappings(equipmentNode);
    }

    public static Boolean hasModbusMappings(CoreNode equipmentNode) {
        return PMTUtility.hasModbusMappings(equipmentNode);
    }

    /**
     * Looks for "lon_snvt" in the value, the same prefix that selects the contexts turned into
     * Lonworks mappings.
     */
    public static Boolean hasLonworksMappings(CoreNode equipmentNode) {
        return PMTUtility.hasLonworksMappings(equipmentNode);
    }



    /**
     * Prints every mapping field, one per line, with a dashed line between N2 and Modbus entries.
     */
    public static void main(String[] args) {

        CoreDataSession session = null;
        try {
            // The system is opened with the version check and the lock override both off, and in
            // read-only mode.
            String systemName = "setpt_test";
            boolean checkVersion = false;
            boolean overrideDbLock = false;
            DBInfo.Set dbSet = buildDBInfo(systemName);
            CoreDatabaseServer.open(systemName, checkVersion, overrideDbLock, CoreDatabaseServer.READ_ONLY_MODE, dbSet);

            // Open a session.
            session = CoreDataSession.open(4);

            // Get the root node.
            CoreNode root = session.getRoot();

            // Get the tag.
            CoreEquipmentNode equipNode = (CoreEquipmentNode)root.getChild("#pmt");

            if (hasProtocolMappings(equipNode)) {
                System.out.println("Has mappings");
            } else {
                System.out.println("Does not mappings");
            }


            if (hasN2Mappings(equipNode)) {
                System.out.println("Has N2 Mappings.");
                List<IN2Mapping> n2Mappings = getN2MappingReportItems(equipNode);
                for (IN2Mapping n2Mapping: n2Mappings) {
                    IBACnetProperty baCnetProperty = n2Mapping.getBACnetProperty();
                    System.out.println(baCnetProperty.getDisplayName());
                    System.out.println(baCnetProperty.getObjectName());
                    System.out.println(baCnetProperty.getObjectType());
                    System.out.println(baCnetProperty.getObjectInstanceNumber());
                    System.out.println(baCnetProperty.getGqlExpression());

                    System.out.println(n2Mapping.getPointType());
                    System.out.println(n2Mapping.getPointAddress());
                    System.out.println(n2Mapping.isEnabled());
                    System.out.println("-------------------------------------");
                }
            }

            if (hasModbusMappings(equipNode)) {
                System.out.println("Has Modbus Mappings.");
                List<IModbusMapping> modbusMappings = getModbusMappingReportItems(equipNode);
                for (IModbusMapping modbusMapping: modbusMappings) {
                    IBACnetProperty baCnetProperty = modbusMapping.getBACnetProperty();
                    System.out.println(baCnetProperty.getDisplayName());
                    System.out.println(baCnetProperty.getObjectName());
                    System.out.println(baCnetProperty.getObjectType());
                    System.out.println(baCnetProperty.getObjectInstanceNumber());
                    System.out.println(baCnetProperty.getGqlExpression());

                    // Register number, register type, enabled and float flags are read from the
                    // Modbus context_body node that the mapping was built from.
                    System.out.println(modbusMapping.getRegisterNumber());
                    System.out.println(modbusMapping.getRegisterType());
                    System.out.println(modbusMapping.isEnabled());
                    System.out.println(modbusMapping.isFloat());
                    System.out.println("-------------------------------------");
                }
            }

            if (hasLonworksMappings(equipNode)) {
                System.out.println("Has Lonworks Mappings.");
                ILonworksConfiguration lonworksConfig = getLonworksConfigurationReportItem(equipNode);
                System.out.println("Program ID: " + lonworksConfig.getProgramID());
                System.out.println("Self Doc Str: " + lonworksConfig.getSelfDocString());


                List<ILonworksMapping> lonworksMappings = getLonworksMappingReportItems(equipNode);
                for (ILonworksMapping lonworksMapping : lonworksMappings) {
                    System.out.println(lonworksMapping.getNetworkVariableNumber());
                    System.out.println(lonworksMapping.getNetworkVariableName());
                    System.out.println(lonworksMapping.getDirection());
                    System.out.println(lonworksMapping.getSnvtType());

                    // The number of elements comes from the SNVT type's element count; the first
                    // is read from "element_list/element" and later ones from
                    // "element_list/element1", "element2" and so on.
                    for (IElementMapping elementMapping : lonworksMapping.getElements()) {
                        System.out.println(elementMapping.getNameKey());
                        IBACnetProperty baCnetProperty = elementMapping.getBACnetProperty();
                        // An element's BACnet property is null when its value reference is blank
                        // or the lookup table document loads as null, so it is checked before
                        // printing.
                        if (baCnetProperty != null ) {
                            System.out.println(baCnetProperty.getDisplayName());
                            System.out.println(baCnetProperty.getObjectName());
                            System.out.println(baCnetProperty.getObjectType());
                            System.out.println(baCnetProperty.getGqlExpression());
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Every failure, including database open errors, ends here; the finally block closes
            // the session only if it was opened.
            e.printStackTrace();
        } finally {
            if (session != null) {
                session.close();
            }
        }

    }

    /**
     * Fills the audit, core, event and trend database descriptors for the named system; a
     * CoreDatabaseException propagates to main's catch.
     */
    private static DBInfo.Set buildDBInfo(String selectedSystem) throws CoreDatabaseException {
        DBInfo.Set dbInfoSet = new DBInfo.Set();
        dbInfoSet.auditDb = DatabaseProperties.getAuditDBInfo(selectedSystem);
        dbInfoSet.coreDb = DatabaseProperties.getCoreDBInfo(selectedSystem);
        dbInfoSet.eventDb = DatabaseProperties.getEventDBInfo(selectedSystem);
        dbInfoSet.trendDb = DatabaseProperties.getTrendDBInfo(selectedSystem);

        return dbInfoSet;
    }

}
