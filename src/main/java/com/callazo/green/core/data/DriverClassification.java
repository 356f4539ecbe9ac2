package com.callazo.green.core.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.NumericConstant;

/**
 * Constants for Driver classification
 */
public class DriverClassification extends NumericConstant {
    public static final DriverClassification DRIVER_CLASSIFICATION_EXECB        = new DriverClassification(1, "execB");
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC3        = new DriverClassification(3, "exec3");
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC4        = new DriverClassification(4, "exec4");
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC5        = new DriverClassification(5, "exec5");
    public static final DriverClassification DRIVER_CLASSIFICATION_EXEC6        = new DriverClassification(6, "exec6");
    public static final DriverClassification DRIVER_CLASSIFICATION_MODELED      = new DriverClassification(7, "third_party");
    public static final DriverClassification DRIVER_CLASSIFICATION_ALC_MODELED  = new DriverClassification(8, "alc_modeled");
    public static final DriverClassification DRIVER_CLASSIFICATION_GEN5         = new DriverClassification(9, "gen5");

    /**
     * Lookup searches only this array, so a new constant must also be added here or findConstant
     * will not find it.
     */
    private static NumericConstant[] all = new NumericConstant[] {
            DRIVER_CLASSIFICATION_EXECB,
            DRIVER_CLASSIFICATION_EXEC3,
            DRIVER_CLASSIFICATION_EXEC4,
            DRIVER_CLASSIFICATION_EXEC5,
            DRIVER_CLASSIFICATION_EXEC6,
            DRIVER_CLASSIFICATION_MODELED,
            DRIVER_CLASSIFICATION_ALC_MODELED,
            DRIVER_CLASSIFICATION_GEN5,
    };

    public DriverClassification(int intvalue, String strValue) {
        // The parent constructor takes the string before the int, the reverse of this constructor.
        super(strValue, intvalue);
    }

    /**
     * Looks up the Driver Classification constant by its int value.
     *
     * @param classValue The int value to look up.
     * @return the DriverClassification object representing the classValue int. If the classValue is not recognized,
     * it throws a CJDataValueException
     */
    public static DriverClassification findConstant(int classValue) throws  CJDataValueException  {
        return  (DriverClassification)findConstant(all, classValue);
    }
}
