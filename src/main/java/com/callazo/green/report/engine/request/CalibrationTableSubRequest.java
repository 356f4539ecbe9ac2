/*
 * Writes a calibration-table list for a target node, with one list-item per calibration condition.
 * doOutput uses the node type to pick the node that holds the calibration data and a set of
 * condition keys, and translateConditions turns those keys into localized labels. For each
 * condition, doOutput then sets the condition and measured fields, processes the output items with
 * the matching raw child node and calls reset. getRaw and makeFreshRaw read a raw node's value
 * string and refresh a raw node.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

class CalibrationTableSubRequest extends SubRequest
{
    private Field condition;
    private Field measured;

    /**
     * Condition keys for each node family, each looked up as a property resource. Their lengths of
     * 4, 5 and 2 all differ, and that difference is what lets translateConditions tell the sets
     * apart.
     */
    private String[] keys = {"Zero", "Full_Open", "Max", "Min"};
    private String[] keys_bpd = {"Max_Cool", "Min_Cool", "Max_Heat", "Min_Heat", "Reheat_Min"};
    private String[] keys_byp = {"Zero_Calibration", "Setpoint_Calibration"};

    /**
     * Cached localized labels, in the same order as the key array last loaded.
     */
    private String[] conditions = null;

	public CalibrationTableSubRequest(Request parent)
    {
		super(parent);
        condition 	=  createField("condition", STRING, EvaluationCost.FREE, null, null);
        measured    =  createField("measured",  REAL, EvaluationCost.LOW, null, null);
        createField("raw", REAL, EvaluationCost.MEDIUM, true);
	}

    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        // measuredBase and rawBase default to the target node itself. They move only for node type
        // 270, where measured readings and raw sensors sit under the separate ameasured and
        // arawsensor children of flow_tab.
        CoreNode targetNode = (CoreNode) targetObject;

        CoreNode measuredBase = targetNode;
        CoreNode rawBase = targetNode;

        final int nodeType = targetNode.getNodeType();
        switch (nodeType)
        {
            case 270 :        targetNode = targetNode.getExpectedChild("flow_tab");
                                        measuredBase = targetNode.getChild("ameasured");
                                        rawBase = targetNode.getChild("arawsensor");
                                        translateConditions(context, keys);
                                        break;
            case 277:     targetNode = targetNode.getExpectedChild("flow_tab");
                                        translateConditions(context, keys_byp);
                                        break;
            case 274:
                                        targetNode = targetNode.getExpectedChild("flow_tab").getExpectedChild("adamperpositions");
                                        translateConditions(context, keys_bpd);
                                        break;
            default:
                                        translateConditions(context, keys);
       }

		CoreNode rawValueNode = null;
		String meas_value = null;

		// Every list-item below is written inside this deferred list, which endDeferredItem closes
		// at the end.
		Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "calibration-table");

        // Check target node Parents NodeType to see if is a BPD
		if(targetNode.getParent().getNodeType() == 275)
        {
            int i;
            String position = context.getPropertyResource().lookup("Damper_Position");
            for(i=0; i<5; i++)
            {
                if(i==0) rawValueNode = targetNode.getChild("Max_Cool");
                if(i==1) rawValueNode = targetNode.getChild("Min_Cool");
                if(i==2) rawValueNode = targetNode.getChild("Max_Heat");
                if(i==3) rawValueNode = targetNode.getChild("Min_Heat");
                if(i==4) rawValueNode = targetNode.getChild("Reheat_Min");
                setOutputValues(conditions[i], position);
                processOutputItems(context, "list-item", location, rawValueNode);
                reset();
            }
        }
        else if (targetNode.getNodeType() == 276)
        {
            int i;
            String position = context.getPropertyResource().lookup("Static_Pressure");
            for(i=0; i<2; i++)
            {
                if(i==0) rawValueNode = targetNode.getChild("Zero_Calibration");
                if(i==1) rawValueNode = targetNode.getChild("Setpoint_Calibration");
                setOutputValues(conditions[i], position);
                processOutputItems(context, "list-item", location, rawValueNode);
                reset();
            }
		}
		else // Must be a VAV Box...
		{
            // Each of the four rows pairs a measured value string with the sensor child of the
            // matching name; for example, row 0 uses zero_flow_meas and zero_flow_sens under the
            // label for Zero.
            for (int i = 0; i < 4; i++)
            {
                if (i == 0)
                {
                    meas_value = fetchValue(measuredBase, "zero_flow_meas");
                    rawValueNode = rawBase.getChild("zero_flow_sens");
                }
                if (i == 1)
                {
                    meas_value = fetchValue(measuredBase, "damp_full_open_meas");
                    rawValueNode = rawBase.getChild("damp_full_open_sens");
                }
                if (i == 2)
                {
                    meas_value = fetchValue(measuredBase, "cl_ht_max_flow_meas");
                    rawValueNode = rawBase.getChild("cl_ht_max_flow_sens");
                }
                if (i == 3)
                {
                    meas_value = fetchValue(measuredBase, "occ_min_flow_meas");
                    rawValueNode = rawBase.getChild("occ_min_flow_sens");
                }

                setOutputValues(conditions[i], meas_value);
                processOutputItems(context, "list-item", location, rawValueNode);
                reset();
            }
        }
		context.endDeferredItem(deferred);
    }

    private String fetchValue(CoreNode node, String refName) throws CJException
    {
        CoreNode child = node.getChild(refName);
		return child.getValueString();
    }

    private void setOutputValues(String cond_name, String meas_value)
	{
        condition.setValue(cond_name);
        measured.setValue(meas_value);
	}

    protected Class getComResponseClass()
    {
        return CoreNode.class;
    }

    protected Class getTargetObjectClass()
    {
        return CoreNode.class;
    }

    public CoreNode makeFreshRaw(CoreNode node) throws CJException
    {
        // Refreshes the node in place with argument 0 and returns the same node.
        node.makeFresh(0);
        return node;
    }

    /**
     * A missing response node yields null.
     */
    public String getRaw(CoreNode node, CoreNode comResponseNode)
    {
        return (comResponseNode != null ? comResponseNode.getValueString() : null);
    }

    private void translateConditions(Context context, String[] keysList)
    {
        // Labels are reloaded only when none are cached or the key count changes. For example,
        // keys followed by keys_bpd reloads from four to five labels, while keys used twice reuses
        // the cache.
        if(conditions == null || conditions.length != keysList.length)
        {
            conditions = new String[keysList.length];
            for(int i  = 0; i< conditions.length; i++)
            {
                conditions[i] =  context.getPropertyResource().lookup(keysList[i]);
            }
        }
    }
}
