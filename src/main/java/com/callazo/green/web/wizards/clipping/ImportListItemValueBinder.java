/*
 * Serves association values from ImportListItem objects held in memory rather than from core
 * nodes. Items are registered through setUniqueKey, whose returned key an association must carry
 * as its id; getValue and setValue look the item up by that id and throw when none is registered.
 */
package com.callazo.green.web.wizards.clipping;

import com.callazo.green.common.CJException;
import com.callazo.green.controller.proxy.ImportListItem;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;
import com.callazo.green.web.coreaccess.valuebinders.NoCoreNodeValueBinder;
import com.callazo.green.web.coreaccess.valuebinders.ValueBinder;

import java.util.Hashtable;

public class ImportListItemValueBinder extends ValueBinder implements NoCoreNodeValueBinder {
    /**
     * Hashtable to keep track of all the variables associated with this tree listing items
     */
    Hashtable<String,ImportListItem> itemHash = new Hashtable<String,ImportListItem>();

    public void setValue(Association assoc, String value) throws CJException {
        String id = assoc.getId();
        ImportListItem item = itemHash.get(id);

        // An unregistered id fails with error code 3000 rather than being ignored.
        if (item == null)
            throw new CJException(3000, "cannot find list item with primid = " + id);

        item.setValue(value);
    }

    public String getValue(Association assoc) throws CoreExpressionException {
        String id = assoc.getId();
        ImportListItem item = itemHash.get(id);

        if (item == null)
            throw new CoreExpressionException("cannot find list item with primid = " + id);
        
        return item.getValue();
    }

    public void setupAssociation(Association assoc) {
        ((SingleValuedAssociation)assoc).setValueType( (short) 1 );
        assoc.setWritable();
    }

    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        // Values change only through setValue, so there is nothing to poll for.
        return false;		// this is a closed world
    }

    /**
     * takes care of making the primid unique
   */
    public String setUniqueKey( ImportListItem item ) {
        // Appends the first unused counter to the item's key: with "node0" and "node1" taken, key
        // "node" gives "node2"; the bare key is never used, so the first item gets "node0".
        String id = item.getKey();
        int count;

        for (count = 0; itemHash.get(id + count) != null; count++)
            ;

        id = id + count;
        itemHash.put(id, item);
        return id;
    }
}
