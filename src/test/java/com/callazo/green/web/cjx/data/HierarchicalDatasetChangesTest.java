/*
 * Builds a three-row dataset, makes those rows the baseline, then records one changed cell, one
 * deletion and one addition. The resulting XmlChangeSet is walked in order and each row's id,
 * action and values are checked. The untouched row d3 must not appear.
 */
package com.callazo.green.web.cjx.data;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.StandardCJDirectory;
import com.callazo.green.web.cjx.transaction.XmlChange;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.transaction.XmlChangeValue;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The change set of a live table (the discovery tables', the web-app lists'), made with the
 * installed transform: an added row brings all its cells, a changed row only its changed cells, a
 * deleted row its action; the rows that did not change are left out, and the set is read back as
 * the tables' changes are.
 */
class HierarchicalDatasetChangesTest
{
    @Test
    void changeSetHoldsTheRowsThatChanged() throws Exception
    {
        // Points the product directories at the relative "install" folder before any dataset is
        // built, so the test depends on the working directory holding it.
        CJProductDirectories.init(new StandardCJDirectory(new File("install")));
        HierarchicalDataset table = new HierarchicalDataset();
        table.setId("devices");
        for (String id : new String[] { "d1", "d2", "d3" })
        {
            HierarchicalDatasetRow row = table.createRow(id);
            row.append(table.createCell("Name").setValue(id.toUpperCase()));
            row.append(table.createCell("State").setValue("found"));
            table.append(row);
        }
        // Makes the three appended rows the baseline; hasChanges being false shows that none of
        // them is still pending.
        table.clearChanges();
        assertFalse(table.hasChanges());

        HierarchicalDatasetRow d1row = table.getCurrentTable().findHdsRow("d1");
        // Both the cell and its row are flagged; the change for d1 then carries only the State
        // value, not the unchanged Name.
        d1row.getCell("State").setValue("downloading").setChanged(true);
        d1row.setChanged(true);
        // A deletion is marked by the DELETE action plus the changed flag, with no cell edits, so
        // its change carries no values.
        table.getCurrentTable().findHdsRow("d2").setAction(HierarchicalDatasetDescriptor.DELETE).setChanged(true);
        HierarchicalDatasetRow added = table.createRow("d4");
        added.append(table.createCell("Name").setValue("D4"));
        added.append(table.createCell("State").setValue("found"));
        // The new row gets the ADD action and is flagged before it is appended to the table.
        added.setAction(HierarchicalDatasetDescriptor.ADD).setChanged(true);
        table.append(added);

        XmlChangeSet changes = table.getChanges();
        assertEquals("devices", changes.getTableId(), changes.toString());
        List<XmlChange> rows = new ArrayList<>();
        // The linear iterator yields the changes in the order d1, d2, d4, which the index-based
        // checks below rely on.
        for (Iterator<?> i = changes.getLinearChangeListIterator(); i.hasNext(); )
            rows.add((XmlChange) i.next());
        assertEquals(3, rows.size(), changes.toString());
        assertEquals("d1", rows.get(0).getId());
        // A row with only cell edits has a null action, while a deletion and an addition report
        // "deleted" and "added".
        assertNull(rows.get(0).getAction());
        XmlChangeValue[] d1 = rows.get(0).getLinearValueList();
        assertEquals(1, d1.length, changes.toString());
        assertEquals("State", d1[0].getPrimitiveId());
        assertEquals("downloading", d1[0].getPrimitiveValue());
        assertEquals("d2", rows.get(1).getId());
        assertEquals("deleted", rows.get(1).getAction());
        assertEquals(0, rows.get(1).getLinearValueList().length);
        assertEquals("d4", rows.get(2).getId());
        assertEquals("added", rows.get(2).getAction());
        // An added row brings both of its cells, Name and State.
        assertEquals(2, rows.get(2).getLinearValueList().length, changes.toString());
    }
}
