/*
 * Dialog for editing replication properties, which passes its parent window and its own class to
 * the threaded properties editor dialog base.
 */
package com.callazo.green.config.ui.replication;

import com.callazo.green.toolscommon.properties.swing.properties.ThreadedSwingPropertiesEditorDialog;

import java.awt.Window;

public class ReplicationDialog extends ThreadedSwingPropertiesEditorDialog
{
    public ReplicationDialog(Window parent)
    {
        super(parent, ReplicationDialog.class);
    }
}
