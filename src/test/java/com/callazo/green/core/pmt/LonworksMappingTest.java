/*
 * Creates a test system and opens its database in tools mode. In one writable session it builds an
 * equipment node with three LonWorks mapping contexts, then reads them back through
 * PMTUtility.getLonworksMappings. mapping lays out the tree each context needs: a context body
 * holding an snvt_type value and an element list. The test checks the SnvtType resolved from each
 * stored number and the element name keys, in the order the contexts were created.
 */
package com.callazo.green.core.pmt;

import com.callazo.green.common.foundation.pmt.snvt.SnvtType;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The LonWorks mappings of a piece of equipment name their network variable types by the standard
 * SNVT numbers the logic tool stores (SNVT_switch 95 with its value and state elements,
 * SNVT_temp_p 105); a number that is no known type reads as Select.
 */
class LonworksMappingTest
{
    /**
     * enter, create and open must run in this order, because the database can only be opened once
     * the system exists.
     */
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("lonmap");
        CoreDatabaseServer.open("lonmap", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        // leave undoes enter after all tests.
        CoreTestSystems.leave();
    }

    private static void mapping(CoreNode contexts, String name, int snvtNumber, int elements) throws Exception
    {
        CoreNode body = contexts.createChild((short) 4, name).createChild((short) 4, "context_body");
        // The SNVT number is stored as the string value of the snvt_type child.
        body.createChild((short) 4, "sltanvpars").createChild((short) 402, "snvt_type").setValueString(Integer.toString(snvtNumber));
        CoreNode list = body.createChild((short) 4, "element_list");
        for (int i = 0; i < elements; i++)
            list.createChild((short) 407, i == 0 ? "element" : "element" + i);
    }

    @Test
    void snvtTypesByNumber() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // Nothing is committed; the mappings are read back inside the same session.
            CoreEquipmentNode equipment = (CoreEquipmentNode) session.getExpectedNode("/trees/geographic").createChild((short) 207, "ahu");
            // an equipment is stored with its control program (it is a delta master of its definition)
            equipment.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "ahu").getPath());
            CoreNode contexts = equipment.createChild((short) 4, "cpmeta").createChild((short) 4, "context_list");
            mapping(contexts, "lon_snvt1", 95, 2);
            mapping(contexts, "lon_snvt2", 105, 1);
            // Number 2 is expected to resolve to Select.
            mapping(contexts, "lon_snvt3", 2, 1);

            List<SnvtType> types = new ArrayList<>();
            List<String> elements = new ArrayList<>();
            for (ILonworksMapping lon : PMTUtility.getLonworksMappings(equipment))
            {
                types.add(lon.getSnvtType());
                for (IElementMapping element : lon.getElements())
                    elements.add(element.getNameKey());
            }
            assertEquals(List.of(SnvtType.SNVT_switch, SnvtType.SNVT_temp_p, SnvtType.Select), types);
            // The mapping for 95 gives two keys (Value, State), and each single-element mapping
            // gives one Value key, for four in all.
            assertEquals(List.of("snvt.element.Value", "snvt.element.State", "snvt.element.Value", "snvt.element.Value"), elements);
        }
    }
}
