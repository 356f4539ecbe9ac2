package com.callazo.green.core.data.fixup;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * This class is being used to update the data type(definition) of the ~color node for CMnet devices.
 *
 */
public class CMnetEquipmentColorDefinition implements EquipmentDefinitionFixup
{
	private static final CJTrace trace = new CJTrace(CMnetEquipmentColorDefinition.class);

	@Override
	public boolean isValid(int serverRevision)
	{
		return serverRevision >= 8;
	}

	@Override
	public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception
	{
		// Use the cjcolors data type for definitions in this category
		if (eqDef.isInCategory(524288))
		{
			try
			{
				CoreNode colorNode = eqDef.getChild("~color");
				// getExpectedNode is called before the attribute check, so the datatype node must
				// exist even when nothing gets set.
				CoreNode colorDefNode = eqDef.getSession().getExpectedNode("/defs/bacnet/cjc/datatypes/cjcolors");
				
				if (!colorNode.hasAttribute(CoreNode.DEFINITION))
				{
					colorNode.setCoreNodeAttribute(CoreNode.DEFINITION, colorDefNode);
				}
			}
			catch (CoreNotFoundException e)
			{
				if (trace.general) trace.info("There is nothing to do unless we are on a CMnet equipment/driver definition");
			}
		}
	}

}
