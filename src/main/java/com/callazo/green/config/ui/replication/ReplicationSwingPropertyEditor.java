package com.callazo.green.config.ui.replication;

import com.callazo.green.config.foundation.services.replication.BasicReplicationEditor;
import com.callazo.green.toolscommon.properties.swing.properties.PropertiesSwingEditor;

/**
 * Swing based type-specific base class of a replication properties editor.
 */
public interface ReplicationSwingPropertyEditor<Editor extends BasicReplicationEditor> extends PropertiesSwingEditor<Editor>
{
}
