/*
 * Checks which ice labels of a category count as non-selected, with and without following links
 * from the selected ice.
 */
package com.callazo.salamander.foundation.project;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ICECategoryTest
{
    /** The non-selected labels are the opposite of the selected ices, with and without links. */
    @Test
    void nonSelectedLabelsMatchSelection()
    {
        ICECategory category = new Equipment("unit", "type", "1").addIceCategory("fan", "Fan", true, true, true);
        // "on" is the only ice added with its first flag true, which the expectations treat as the
        // selected one.
        ICE on = category.addIce("on", "On", true, false, false, true, true, false);
        category.addIce("linked", "Linked", false, false, false, true, true, false);
        category.addIce("off", "Off", false, false, false, true, true, false);
        on.addLink(new Link(Link.INCLUDE, "on", "linked"));

        assertEquals(List.of("linked", "off"), category.getNonSelectedIceLabels(false));
        // With links followed, "linked" is dropped because the selected "on" includes it, leaving
        // only "off".
        assertEquals(List.of("off"), category.getNonSelectedIceLabels(true));
    }
}
