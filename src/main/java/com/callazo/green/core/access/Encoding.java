package com.callazo.green.core.access;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.Constant;

/**
 * Encodings of a value in a controller file (the third field of a file access type, e.g.
 * "par,4,real,0,0"). Each has a type code, written where a file record states its member type
 * (arrays, lists). "mpx1fs", "mpx1vs", "bitstr", "vcsurl", "csurl" and "vacsurl" are older names
 * that Coder.checkDeprecated maps to their replacements.
 */
public class Encoding extends Constant
{
    /**
     * Each name is what appears in the access type text. Each code is written into file records,
     * so changing a code changes what gets written there.
     */
    public static final Encoding ENCODING_NORMAL = new Encoding("normal", 100); //$NON-NLS-1$
    public static final Encoding ENCODING_REAL = new Encoding("real", 101); //$NON-NLS-1$
    public static final Encoding ENCODING_FIXED = new Encoding("fixed", 102); //$NON-NLS-1$
    public static final Encoding ENCODING_BITSTR = new Encoding("bitstr", 103); //$NON-NLS-1$
    public static final Encoding ENCODING_EMSSTR = new Encoding("emsstr", 104); //$NON-NLS-1$
    public static final Encoding ENCODING_MPXLVS = new Encoding("mpx1vs", 105); //$NON-NLS-1$
    public static final Encoding ENCODING_VCS = new Encoding("vcs", 106); //$NON-NLS-1$
    public static final Encoding ENCODING_VCSURL = new Encoding("vcsurl", 107); //$NON-NLS-1$
    public static final Encoding ENCODING_CSURL = new Encoding("csurl", 108); //$NON-NLS-1$
    public static final Encoding ENCODING_CS = new Encoding("cs", 109); //$NON-NLS-1$
    public static final Encoding ENCODING_EMSTIME = new Encoding("emstime", 110); //$NON-NLS-1$
    public static final Encoding ENCODING_EMSDATE = new Encoding("emsdate", 111); //$NON-NLS-1$
    public static final Encoding ENCODING_MPXLFS = new Encoding("mpx1fs", 112); //$NON-NLS-1$
    public static final Encoding ENCODING_EMSFLT = new Encoding("emsflt", 113); //$NON-NLS-1$
    public static final Encoding ENCODING_VACS = new Encoding("vacs", 114); //$NON-NLS-1$
    public static final Encoding ENCODING_VACSURL = new Encoding("vacsurl", 115); //$NON-NLS-1$
    public static final Encoding ENCODING_SCHEDCAT = new Encoding("schedcat", 116); //$NON-NLS-1$
    public static final Encoding ENCODING_MINTIME = new Encoding("mintime", 117); //$NON-NLS-1$
    public static final Encoding ENCODING_EMSTIMENULL = new Encoding("emstimenull", 118); //$NON-NLS-1$

    /**
     * fromString searches only this array. A new encoding must be added here as well as declared,
     * or its name is rejected.
     */
    private static final Encoding[] enums =
            { ENCODING_NORMAL
            , ENCODING_REAL
            , ENCODING_FIXED
            , ENCODING_BITSTR
            , ENCODING_EMSSTR
            , ENCODING_MPXLVS
            , ENCODING_VCS
            , ENCODING_VCSURL
            , ENCODING_CSURL
            , ENCODING_CS
            , ENCODING_EMSTIME
            , ENCODING_EMSDATE
            , ENCODING_MPXLFS
            , ENCODING_EMSFLT
            , ENCODING_VACS
            , ENCODING_VACSURL
            , ENCODING_SCHEDCAT
            , ENCODING_MINTIME
            , ENCODING_EMSTIMENULL
            };

    /**
     * Codes run 100 to 118, one per encoding, with no two alike.
     */
    private final int code;

    private Encoding(String val, int code)
    {
        super(val);
        this.code = code;
    }

    /** The type code of this encoding. */
    public int intValue()
    {
        return code;
    }

    /**
     * Text matching no encoding raises CJDataValueException.
     */
    public static Encoding fromString(String val)
            throws CJDataValueException
    {
        return findConstant(enums, val);
    }

    public static Encoding[] getEncodings()
    {
        // Returns the shared array, not a copy; writing into it changes what fromString finds.
        return enums;
    }
}
