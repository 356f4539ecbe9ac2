/*
 * Defines a fixed set of shared EquipmentClassification instances, each pairing an integer code
 * with a string label, and a lookup from an integer code back to one of them. The instances are
 * static singletons, so the carrier test can compare by identity. Two static arrays group them:
 * one holds every declared instance for lookup, and the other holds a three-entry subset that is
 * exposed read-only as encodeAsNormalList.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EquipmentClassification extends NumericConstant
{
    /**
     * Takes the integer first but hands it to NumericConstant second, so the superclass
     * constructor receives the label and then the value; keep that order when adding constants.
     * The constructor is public, so a caller can build an instance that matches a constant's code
     * and label but is not the same object.
     */
    public EquipmentClassification( int intVal, String strValue )
    {
        super(strValue, intVal);
    }

    /**
     * Codes do not follow declaration order (alc-modeled is 14, carrier_31integrator is 13) and
     * have gaps, such as 141 and 143 to 155. Code 2 is labelled "two", and every code from 139 up
     * uses its number as its label. A new constant must also be added to all, because findConstant
     * searches only that array.
     */
    public static final EquipmentClassification
            EQUIPMENT_CLASSIFICATION_NORMAL = new EquipmentClassification(0, "normal"),
            EQUIPMENT_CLASSIFICATION_ZONE =   new EquipmentClassification(1, "zone"),
            EQUIPMENT_CLASSIFICATION_ZN =     new EquipmentClassification(2, "two"),
            EQUIPMENT_CLASSIFICATION_THREE =  new EquipmentClassification(3, "three"),
            EQUIPMENT_CLASSIFICATION_FOUR =   new EquipmentClassification(4, "four"),
            EQUIPMENT_CLASSIFICATION_FIVE =   new EquipmentClassification(5, "five"),
            EQUIPMENT_CLASSIFICATION_SIX =    new EquipmentClassification(6, "six"),
            EQUIPMENT_CLASSIFICATION_SEVEN =  new EquipmentClassification(7, "seven"),
            EQUIPMENT_CLASSIFICATION_EIGHT =  new EquipmentClassification(8, "eight"),
            EQUIPMENT_CLASSIFICATION_NINE =   new EquipmentClassification(9, "nine"),
            EQUIPMENT_CLASSIFICATION_TEN =    new EquipmentClassification(10, "ten"),
            EQUIPMENT_CLASSIFICATION_MODELED =new EquipmentClassification(11, "modeled"),
            EQUIPMENT_CLASSIFICATION_CARRIER = new EquipmentClassification(12, "carrier"),
            EQUIPMENT_CLASSIFICATION_ALC_MODELED = new EquipmentClassification(14, "alc-modeled"),
            EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR=new EquipmentClassification(13, "carrier_31integrator"),
            EQUIPMENT_CLASSIFICATION_GEN5_VG = new EquipmentClassification(15, "gen5-vg"),

            EQUIPMENT_CLASSIFICATION_VVT_OPEN = new EquipmentClassification(139, "139"),
            EQUIPMENT_CLASSIFICATION_VVT_BYPASS_OPEN = new EquipmentClassification(140, "140"),
            EQUIPMENT_CLASSIFICATION_IVU_OPEN_ROUTER = new EquipmentClassification(142, "142"),
            EQUIPMENT_CLASSIFICATION_RTU_M_OPEN = new EquipmentClassification(156, "156"),
            EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN = new EquipmentClassification(157, "157"),
            EQUIPMENT_CLASSIFICATION_WATER_SOURCE_HEAT_PUMP_OPEN = new EquipmentClassification(158, "158"),
            EQUIPMENT_CLASSIFICATION_VAV_1BO = new EquipmentClassification(163, "163"),
            EQUIPMENT_CLASSIFICATION_VAV_3BO = new EquipmentClassification(164, "164"),
            EQUIPMENT_CLASSIFICATION_FAN_CONTROL_OPEN = new EquipmentClassification(165, "165"),
            EQUIPMENT_CLASSIFICATION_UNIT_VENT_OPEN = new EquipmentClassification(166, "166"),
            EQUIPMENT_CLASSIFICATION_LINK_CONTROLLER = new EquipmentClassification(167, "167"),

            EQUIPMENT_CLASSIFICATION_PSM =   new EquipmentClassification(180, "180"),
            EQUIPMENT_CLASSIFICATION_SQ_PSM =   new EquipmentClassification(181, "181"),

            EQUIPMENT_CLASSIFICATION_OPT = new EquipmentClassification(190, "190"),

            EQUIPMENT_CLASSIFICATION_VAV_3BP_OPEN = new EquipmentClassification(197, "197")
    ;

    /**
     * Static fields initialise in textual order, so these arrays must stay below the constants;
     * placed above them, they would hold nulls.
     */
    private static NumericConstant[] encodeAsNormal =
            {
                    EQUIPMENT_CLASSIFICATION_MODELED,
                    EQUIPMENT_CLASSIFICATION_CARRIER,
                    EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR,
            };
    /**
     * A read-only view backed by the private array, so callers cannot add or remove entries.
     * Because the List type is raw, elements come out as Object.
     */
    public static final List encodeAsNormalList = Collections.unmodifiableList(Arrays.asList(encodeAsNormal));

    /**
     * Holds every constant declared above, 31 in total, in an order that does not follow their
     * codes.
     */
    private static NumericConstant[] all =
    {
            EQUIPMENT_CLASSIFICATION_NORMAL,
            EQUIPMENT_CLASSIFICATION_ZONE,
            EQUIPMENT_CLASSIFICATION_ZN,
            EQUIPMENT_CLASSIFICATION_THREE,
            EQUIPMENT_CLASSIFICATION_FOUR,
            EQUIPMENT_CLASSIFICATION_FIVE,
            EQUIPMENT_CLASSIFICATION_SIX,
            EQUIPMENT_CLASSIFICATION_SEVEN,
            EQUIPMENT_CLASSIFICATION_EIGHT,
            EQUIPMENT_CLASSIFICATION_NINE,
            EQUIPMENT_CLASSIFICATION_TEN,
            EQUIPMENT_CLASSIFICATION_MODELED,
            EQUIPMENT_CLASSIFICATION_CARRIER,
            EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR,
            EQUIPMENT_CLASSIFICATION_VVT_OPEN,
            EQUIPMENT_CLASSIFICATION_VVT_BYPASS_OPEN,
            EQUIPMENT_CLASSIFICATION_IVU_OPEN_ROUTER,
            EQUIPMENT_CLASSIFICATION_VAV_3BP_OPEN,
            EQUIPMENT_CLASSIFICATION_RTU_M_OPEN,
            EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN,
            EQUIPMENT_CLASSIFICATION_WATER_SOURCE_HEAT_PUMP_OPEN,
            EQUIPMENT_CLASSIFICATION_VAV_1BO,
            EQUIPMENT_CLASSIFICATION_VAV_3BO,
            EQUIPMENT_CLASSIFICATION_FAN_CONTROL_OPEN,
            EQUIPMENT_CLASSIFICATION_UNIT_VENT_OPEN,
            EQUIPMENT_CLASSIFICATION_LINK_CONTROLLER,
            EQUIPMENT_CLASSIFICATION_PSM,
            EQUIPMENT_CLASSIFICATION_SQ_PSM,
            EQUIPMENT_CLASSIFICATION_ALC_MODELED,
            EQUIPMENT_CLASSIFICATION_OPT,
            EQUIPMENT_CLASSIFICATION_GEN5_VG,
    };

    /**
     * Passes all and the code to the inherited search and casts the result. Every entry in all is
     * an EquipmentClassification, so a found entry always casts. The declared CJDataValueException
     * comes from that inherited search.
     */
    public static EquipmentClassification findConstant(int value) throws CJDataValueException
    {
        return (EquipmentClassification) findConstant(all, value);
    }

    /**
     * Uses identity comparison, which works because callers normally hold the shared constants. A
     * null, or a separately constructed instance with code 12 or 13, yields false.
     */
    public static boolean isCarrierClassification(EquipmentClassification cls)
    {
        return cls == EQUIPMENT_CLASSIFICATION_CARRIER ||
                cls == EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR;
    }
}
