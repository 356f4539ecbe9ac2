/*
 * Defines the fixed set of data-type keywords that can start an access string, one shared instance
 * per keyword, found by text through the enums table. AccessSpecifierImpl maps par, stat, ospc,
 * ispc, core and base through fromString and refers to the Gen5 constants directly when building
 * and testing type parts.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

public class AccessType extends Constant
{
    public static final AccessType ACCESS_TYPE_PAR = new AccessType("par"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_STAT = new AccessType("stat"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_OBJ = new AccessType("obj"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_PROP = new AccessType("prop"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_BIT = new AccessType("bit"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_BITS = new AccessType("bits"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_SUB = new AccessType("sub"); //$NON-NLS-1$

    public static final AccessType ACCESS_TYPE_ISPC = new AccessType("ispc"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_OSPC = new AccessType("ospc"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_BASE = new AccessType("base"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_CORE = new AccessType("core"); //$NON-NLS-1$
    public static final AccessType ACCESS_TYPE_FIELD = new AccessType("field"); //$NON-NLS-1$

    public static final AccessType ACCESS_TYPE_SPECIAL = new AccessType("special"); //$NON-NLS-1$

    public static final AccessType ACCESS_TYPE_G5PROP = new AccessType("g5prop"); //$NON-NLS-1$

    public static final AccessType ACCESS_TYPE_G5LIST = new AccessType("g5list"); //$NON-NLS-1$
    
    /**
     * Listed after all constants because static fields initialize in order; moving it above them
     * would fill the table with nulls.
     */
    private static final AccessType[] enums =
            { ACCESS_TYPE_PAR
            , ACCESS_TYPE_STAT
            , ACCESS_TYPE_OBJ
            , ACCESS_TYPE_PROP
            , ACCESS_TYPE_BIT
            , ACCESS_TYPE_BITS
            , ACCESS_TYPE_SUB
            , ACCESS_TYPE_ISPC
            , ACCESS_TYPE_OSPC
            , ACCESS_TYPE_BASE
            , ACCESS_TYPE_CORE
            , ACCESS_TYPE_FIELD
            , ACCESS_TYPE_SPECIAL
            , ACCESS_TYPE_G5PROP
            , ACCESS_TYPE_G5LIST
            };

    private AccessType(String val)
    {
        super(val);
    }

    /**
     * Delegates to Constant.findConstant over the enums table; an unmatched name surfaces as the
     * declared CJDataValueException, which AccessSpecifierImpl treats as a failed parse.
     */
    public static AccessType fromString(String val)
            throws CJDataValueException
    {
        return findConstant(enums, val);
    }

    public static AccessType[] getAccessTypes()
    {
        return enums;
    }
}
