package com.callazo.logicbuilder.foundation;

/**
 * Indicates the classification of the error being held.
 */
public enum ErrorClassification
{
    General,                    // no special classification
    /**
     * Reported by subclasses that override getClassification; the base returns General.
     */
    SpecialOverridableCompile   // Special classification for compiling restricted microblocks, overridable.
}
