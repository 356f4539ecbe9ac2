/*
 * Checks CoreDataEntry's reference name validation: giving a node a name its sibling already uses
 * throws CJDataValueException, while an unused name passes.
 */
package com.callazo.green.web.data;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The check of a new reference name for a node.
 */
class CoreDataEntryTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("dataentry");
        CoreDatabaseServer.open("dataentry", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void aNodeTakesAnUnusedNameButNotItsSiblings() throws Exception
    {
        try (CoreDataSession cs = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode network = cs.getExpectedNode("/trees/network");
            // Neither child is committed, so the check has to see names created earlier in the
            // same open session.
            network.createChild((short) 4, "first");
            CoreNode second = network.createChild((short) 4, "second");
            CoreDataEntry entry = new CoreDataEntry(second, null);
            assertThrows(CJDataValueException.class, () -> entry.validateReferenceName(second, "first"));
            // No assertion follows; the check passes when validateReferenceName returns without
            // throwing.
            entry.validateReferenceName(second, "third");
        }
    }
}
