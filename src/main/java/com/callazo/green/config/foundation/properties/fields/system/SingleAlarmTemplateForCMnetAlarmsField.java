/*
 * Edits a boolean flag under the CMnet settings branch of the configuration tree; initialize reads
 * it as text and save writes it back as text.
 */
package com.callazo.green.config.foundation.properties.fields.system;

import com.callazo.green.config.foundation.properties.editors.PropertiesCoreNodeEditor;
import com.callazo.green.config.foundation.properties.fields.AbstractBooleanEditorCoreNodeField;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;

/**
 * Editor field.
 */
public class SingleAlarmTemplateForCMnetAlarmsField extends AbstractBooleanEditorCoreNodeField 
{
  private static final String USE_SINGLE_ALARM_TEMPLATE_PATH = "/trees/config/system/cmnet_settings/use_single_alarm_template";
  
  public SingleAlarmTemplateForCMnetAlarmsField(boolean isEditable) 
  {
    super(isEditable);
  }

  @Override
  public String getFieldName() 
  {
    return "Use Single Alarm Template for CMnet Alarms";
  }

  @Override
  public void initialize(CoreNode coreNode, PropertiesCoreNodeEditor propertiesEditor) 
  {
    CoreNode useSingleTemplateCoreNode = coreNode.getSession().getExpectedNode(USE_SINGLE_ALARM_TEMPLATE_PATH);
    // Only the text "true" in any letter case reads as true, so missing or other text gives false.
    boolean useSingleAlarmTemplate = Boolean.parseBoolean(useSingleTemplateCoreNode.getValueString());
    initialize(useSingleAlarmTemplate, propertiesEditor);
  }

  @Override
  public EditorFieldError save(CoreNode saveToNode) 
  {
    CoreNode useSingleTemplateCoreNode = saveToNode.getSession().getExpectedNode(USE_SINGLE_ALARM_TEMPLATE_PATH);
    // The value is stored as the text from getValueAsString, so it reads back as true only if that
    // text parses as "true"; no error is ever returned.
    useSingleTemplateCoreNode.setValueString(getValueAsString());
    return null;
  }  
}
