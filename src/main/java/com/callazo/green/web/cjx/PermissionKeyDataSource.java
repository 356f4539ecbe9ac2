/*
 * Presents the permission keys, both current and expired, as rows of expiry, name, author, note
 * and validity, and keeps that table in step with the key files. A file-change listener,
 * registered in the constructor and removed in close, calls refresh and then tells the associator
 * this datasource changed. refresh marks rows whose key is gone for deletion, and adds or updates
 * a row for each key. getValue also refreshes before it serializes. refresh, getValue, getChanges
 * and setValueImpl all synchronize on the instance. Deleting a row deletes its key file, and when
 * client changes complete the key set is reloaded and the file helper is notified.
 */
package com.callazo.green.web.cjx;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.foundation.permissions.Key;
import com.callazo.green.common.foundation.permissions.Keys;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.ui.CJFileHelper;
import com.callazo.green.core.ui.CJFileType;
import com.callazo.green.web.cjx.data.AbstractDataSourceCallbackException;
import com.callazo.green.web.cjx.data.HierarchicalDataset;
import com.callazo.green.web.cjx.data.HierarchicalDatasetCell;
import com.callazo.green.web.cjx.data.HierarchicalDatasetDescriptor;
import com.callazo.green.web.cjx.data.HierarchicalDatasetRow;
import com.callazo.green.web.cjx.data.HierarchicalDatasetTable;
import com.callazo.green.web.cjx.data.QueryParameters;
import com.callazo.green.web.cjx.transaction.OperationDelete;
import com.callazo.green.web.cjx.transaction.XmlChangeSet;
import com.callazo.green.web.cjx.xml.IdGenerator;
import com.callazo.green.web.cjx.xml.XmlTemplate;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.PrimitiveAssociator;
import com.callazo.green.web.coreaccess.PrimitiveBinder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PermissionKeyDataSource extends AbstractDataSource
{
    /**
     * Runs on each permission-key file change. It refreshes the table first, so the associator is
     * only told of the change after the rows are up to date.
     */
    CJFileHelper.FileChangeListener fileListener = new CJFileHelper.FileChangeListener()
    {
        public void fileChanged()
        {
            refresh();
            markAsChanged();
        }
    };

    /**
     * Supplies the ids of rows created for newly found keys.
     */
    IdGenerator idGen = new IdGenerator("xp");
    /**
     * Uses the default pattern and default locale, not the operator locale used for the messages
     * below.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat();

    /**
     * These three stay empty until the constructor looks them up in the operator's locale.
     */
    String idNotInListErrorMessage = "";
    String expiredMessage = "";
    String neverExpiresMessage = "";

    public PermissionKeyDataSource(XmlTemplate dataDefinitionTemplate, PrimitiveAssociator primBinder)
    {
        super(dataDefinitionTemplate, primBinder);

        // This registration is paired with the removal in close.
        CJFileType.permissionskey.getHelper().addFileChangeListener(fileListener);

        // The locale comes from the operator of the session that owns the associator's node.
        Locale locale = primBinder.getNode().getSession().getUserSession().getOperator().getUserLocale();

        PropertyResource resource = new com.callazo.green.common.PropertyResource(locale, "StaticText");
        idNotInListErrorMessage = resource.lookup("Permission_key_not_for_this_license");
        expiredMessage = resource.lookup("Expired");
        neverExpiresMessage = resource.lookup("Never");
    }

    private void refresh()
    {
        // Locks the same monitor as getValue, getChanges and setValueImpl. The lock is reentrant,
        // so getValue's nested call does not block.
        synchronized (this)
        {
            // Rows for vanished keys are marked before rows are added or updated for existing
            // keys.
            handleRemovedKeys();
            handleAddedKeys();
        }
    }

    /** Mark rows in our table whose key no longer exists for deletion */
    private void handleRemovedKeys()
    {
        HierarchicalDatasetTable table = getDatasourceHds().getCurrentTable();
        int numRows = table.rowCount();
        for (int k = 0; k < numRows; k++)
        {
            // Rows are visited by position, up to the row count taken once before the loop.
            HierarchicalDatasetRow row = table.findHdsRowByPosition(k);
            try {
                // A row with no name cell is only reported. A row whose name matches no current or
                // expired key is flagged changed with the DELETE action.
                String name = row.getCell("name").getValue();
                try {
                    getKeyByName(name);
                } catch (CellNotFoundException e) {
                    row.setChanged(true);
                    row.setAction(HierarchicalDatasetDescriptor.DELETE);
                }
            } catch (CellNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /** check to see if there are any file keys not in our table */
    private void handleAddedKeys()
    {
        // For each key, a row with the same name is reused; otherwise a new row is appended.
        // updateRow then fills its cells.
        for (Key key : getAllKeys())
        {
            HierarchicalDatasetRow row = null;
            try {
                // Check to see if it's already in the table
                row = getRowByName(key.getName());
            } catch(CellNotFoundException e) {
                // If not, it's a new key, so lets add it.
                row =createRow(getDatasourceHds());
            }
            updateRow(key, row);
        }

    }

    @Override
    public boolean deleteRowCallback(OperationDelete atomicDeleteTransaction, HierarchicalDatasetRow currentRow) throws AbstractDataSourceCallbackException
    {
        try {
            // A missing name cell or an unknown key both end in CellNotFoundException. In that
            // case nothing is deleted, but the callback still returns true, as it does in every
            // case.
            String name = currentRow.getCell("name").getValue();
            Key key = getKeyByName(name);  
            key.getFile().delete();
        } catch(CellNotFoundException e)
        {
            // no matching cell or key, so there is nothing to delete
        }

        return true;
    }

    @Override
    public void changesCompleteCallback(XmlChangeSet changesApplied, HierarchicalDatasetTable table)
    {
        // The key set is reloaded first, and then the same file helper the listener is registered
        // with is notified.
        Keys.reload();
        CJFileType.permissionskey.getHelper().notifyOfFileChange();
    }

    /** tell the associator that one of our values has changed */
    private void markAsChanged()
    {
        // The list holds only this datasource's id. The cast requires the associator to be a
        // PrimitiveBinder.
        List changed = new ArrayList();
        changed.add(getDatasourceId());
        ((PrimitiveBinder) getAssociator()).changedPrimIds(changed);
    }

    @Override
    public XmlChangeSet getChanges()
    {
        synchronized(this)
        {
            return getDatasourceHds().getChanges();
        }
    }

    @Override
    protected void setValueImpl(Association assoc, XmlChangeSet changeSetFromClient) throws AbstractDataSourceException
    {
        synchronized(this)
        {
            getDatasourceHds().applyChanges(changeSetFromClient, getDatasourceHds().getCurrentTable());
        }
    }

    @Override
    public String getValue(Association assoc)
    {
        // The plain form always returns null; content is served only through the query-parameter
        // form.
        return null;
    }

    @Override
    public String getValue(Association assoc, QueryParameters qparms) throws CoreExpressionException {
        synchronized(this)
        {
            // The table is refreshed, pending changes are cleared, and then the dataset is
            // serialized.
            refresh();
            clearChanges();
            return getDatasourceHds().asPrettyPrunedXml(HierarchicalDataset.DELAYED_NODES);
        }
    }

    private HierarchicalDatasetRow createRow(HierarchicalDataset set)
    {
        // A new row is flagged ADD and changed, with all six cells empty and changed, and is
        // appended before updateRow fills it.
        HierarchicalDatasetRow row = set.createRow(idGen.generateId(), false);
        row.setAction(HierarchicalDatasetDescriptor.ADD);
        row.setChanged(true);

        row.append(set.createCell("expires")).setChanged(true);
        row.append(set.createCell("name")).setChanged(true);
        row.append(set.createCell("author")).setChanged(true);
        row.append(set.createCell("note")).setChanged(true);
        row.append(set.createCell("valid")).setChanged(true);
        row.append(set.createCell("invalid_msg")).setChanged(true);
        set.append(row);

        return row;
    }

    private void updateRow(Key key, HierarchicalDatasetRow row)
    {
        // For the expiry cell, an expired key shows the expired message. A null expiration shows
        // the never message. Otherwise the expiration time is formatted with dateFormat.
        boolean expired = Key.hasExpired(key);
        if (expired) {
            {
                setCellValue("expires", expiredMessage, row);
            }
        }
        else if (key.getExpiration() == null)
        { // never expires
            setCellValue("expires", neverExpiresMessage, row);
        }
        else
        {
            setCellValue("expires", dateFormat.format(key.getExpiration().getTime()), row);
        }
        setCellValue("name", key.getName(), row);
        // When the author display is "*protected*", the author cell keeps its previous value,
        // which stays empty for a new row.
        if (!key.getAuthorNameDisplay().equals("*protected*"))
        {
            setCellValue("author", key.getAuthorNameDisplay(), row);
        }
        setCellValue("note", key.getNotes(), row);


        // A key is valid only if it is unexpired and allowed. An unexpired, disallowed key gets
        // "invalid" plus the not-for-this-license message. An expired but allowed key gets
        // "invalid" and no message is set.
        boolean allowed = Manager.isAllowedKey(key);
        boolean will_run = (!expired && allowed);

        setCellValue("valid", will_run ? "valid" : "invalid", row);
        if (!allowed)
            setCellValue("invalid_msg", idNotInListErrorMessage, row);
    }

    private void setCellValue(String name, String value, HierarchicalDatasetRow row)
    {
        try {
            HierarchicalDatasetCell cell = row.getCell(name);
            // Only differing values are written and flagged, so a refresh with no real change
            // leaves the cells unflagged.
            if (stringsAreDifferent(cell.getValue(), value))
            {
                cell.setValue(value);
                cell.setChanged(true);
            }
        } catch (CellNotFoundException e) {
            // cell doesn't exist, so don't do anything
        }
    }

    /**
     * Null-safe inequality: null and null count as equal, while null and "" differ.
     */
    private boolean stringsAreDifferent(String first, String second) {
        if (first == null)
            return second != null;
        else
            return !first.equals(second);
    }

    private HierarchicalDatasetRow getRowByName(String name) throws CellNotFoundException
    {
        // Finds the row whose name cell equals name. A null result becomes CellNotFoundException,
        // which handleAddedKeys treats as a new key.
        HierarchicalDatasetRow row = getDatasourceHds().getCurrentTable().findHdsRowByValue("name", name);
        if (row == null)
            throw new CellNotFoundException("Could not find cell");
        return row;
    }

    /**
     * Scans current keys and then expired keys; if names repeat, the first match wins.
     */
    private Key getKeyByName(String name) throws CellNotFoundException {
        for (Key key : getAllKeys())
        {
            if (key.getName().equals(name))
                return key;
        }
        throw new CellNotFoundException("Could not find key");
    }

    private List<Key> getAllKeys()
    {
        // Builds a new list on each call, with current keys followed by expired keys.
        List<Key> keys = new ArrayList<Key>();
        keys.addAll(Keys.getKeys());
        keys.addAll(Keys.getExpiredKeys());
        return keys;
    }

    @Override
    public void close()
    {
        // Unregisters the listener, so file changes no longer refresh this instance.
        CJFileType.permissionskey.getHelper().removeFileChangeListener(fileListener);
    }
}
