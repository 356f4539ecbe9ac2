/*
 * Looks up an equipment's classification in the connection's equipment_classifications XML
 * template. The first direct equipment child whose reference_name equals the equipment's type
 * supplies the classification attribute; if that attribute is missing, dom4j returns null. Returns
 * "0" when the template is absent or no element matches.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.project.Equipment;

import java.util.List;

import org.dom4j.Element;

public class EquipmentClassificationResolver
{
	public static final String TEMPLATE_NAME = "equipment_classifications";
	public static final String TAG_EQUIPMENT = "equipment";
	public static final String ATTRIBUTE_REFERENCE_NAME = "reference_name";
	public static final String ATTRIBUTE_CLASSIFICATION = "classification";
	
	public static String getClassification(Equipment equip) throws Exception
	{
		SalConnection connection = equip.getConnection();
		
		Element root = connection.getXmlTemplate(TEMPLATE_NAME);
		if(root != null) {
			String equipmentType = equip.getType();
			List<Element> equipmentElements = root.elements(TAG_EQUIPMENT);
			for(Element equipmentElement: equipmentElements) {
				if(equipmentType.equals(equipmentElement.attributeValue(ATTRIBUTE_REFERENCE_NAME))) {
					return equipmentElement.attributeValue(ATTRIBUTE_CLASSIFICATION);
				}
			}
		}
		return "0";
	}
}
