package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.Iterator;

/**
 * The "damper-motor" list of the test-and-balance summary: one item per damper motor test of an
 * airflow micro block, with its "time" and "clockwise" values.
 * <p>
 * Where the micro block keeps these values is chosen, as the tree does not show it: flow_tab's
 * child "damper_motor" holds one node per test, in sort order, each with a "time" and a
 * "clockwise" child. A micro block without it gives an empty list.
 */
class DamperMotorSubRequest extends SubRequest
{
    /**
     * Values are set for each test in doOutput.
     */
    private Field time = createField("time", STRING, EvaluationCost.LOW, null, null);
    private Field clockwise = createField("clockwise", STRING, EvaluationCost.LOW, null, null);

    public DamperMotorSubRequest(Request parent)
    {
        super(parent);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        CoreNode targetNode = (CoreNode) targetObject;

        // Opened before the check, so a micro block without tests still writes an empty list.
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "list", "damper-motor");
        if (targetNode.hasChild("flow_tab") && targetNode.getChild("flow_tab").hasChild("damper_motor"))
        {
            CoreNode tests = targetNode.getChild("flow_tab").getChild("damper_motor");
            for (Iterator it = CoreNode.sort(tests.getChildren()).iterator(); it.hasNext(); )
            {
                CoreNode test = (CoreNode) it.next();
                time.setValue(test.getChild("time").getValueString());
                clockwise.setValue(test.getChild("clockwise").getValueString());
                // Calls processOutputItems, not testAndOutput, so the where clause is not tested
                // and maxcount does not count these items.
                processOutputItems(context, "list-item", location, targetObject);
                // Clears this test's values so they do not carry into the next test.
                reset();
            }
        }
        context.endDeferredItem(deferred);
    }
}
