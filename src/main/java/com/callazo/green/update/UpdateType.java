package com.callazo.green.update;

/**
 * The kinds of update file. The constant name is what a manifest's TYPE element holds.
 */
public enum UpdateType
{
    /**
     * Names are stored and parsed with valueOf, so renaming a constant breaks stored records.
     */
    Patch,
    ServicePack,
    Drivers,
    LangPack,
    Image,
    Help
}
