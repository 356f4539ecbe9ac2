/*
 * Checks that fields split from a model number string become DownloadDetails parameter overrides,
 * grouped per instance number.
 */
package com.callazo.opentools.publicapi.executescript;

import com.callazo.opentools.publicapi.modelnumber.ParseHelper;

import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class DownloadDetailsTest
{
    /** Job 25: fields of a model number become download overrides, grouped per instance. */
    @Test
    void modelNumberFieldsBecomeOverridesPerInstance()
    {
        // The trailing semicolon adds no empty third field, as the array check shows.
        String[] fields = ParseHelper.tokenizeString("RTU-2;HEAT;", ";");
        assertArrayEquals(new String[]{"RTU-2", "HEAT"}, fields);

        DownloadDetails details = new DownloadDetails();
        details.setModelName(fields[0]);
        // Added without an instance number, this override is expected under key 1 in the map
        // below.
        details.addParameterOverride("~mode", fields[1]);
        // Instance 2 gets a set of its own, which makes two keys in all.
        details.addParameterOverride(2, "~mode", "COOL");

        Map<Integer, HashSet<ParameterOverride>> overrides = details.getParameterOverrides();
        assertEquals(2, overrides.size());
        assertEquals("HEAT", overrides.get(1).iterator().next().getOverrideValue());
        assertEquals("COOL", overrides.get(2).iterator().next().getOverrideValue());
    }
}
