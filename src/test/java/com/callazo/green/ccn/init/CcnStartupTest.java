/*
 * Checks CCN start-up in a single test on a tools-mode test system. The test first inspects the
 * ordered list of definition fixups, then starts a system with one CCN site. After a second CCN
 * site is added, the same start-up call must fail.
 */
package com.callazo.green.ccn.init;

import com.callazo.green.common.service.CJServiceStartupException;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixup;
import com.callazo.green.core.data.fixup.EquipmentDefinitionFixupFactory;
import com.callazo.green.core.data.fixup.ResortDefinition;
import com.callazo.green.core.main.Core;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Opening a system runs the CCN initializer by name, which puts the CCN definition fixups in place
 * (the table link just before the resort); the CCN startup, called by name as the core does, lets a
 * CCN system with one CCN site open and refuses one with two under the single-site licence.
 */
class CcnStartupTest
{
    @BeforeAll
    static void system() throws Exception
    {
        CoreTestSystems.enter();
        CoreTestSystems.create("ccn1");
        CoreDatabaseServer.open("ccn1", false, true, CoreDatabaseServer.TOOLS_MODE);
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void initializerAndStartupRunByName() throws Exception
    {
        // Integer.MAX_VALUE asks for the fixups of the highest possible server revision.
        List<EquipmentDefinitionFixup> fixups = EquipmentDefinitionFixupFactory.collectFixupsForServerRevision(Integer.MAX_VALUE);
        int link = indexOf(fixups, CcnTableLink.class);
        assertTrue(link >= 0);
        // Order matters here: the fixup right after the table link must be the resort.
        assertEquals(ResortDefinition.class, fixups.get(link + 1).getClass());
        assertTrue(indexOf(fixups, CcnEquipmentDefinitionFixup.class) >= 0);

        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // use_ccn is switched on together with the first site, before the first start-up.
            session.getExpectedNode("/trees/config/system/ccn_settings/use_ccn").setValueString("true");
            addCcnSite(session, "site1");
            session.commit();
        }
        Core.invokeViaReflection("com.callazo.green.ccn.init.CcnStartupHelper", "startupCcnSystem");

        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            addCcnSite(session, "site2");
            session.commit();
        }
        // The call goes through reflection, so the refusal arrives as an InvocationTargetException
        // whose cause is the service start-up exception.
        InvocationTargetException refused = assertThrows(InvocationTargetException.class,
                () -> Core.invokeViaReflection("com.callazo.green.ccn.init.CcnStartupHelper", "startupCcnSystem"));
        assertInstanceOf(CJServiceStartupException.class, refused.getCause());
    }

    private static void addCcnSite(CoreDataSession session, String name) throws Exception
    {
        // A CCN site is a type-105 node under /trees/network with a type-599 ccngroup child, the
        // same shape the gateway test builds.
        CoreNode site = session.getExpectedNode("/trees/network").createChild((short) 105, name);
        site.createChild((short) 599, "ccngroup");
    }

    /**
     * Compares exact classes, not subclasses, and returns -1 when there is no match, which the
     * link assertion rejects.
     */
    private static int indexOf(List<EquipmentDefinitionFixup> fixups, Class<?> type)
    {
        for (int i = 0; i < fixups.size(); i++)
            if (fixups.get(i).getClass() == type)
                return i;
        return -1;
    }
}
