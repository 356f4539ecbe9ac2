/*
 * Caches the remote file management flag in a static field. Writes with the matching key refresh
 * it, and isEnabled lazily reads the stored attribute on first use, treating a database error as
 * disabled.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;

public class RemoteFileManagementEnablePostWriteHandler implements PostWriteHandler {

    private static Boolean isEnabled = null;

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg) {
        if (handlerKey.equalsIgnoreCase("remote_file_management_enable")) {
            // Missing values read as false through the default argument.
            isEnabled = node.asBoolean().getValue(false);
        }
    }

    public static boolean isEnabled() {
        // Null means not yet loaded; once set, later calls return the cached value without reading
        // the database.
        if (isEnabled == null) {
            try {
                isEnabled = CoreDataSession.getBooleanAttribute("/trees/config/system/uisettings/remotefilemanagementenabled", CoreNode.VALUE, false);
            } catch (CoreDatabaseException e) {
                // A failed read is cached as false, so it is not retried unless a write with the
                // key updates the field.
                isEnabled = false;
            }
        }
        return isEnabled;
    }
}
