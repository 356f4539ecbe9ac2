/*
 * Builds one equipment node, vav1, on a new system and checks that an overrides document whose REF
 * names vav2 is rejected by EquipmentImportHelper with a CJException. The system is created and
 * opened once for the class, and the writable session stays open until the check ends.
 */
package com.callazo.green.core.utility;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.StringReader;

import static org.junit.jupiter.api.Assertions.*;

/** An equipment overrides file (ERL import) is applied only to the equipment instance it names. */
class EquipmentImportHelperTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("erlimport");
        CoreDatabaseServer.open("erlimport", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void overridesOfAnotherInstanceAreRefused() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The clone of the new-equipment definition is named vav1 and gets the vav control
            // program as its definition. The commit stores it before the import runs.
            CoreNode vav = CloneNodeHelper.createChildByClone(session.getExpectedNode("/trees/geographic"), "/defs/master/bacnet/new_equipment", "vav1", true);
            vav.setAttribute(CoreNode.DEFINITION, CoreTestSystems.controlProgram(session, "vav").getPath());
            session.commit();

            Document overrides = new SAXBuilder().build(new StringReader(
                    "<EQUIPMENT-OVERRIDES><REF>vav2</REF><DEFINITION>vav</DEFINITION></EQUIPMENT-OVERRIDES>"));
            // The message is matched by its start only, since the text after that prefix is not
            // fixed here.
            CJException e = assertThrows(CJException.class, () -> EquipmentImportHelper.processDocument(overrides, vav));
            assertTrue(e.getMessage().startsWith("Input does not match equipment instance name"), e.getMessage());
        }
    }
}
