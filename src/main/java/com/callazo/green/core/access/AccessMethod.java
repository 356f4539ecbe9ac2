/*
 * Defines the fixed set of access-method keywords that can follow the ';' in an access string, one
 * shared instance per keyword. Lookups by text go through the enums table, so a keyword works with
 * fromString only if its constant is listed there.
 */
package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

public class AccessMethod extends Constant
{
    public static final AccessMethod ACCESS_METHOD_BFILE = new AccessMethod("bfile"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_BOBJ = new AccessMethod("bobj"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_BPROP = new AccessMethod("bprop"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_CMNET = new AccessMethod("cmnet"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_LNV = new AccessMethod("lnv"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_LCFG = new AccessMethod("lcfg"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_SUB = new AccessMethod("sub"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_CMEM = new AccessMethod("cmem"); //$NON-NLS-1$
    public static final AccessMethod ACCESS_METHOD_GEN5 = new AccessMethod("gen5");  //$NON-NLS-1$

    /**
     * Must be declared after the constants: static fields initialize in textual order, so an
     * earlier table would hold nulls.
     */
    private static final AccessMethod[] enums =
            { ACCESS_METHOD_BFILE
            , ACCESS_METHOD_BOBJ
            , ACCESS_METHOD_BPROP
            , ACCESS_METHOD_CMNET
            , ACCESS_METHOD_LNV
            , ACCESS_METHOD_LCFG
            , ACCESS_METHOD_SUB
            , ACCESS_METHOD_CMEM
            , ACCESS_METHOD_GEN5
            };

    /**
     * Private, so the constants above are the only instances and identity comparison between them
     * is meaningful.
     */
    private AccessMethod(String val)
    {
        super(val);
    }

    /**
     * Delegates to Constant.findConstant over the enums table; an unmatched name is reported
     * through the declared CJDataValueException.
     */
    public static AccessMethod fromString(String val)
        throws CJDataValueException
    {
        return findConstant(enums, val);
    }

    public static AccessMethod[] getAccessMethods()
    {
        return enums;
    }
}
