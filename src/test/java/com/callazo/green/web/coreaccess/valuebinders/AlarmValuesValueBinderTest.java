/*
 * Opens a fresh core database in tools mode for the class and checks that a failed write through
 * AlarmValuesValueBinder leaves the list's existing children in place. The list's definition has
 * children a and b, while the list itself holds only a, set to 3.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.web.coreaccess.PrimitiveAssociation;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The alarm values of a list, written as one comma separated string.
 */
class AlarmValuesValueBinderTest
{
    @BeforeAll
    static void system() throws Exception
    {
        // enter comes before create and open, and leave in back() ends it, bracketing every test
        // of the class.
        CoreTestSystems.enter();
        CoreTestSystems.create("alarmvals");
        CoreDatabaseServer.open("alarmvals", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void aListThatCannotBeWrittenKeepsItsValues() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode network = session.getExpectedNode("/trees/network");
            CoreNode definition = network.createChild((short) 4, "def");
            definition.createChild((short) 4, "a");
            definition.createChild((short) 4, "b");
            CoreNode list = network.createChild((short) 4, "list");
            list.setAttribute(CoreNode.DEFINITION, definition.getPath());
            list.createChild((short) 4, "a").setValueString("3");
            session.commit();
            AlarmValuesValueBinder binder = new AlarmValuesValueBinder();
            PrimitiveAssociation assoc = new PrimitiveAssociation("v", list.evalToExpInfo("."), binder);
            assertThrows(CJRuntimeException.class, () -> binder.setValue(assoc, "5"));
            // getIsAbsent being false shows child a survived the rejected write, so the binder did
            // not clear the list's values before failing.
            assertFalse(list.getExpectedChild("a").getIsAbsent());
        }
    }
}
