/*
 * Defines a set of equipment classification constants, each carrying a numeric value, a display
 * resource key, a signature value, a serialization key, a license type and a driver
 * classification. Each constant adds itself to one static list as it is built, so once class
 * initialization finishes the list holds them in declaration order. Static lookups scan that list
 * by serialization key or by numeric value. License filtering keeps the constants whose license
 * type text appears inside a caller-supplied license string. Menu listing applies that filter,
 * then drops a hidden list and, for users who are not internal application engineers, an
 * internal-only list; keys that match nothing can become unregistered unknown instances with value
 * -99.
 */
package com.callazo.green.common.foundation.equipment;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EquipmentClassification
{
    /**
     * Driver classification given to every constant built through a constructor chain that takes
     * none; only the ALC modeled constant passes the other value below.
     */
    private static final String STANDARD_DRIVER_CLASSIFICATION = " 1 ";
    private static final String ALC_MODELED_DRIVER_CLASSIFICATION = " 8 ";
    public static String LICENSE_KEY = "product.config.classifications";
    /**
     * Display resource key given to every instance made by
     * createUnknownClassificationFromSerializationKey.
     */
    public static String UNKNOWN_CLASSIFICATION_RESOURCE_KEY = "compile-unknown";

    /**
     * The text returned by toString is matched as a substring of a license string in
     * getAll(String), so changing it changes which classifications a license unlocks.
     */
    public enum LicenseType
    {
        Normal("normal"),
        Open("open"),
        Modeled("modeled"),
        CCN("ccn"),
        ThreeOneIVU("31ivu"),
        Internal("internal"),
        UniversalController("universal_controller"),
        PSM("psm"),
        SQPSM("sqp_sm"),
        OPT("opt"),
        ALCModeled("alc_modeled");

        private String text;

        LicenseType(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    /**
     * Numeric identifier matched by getEquipmentClassificationFromValue; -99 marks an unknown
     * instance.
     */
    private int value;
    private String signatureCalculationValue;
    private String displayNameKey;
    /**
     * Key matched exactly by getEquipmentClassificationFromSerializationKey; unlike displayNameKey
     * it differs across the constants, e.g. values 3 to 10 share the display key compile-internal
     * but serialize as compile-3 to compile-10.
     */
    private String serializationKey;
    /**
     * Null only for unknown instances; every registered constant sets one.
     */
    private LicenseType licenseType;
    private String driverClassification;

    /**
     * Must stay above the constants: Java runs static initializers in text order, and if the
     * constants ran first they would see a null list, skip registration, and this field would then
     * be set to an empty list.
     */
    private static List<EquipmentClassification> allEquipmentClassifications = new ArrayList<>();

    /**
     * Constants built with an explicit serialization key, like this one, keep it as given; the
     * others get compile- followed by their value.
     */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_NORMAL = new EquipmentClassification(allEquipmentClassifications, "compile-normal",0,"normal","compile-normal", LicenseType.Normal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_UNI = new EquipmentClassification(allEquipmentClassifications, "compile-UNI",1,"zone", "compile-UNI", LicenseType.Normal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_ZN = new EquipmentClassification(allEquipmentClassifications, "compile-ZN",2,"two", "compile-ZN", LicenseType.Normal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_THREE = new EquipmentClassification(allEquipmentClassifications, "compile-internal",3,"three", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_FOUR = new EquipmentClassification(allEquipmentClassifications, "compile-internal",4,"four", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_FIVE = new EquipmentClassification(allEquipmentClassifications, "compile-internal",5,"five", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_SIX = new EquipmentClassification(allEquipmentClassifications, "compile-internal",6,"six", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_SEVEN = new EquipmentClassification(allEquipmentClassifications, "compile-internal",7,"seven", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_EIGHT = new EquipmentClassification(allEquipmentClassifications, "compile-internal",8,"eight", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_NINE = new EquipmentClassification(allEquipmentClassifications, "compile-internal",9,"nine", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_TEN = new EquipmentClassification(allEquipmentClassifications, "compile-internal",10,"ten", LicenseType.Internal);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_MODELED = new EquipmentClassification(allEquipmentClassifications, "compile-modeled",11,"modeled", LicenseType.Modeled);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_CARRIER = new EquipmentClassification(allEquipmentClassifications, "compile-CCN",12, "normal", "compile-CCN", LicenseType.CCN);
    /**
     * Serializes as thirteen rather than compile-13, and shares the signature value normal with
     * the NORMAL and CARRIER constants.
     */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_CARRIER_31INTEGRATOR = new EquipmentClassification(allEquipmentClassifications, "compile-ivu-integrator",13, "normal", "thirteen", LicenseType.ThreeOneIVU);
    /**
     * The only constant built through the driver-classification constructor, so it alone gets the
     * ALC modeled driver classification; its serialization key becomes compile-14.
     */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_ALC_MODELED = new EquipmentClassification(allEquipmentClassifications, "compile-alc-modeled",14, "alc-modeled", LicenseType.ALCModeled, ALC_MODELED_DRIVER_CLASSIFICATION);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_IVU_OPEN_ROUTER = new EquipmentClassification(allEquipmentClassifications, "compile-ivu-open-router",142, "142", LicenseType.Open);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_VVT_BYPASS_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-bp-open",140, "140", LicenseType.Open);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_VVT_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-vvt-open",139, "139", LicenseType.Open);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_WATER_SOURCE_HEAT_PUMP_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-wshp-open",158, "158", LicenseType.Open);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_RTU_M_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-rtu-open",156, "156", LicenseType.Open);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_UNIVERSAL_CONTROLLER_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-uc-open",157, "157", LicenseType.UniversalController);
    /**
     * The shortest constructor derives both remaining strings from the value: 163 gives signature
     * value 163 and serialization key compile-163.
     */
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_VAV_1BO = new EquipmentClassification(allEquipmentClassifications, "compile-vav-1bo",163, LicenseType.Open);

    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_VAV_3BO = new EquipmentClassification(allEquipmentClassifications, "compile-vav-3bo",164, LicenseType.Open);

    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_FAN_CONTROL_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-fan-control-open",165, LicenseType.Open);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_UNIT_VENT_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-unit-vent-open", 166, LicenseType.Open);
    //LINK is hidden from the equip menu
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_LINK_CONTROLLER = new EquipmentClassification(allEquipmentClassifications, "compile-unit-link-controller", 167, LicenseType.Open);
    
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_PSM = new EquipmentClassification(allEquipmentClassifications, "compile-PSM",180, "180", "compile-PSM", LicenseType.PSM);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_SQ_PSM = new EquipmentClassification(allEquipmentClassifications, "compile-SQ-PSM",181, "181", "compile-SQ-PSM", LicenseType.SQPSM);
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_OPT = new EquipmentClassification(allEquipmentClassifications, "compile-OPT",190, "190", "compile-OPT", LicenseType.OPT);
    
    public static final EquipmentClassification EQUIPMENT_CLASSIFICATION_VAV_3BP_OPEN = new EquipmentClassification(allEquipmentClassifications, "compile-vav-3bp-open",197, "197", LicenseType.UniversalController);
    //add equipment here if they should be excluded from the equip menu within the FE.
    private static final List<EquipmentClassification> EXCLUDE_FROM_MENU = Arrays.asList(EquipmentClassification.EQUIPMENT_CLASSIFICATION_LINK_CONTROLLER, EquipmentClassification.EQUIPMENT_CLASSIFICATION_IVU_OPEN_ROUTER);

    /**
     * Each shorter constructor fills in defaults and delegates down to the seven-argument one,
     * which alone stores the fields and registers the instance.
     */
    private EquipmentClassification(List<EquipmentClassification> allEquipmentClassificationObjects, String displayNameKey, int value, LicenseType licenseType)
    {
        this(allEquipmentClassificationObjects, displayNameKey, value, Integer.toString(value), "compile-" + value, licenseType);
    }

    private EquipmentClassification(List<EquipmentClassification> allEquipmentClassificationObjects, String displayNameKey, int value, String signatureCalculationValue, LicenseType licenseType)
    {
        this(allEquipmentClassificationObjects, displayNameKey, value, signatureCalculationValue, "compile-" + value, licenseType);
    }

    private EquipmentClassification(List<EquipmentClassification> allEquipmentClassificationObjects, String displayNameKey, int value, String signatureCalculationValue, LicenseType licenseType, String driverClassification)
    {
        this(allEquipmentClassificationObjects, displayNameKey, value, signatureCalculationValue, "compile-" + value, licenseType, driverClassification);
    }

    /**
     * Used where the serialization key is not derived from the value; the driver classification
     * defaults to STANDARD_DRIVER_CLASSIFICATION.
     */
    private EquipmentClassification(List<EquipmentClassification> allEquipmentClassificationObjects, String displayNameKey, int value, String signatureCalculationValue, String serializationKey, LicenseType licenseType)
    {
        this(allEquipmentClassificationObjects, displayNameKey, value, signatureCalculationValue, serializationKey, licenseType, STANDARD_DRIVER_CLASSIFICATION);
    }

    private EquipmentClassification(List<EquipmentClassification> allEquipmentClassificationObjects, String displayNameKey, int value, String signatureCalculationValue, String serializationKey, LicenseType licenseType, String driverClassification)
    {
        this.value = value;
        this.displayNameKey = displayNameKey;
        this.signatureCalculationValue = signatureCalculationValue;
        this.serializationKey = serializationKey;
        this.licenseType = licenseType;
        this.driverClassification = driverClassification;

        // Registration happens inside the constructor, so creating an instance with a list adds it
        // at once; there is no separate registration step.
        if (allEquipmentClassificationObjects != null) {
            // unknown classifications are created without a list and stay unregistered
            allEquipmentClassificationObjects.add(this);
        }
        
    }

    public int getValue()
    {
        return value;
    }

    public String getValueAsString()
    {
        return Integer.toString(value);
    }

    public String getSignatureCalculationValue()
    {
        return signatureCalculationValue;
    }

    public String getDisplayNameKey()
    {
        return displayNameKey;
    }

    /**
     * Resolves displayNameKey through the given LanguageInfo, so the eight constants with values 3
     * to 10 all produce the same text.
     */
    public String toString(LanguageInfo languageInfo)
    {
        return languageInfo.getText(displayNameKey);
    }


    /**
     * Returns the String representation of this enum object for use in serialization.
     * 
     * @return The string representation of this enum object for use in serialization.
     */
    public String getSerializationKey() {
        return serializationKey;
    }

    public String getDriverClassification()
    {
        return driverClassification;
    }

    /**
     * True for ThreeOneIVU, CCN, UniversalController and Open; false otherwise, including for
     * unknown instances whose license type is null.
     */
    public boolean isFromCarrierChannel()
    {
        return licenseType == LicenseType.ThreeOneIVU ||
                licenseType == LicenseType.CCN ||
                licenseType == LicenseType.UniversalController ||
                licenseType == LicenseType.Open;
    }

    public boolean isPSM()
    {
        return licenseType == LicenseType.PSM;
    }

    public boolean isOPT()
    {
        return licenseType == LicenseType.OPT;
    }

    public boolean isALCModeled()
    {
        return licenseType == LicenseType.ALCModeled;
    }


    /**
     * Returns false only for CCN and ThreeOneIVU, so every other license type and unknown
     * instances with a null license type count as BACnet; Open and UniversalController are thus
     * both carrier-channel and BACnet.
     */
    public boolean isBACnetEquipment()
    {
        if(licenseType == LicenseType.CCN ||
                licenseType == LicenseType.ThreeOneIVU){
            return false;
        } else {
            return true;
        }

    }



    /**
     * Unknown instances with a null license type pass the first check and can always be opened.
     */
    public boolean canOpen()
    {
        // OPT and ALC modeled equipment may only be opened by internal application engineers

        if (!isOPT() && !isALCModeled())
            return true;

        return CJProduct.isInternalApplicationEngineer();
    }

    @Override
    public String toString() {
        // For example, the ALC modeled constant prints as 14 (compile-14).
        return value + " (" + serializationKey + ")";
    }

    public static List<EquipmentClassification> getAll()
    {
        // Returns a read-only view of the registry rather than a copy, so callers cannot add or
        // remove classifications through it.
        return Collections.unmodifiableList(allEquipmentClassifications);
    }

    public static List<EquipmentClassification> getAll(String licenseString)
    {
        // classifications without a license type are always included

        List<EquipmentClassification> all = new ArrayList<EquipmentClassification>();
        // A null license string yields an empty list, not every classification.
        if(licenseString != null){
            // Matching is substring containment, not equality: a license string containing
            // alc_modeled also contains modeled, so it unlocks the Modeled constant too; results
            // keep registry order.
            for(EquipmentClassification equipmentClassification : allEquipmentClassifications){
                if(equipmentClassification.licenseType == null){
                    all.add(equipmentClassification);
                } else if(licenseString.contains(equipmentClassification.licenseType.toString())){
                    all.add(equipmentClassification);
                }
            }
        }
        return all;
    }
    
    /**
     * Declared after the constant it references, as is EXCLUDE_FROM_MENU; placed before it, static
     * initialization would store null in the list.
     */
    private final static List<EquipmentClassification> INTERNAL_ONLY = Arrays.asList(EQUIPMENT_CLASSIFICATION_ALC_MODELED);

    public static List<EquipmentClassification> getAllForMenu(String licenseString){
        // getAll(String) builds a new list on each call, so the removals below never touch the
        // shared registry; removeAll compares with equals, which this class does not override, so
        // it removes the exact constant objects.
        List<EquipmentClassification> allForMenu = getAll(licenseString);
        //remove equipment from the equip menu for all versions
        allForMenu.removeAll(EXCLUDE_FROM_MENU);

        // internal-only equipment is offered to internal application engineers only
        if (!CJProduct.isInternalApplicationEngineer())
            allForMenu.removeAll(INTERNAL_ONLY);
        
        return allForMenu;    
    }



    public static EquipmentClassification getEquipmentClassificationFromSerializationKey(String serializationKey)
    {
    	// Delegates with createUnknown false, so an unmatched key gives null.
    	return getEquipmentClassificationFromSerializationKey(serializationKey, false);
    }

    public static EquipmentClassification getEquipmentClassificationFromSerializationKey(String serializationKey, boolean createUnknown)
    {
        List<EquipmentClassification> equipmentClassifications = getAll();
        for(EquipmentClassification equipmentClassification : equipmentClassifications)
        {
            // Exact, case-sensitive comparison; a null key never matches since equals(null) is
            // false, and the first match in registry order wins.
            if(equipmentClassification.getSerializationKey().equals(serializationKey))
                return equipmentClassification;
        }
        if (createUnknown){
        	// A new unregistered instance is made on every call, so two lookups of the same
        	// unmatched key return distinct objects that are not equal to each other.
        	return createUnknownClassificationFromSerializationKey(serializationKey);
        }else{
        	return null;
        }
    }
    
    
    public static EquipmentClassification getEquipmentClassificationFromValue(String valueAsString)
    {
    	try
		{
    		// Integer.parseInt throws NumberFormatException for null, empty or non-numeric text
    		// and for numbers outside int range, so all of these return null.
    		return getEquipmentClassificationFromValue(Integer.parseInt(valueAsString));
		}
		catch (NumberFormatException e)
		{
    		return null;
		}
	}

    public static EquipmentClassification getEquipmentClassificationFromValue(int value)
    {
        List<EquipmentClassification> equipmentClassifications = getAll();
        for(EquipmentClassification equipmentClassification : equipmentClassifications)
        {
        	// Unknown instances have value -99 but are never in the registry, so looking up -99
        	// returns null.
        	if (equipmentClassification.getValue() == value) {
        		return equipmentClassification;
            }
        }
        return null;
    }
    
    /**
     * Input order is preserved, duplicates are kept, and entries that are null or match no
     * constant are dropped; a null array gives an empty list. For example, 14, x, 14 yields the
     * ALC modeled constant twice.
     */
    public static List<EquipmentClassification> getFromValues(String... attributeValues) {
    	List<EquipmentClassification> classifications = new ArrayList<EquipmentClassification>();
    	if (attributeValues != null) {
    	
    		for (String value : attributeValues) {
    			EquipmentClassification classification = getEquipmentClassificationFromValue(value);
    			if (classification != null) {
    				classifications.add(classification);
    			}
    		}
    	}
    	return classifications;
    }
    
    private static EquipmentClassification createUnknownClassificationFromSerializationKey(String serializationKey) {
        // The null list keeps the instance out of the registry; the six-argument path gives it
        // signature value unknown, the standard driver classification and a null license type,
        // which the is-checks and canOpen handle as their comments describe.
        return new EquipmentClassification(null, UNKNOWN_CLASSIFICATION_RESOURCE_KEY,-99,"unknown", serializationKey, null);
    }
}
