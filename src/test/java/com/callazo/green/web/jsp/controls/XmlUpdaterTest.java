/*
 * Fills one dataset with d1 and d2 and another with only d1, under the same id. A deletion of d2
 * is recorded on the first dataset. Its change set is processed against the second table, where d2
 * is already absent, and the script must still delete d2.
 */
package com.callazo.green.web.jsp.controls;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A live table's changes sent to the page as script: a row deleted on the server is deleted on the
 * page even when it has already left the current table.
 */
class XmlUpdaterTest
{
    @Test
    void deleteOfARowAlreadyGoneFromTheTableIsSent() throws Exception
    {
        // The relative "install" folder must be the product directory before any dataset is made.
        CJProductDirectories.init(new StandardCJDirectory(new File("install")));
        HierarchicalDataset before = new HierarchicalDataset();
        before.setId("devices");
        HierarchicalDataset now = new HierarchicalDataset();
        now.setId("devices");
        for (String id : new String[] { "d1", "d2" })
        {
            HierarchicalDatasetRow row = before.createRow(id);
            row.append(before.createCell("Name").setValue(id));
            before.append(row);
        }
        HierarchicalDatasetRow kept = now.createRow("d1");
        kept.append(now.createCell("Name").setValue("d1"));
        now.append(kept);
        // Both appended rows become the baseline, so the only pending change is the deletion
        // below.
        before.clearChanges();
        before.getCurrentTable().findHdsRow("d2").setAction(HierarchicalDatasetDescriptor.DELETE).setChanged(true);
        XmlChangeSet changes = before.getChanges();

        StringWriter script = new StringWriter();
        // processChanges writes into script, and its result must be true.
        assertTrue(new XmlUpdater().processChanges(changes, now.getCurrentTable(), script));
        assertTrue(script.toString().contains(".deleteNode('d2', null, true, true);"), script.toString());
    }
}
