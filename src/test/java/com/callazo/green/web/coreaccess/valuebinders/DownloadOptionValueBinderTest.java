/*
 * Begins a licensed state, creates a system with one bare site node of type 105, and checks how
 * the download option binder handles that site. Setting option to true and grouping to null must
 * validate as the shared VALID instance and store FULL_SOURCE as the site's download options.
 */
package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.LicensedState;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseServer;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreTestSystems;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.ValidationDetails;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The download option of a network site, as its dialog sets it, behind the licence check.
 */
class DownloadOptionValueBinderTest
{
    @BeforeAll
    static void system() throws Exception
    {
        // The three-argument begin is used, with no product config string.
        LicensedState.begin("WC", "WS", "8.0");
        CoreTestSystems.enter();
        CoreTestSystems.create("dlopt");
        CoreDatabaseServer.open("dlopt", false, true, CoreDatabaseServer.TOOLS_MODE);
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            // The site is created with no children and committed; the binder works on that node
            // directly.
            session.getExpectedNode("/trees/network").createChild((short) 105, "site");
            session.commit();
        }
    }

    @AfterAll
    static void back()
    {
        CoreTestSystems.leave();
    }

    @Test
    void theSiteItselfNeedsNoGrouping() throws Exception
    {
        try (CoreDataSession session = CoreDataSession.open(CoreDataSession.OPEN_WRITABLE))
        {
            CoreNode site = session.getExpectedNode("/trees/network/site");
            DownloadOptionValueBinder binder = new DownloadOptionValueBinder(site);
            SingleValuedAssociation option = new SingleValuedAssociation("option", "option", binder);
            // Both associations share one binder, named "option" and "grouping".
            SingleValuedAssociation grouping = new SingleValuedAssociation("grouping", "grouping", binder);
            binder.setValue(option, "true");
            // No grouping is given, the case of the site itself.
            binder.setValue(grouping, null);
            // assertSame requires the shared VALID constant, not just an equal result.
            assertSame(ValidationDetails.VALID, binder.validate(option, "true"));
            // Option true is stored on the site as FULL_SOURCE.
            assertEquals("FULL_SOURCE", site.getAttribute(CoreNode.DOWNLOAD_OPTIONS));
        }
    }
}
