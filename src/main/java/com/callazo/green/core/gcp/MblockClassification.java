package com.callazo.green.core.gcp;

/**
 * Where a microblock definition comes from, which decides how a control program built from it is
 * classified: private to one program, a common (CCB) or executive (ExecB) block of the library,
 * a modeled BACnet block, or a CMnet block.
 */
public enum MblockClassification
{
    /**
     * One constant for each source named in the class comment.
     */
    MBLOCK_PRIVATE,
    MBLOCK_COMMON,
    MBLOCK_EXECB,
    MBLOCK_MODELED,
    MBLOCK_CMNET
}
