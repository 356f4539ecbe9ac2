/*
 * Declares how callers fetch an equipment menu for a classification and locale, and how they
 * generate logic and view files from either an equipment item or model and view ids.
 */
package com.callazo.green.core.equipmentbuilder;

import com.callazo.green.common.CJException;
import com.callazo.green.common.salamander.ClassificationSet;
import com.callazo.green.common.salamander.EquipmentItem;
import com.callazo.salamander.api.service.SalamanderEquipmentGroup;

import java.util.List;
import java.util.Locale;

public interface MappedEquipmentBuilderClient
{
    List<SalamanderEquipmentGroup> getEquipmentMenu(ClassificationSet equipmentClassification, Locale locale) throws CJException;

    GeneratedEngineeringFiles generateLogicAndView(EquipmentItem equipmentItem) throws CJException;
    GeneratedEngineeringFiles generateLogicAndView(String equipmentModelId, String equipmentViewId) throws CJException;
}
