/*
 * Checks that an ImmutablePropertyNode built with true orders its children by reference-name. A
 * child without that attribute comes after the named ones.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.tabpanes.propertyeditor.propertytree;

import com.callazo.logicbuilder.foundation.microblock.Property;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sorted children of a property tree node, by reference-name, when some children have none.
 */
class ImmutablePropertyNodeTest
{
    @Test
    void sortsNamedChildrenAroundUnnamedOnes()
    {
        Property parent = new Property();
        parent.setName("BAV");
        parent.createChild("REAL").setAttribute("reference-name", "b");
        // This child has no reference-name, so reading the attribute below gives null.
        parent.createChild("REAL");
        parent.createChild("REAL").setAttribute("reference-name", "a");

        ImmutablePropertyNode node = new ImmutablePropertyNode(parent, true);

        List<String> names = new ArrayList<>();
        for (int index = 0; index < node.getChildCount(); index++)
            names.add(((ImmutablePropertyNode) node.getChildAt(index)).getProperty().getAttribute("reference-name"));
        // Children were added as b, unnamed, a; the node lists a, b, then the unnamed one.
        assertEquals(Arrays.asList("a", "b", null), names);
    }
}
