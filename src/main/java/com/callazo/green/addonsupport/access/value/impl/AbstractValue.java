/*
 * Holds the freshness and write-permission checks shared by value implementations that wrap core
 * nodes.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.field.FieldDataSession;

public abstract class AbstractValue
{
    protected void makeFresh(CoreNodeWrapper node) throws StaleValueException
    {
        try
        {
            FieldDataSession fieldDataSession = node.getSession().getFieldDataSession();
            // With no field data session, or a deferred one, no refresh is attempted and the
            // current value counts as fresh. Otherwise makeFresh(1) must report success, or a
            // StaleValueException follows.
            if ((fieldDataSession == null || fieldDataSession.isDeferred())
                || node.makeFresh(1))
                return;
            throw new StaleValueException("Cannot make fresh");
        } catch (CJException e)
        {
            // Lower-level failures during the refresh are rethrown as stale, with the cause kept.
            throw new StaleValueException("Cannot make fresh", e);
        }
    }

    protected void checkWriteAccess(CoreNodeWrapper node) throws WritePrivilegeException, ReadOnlyException
    {
        // Read-only is tested before privileges, so a read-only node without edit rights reports
        // ReadOnlyException.
        if (node.getIsReadOnly())
            throw new ReadOnlyException("Access to '" + node.getPath() + "' is read only");
        if (!node.hasEditPriv())
            throw new WritePrivilegeException("Insufficient privileges to write to '" + node.getPath() + "'");
    }

    protected boolean isWritable(CoreNodeWrapper node)
    {
        return !node.getIsReadOnly() && node.hasEditPriv();
    }
}
