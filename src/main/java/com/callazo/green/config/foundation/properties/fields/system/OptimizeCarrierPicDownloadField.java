/*
 * Edits whether downloads are optimized for PIC controllers. Reading and writing the setting are
 * both delegated to OptimizeDownloadSettings on the site node instead of going through a node path
 * here.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.utility.OptimizeDownloadSettings;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Editor field.
 */
public class OptimizeCarrierPicDownloadField extends AbstractBooleanEditorCoreNodeField 
{
  public OptimizeCarrierPicDownloadField(boolean isEditable) {
    super(isEditable);
  }

  @Override
  public String getFieldName() {
    return "Optimize download for Open PIC controllers";
  }

  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) 
  {
    // The node passed in must be a CoreSiteNode, or this cast throws ClassCastException. A new
    // settings helper is made on each call.
    boolean val = new OptimizeDownloadSettings().isOptimizePics((CoreSiteNode)coreNode);
    initialize(val, propertiesEditor);
  }

  @Override
  public EditorFieldError save(CoreNode saveToNode) 
  {    
    new OptimizeDownloadSettings().setOptimizePics((CoreSiteNode)saveToNode, getValue());
    // No validation applies, so save always returns no error.
    return null;    
  }
}
