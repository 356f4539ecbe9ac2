/*
 * Lists the known compile versions, each tied to a float so that versions compare by number, and
 * converts between them and text such as 4.0. get matches text against toString output, which uses
 * a US number format with at least one fraction digit. isBefore and isAfter compare the floats,
 * and the static list helpers return every version except Unknown.
 */
package com.callazo.logicbuilder.foundation.microblock.compiler;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public enum CompileVersion {

    // Note that we are using floats instead of strings to identify the microblock versions in this enum because it allows us to make comparisons between versions

    Unknown(-99.0f),
    ThreeZero(3.0f),
    FourZero(4.0f),
    FiveZero(5.0f),
    Gen5(6.0f);

    float version;
    private static NumberFormat numberInstance;

    static {
        // A fixed locale, so the text form is "3.0" whatever the default locale is.
        numberInstance = NumberFormat.getNumberInstance(Locale.US);
        numberInstance.setMinimumFractionDigits(1);
    }

    CompileVersion(float version) {
        this.version = version;
    }

    /**
     * Gives text such as 3.0 for ThreeZero and -99.0 for Unknown; get relies on exactly this text.
     */
    public String toString() {
        return numberInstance.format(version);
    }

    /**
     * Exact text match against each constant's toString, so 4.0 finds FourZero while 4 or 4.00
     * return null, as do null and unknown text.
     */
    public static CompileVersion get(String microblockVersionString) {
        if (microblockVersionString == null) {
            return null;
        }

        CompileVersion[] microblockVersionEnums = values();
        for (int i = 0; i < microblockVersionEnums.length; i++) {
            CompileVersion microblockVersionEnum = microblockVersionEnums[i];
            if (microblockVersionEnum.toString().equals(microblockVersionString)) {
                return microblockVersionEnum;
            }
        }
        return null;
    }

    /**
     * A null argument gives false here and in isAfter, so a comparison with null never reports an
     * order.
     */
    public boolean isBefore(CompileVersion compileVersion) {
        if (compileVersion == null) {
            return false;
        }

        return this.version < compileVersion.version;
    }

    public boolean isAfter(CompileVersion compileVersion) {
        if (compileVersion == null) {
            return false;
        }

        return this.version > compileVersion.version;
    }

    /**
     * Builds a fresh mutable list in declaration order with Unknown removed, so callers may change
     * it freely.
     */
    public static List<CompileVersion> valuesMinusUnknownCompileVersion() {
        List<CompileVersion> versions = new ArrayList<CompileVersion>();
        versions.addAll(Arrays.asList(values()));
        versions.remove(Unknown);
        return versions;
    }

    /**
     * Orders by the float values, not by declaration order, giving ThreeZero, FourZero, FiveZero,
     * Gen5. The comparator returns 0 only for equal floats.
     */
    public static List<CompileVersion> valuesMinusUnknownCompileVersionSorted() {
        List<CompileVersion> versions = valuesMinusUnknownCompileVersion();
        Collections.sort(versions, new Comparator<CompileVersion>() {
            public int compare(CompileVersion version1, CompileVersion version2) {
                if (version1.isBefore(version2)) {
                    return -1;
                }
                if (version1.isAfter(version2)) {
                    return 1;
                }
                return 0;
            }
        });

        return versions;
    }
}
