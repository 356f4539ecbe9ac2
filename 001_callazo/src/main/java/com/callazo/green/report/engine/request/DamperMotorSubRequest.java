package com.callazo.green.report.engine.request;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

/**
 * The "damper-motor" list of the test-and-balance summary: one item per damper motor test,
 * with its "time" and "clockwise" values. Stand-in: where an airflow micro block keeps these
 * values is not known from this code, so the list is refused instead of filled with guesses.
 */
class DamperMotorSubRequest extends SubRequest
{
    public DamperMotorSubRequest(Request parent)
    {
        super(parent);
        createField("time", STRING, EvaluationCost.LOW, null, null);
        createField("clockwise", STRING, EvaluationCost.LOW, null, null);
    }

    @Override
    public void doOutput(Context context, CoreNode location, Object targetObject) throws Exception
    {
        throw new CJException("Damper motor data is not supported for " + targetObject);
    }
}
