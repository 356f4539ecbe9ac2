/*
 * One validation check that adds its findings for a control program and equipment classification
 * to the given ErrorList, and can consult the cancellation.
 */
package com.callazo.logicbuilder.foundation.validation;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorList;

public interface ValidationRule
{
  void validate(ValidationCancellation validationCancellation, ControlProgram controlProgram, EquipmentClassification equipmentClassification, ErrorList errors);
}
