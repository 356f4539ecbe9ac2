/*
 * Writes one snmp-service-list element for the parameters node of an SNMP trap alarm action,
 * holding a list-item for each enabled service among service1 to service5. For each service, the
 * address and community values are set on the two fields, processOutputItems writes them, and
 * reset clears them before the next service.
 */
package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import org.xml.sax.SAXException;

/**
 * Lists the enabled SNMP services (service1..service5 of the action's parameters) of an SNMP
 * trap alarm action, one "list-item" with network-address and community-name per service.
 */
class SnmpServiceListSubRequest extends SubRequest
{
    private static final int SERVICE_COUNT = 5;

    private final Field networkAddress;
    private final Field communityName;

    public SnmpServiceListSubRequest(Request parent)
    {
        super(parent);
        networkAddress = createField("network-address", STRING, EvaluationCost.FREE, null, null);
        communityName = createField("community-name", STRING, EvaluationCost.FREE, null, null);
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        CoreNode parameters = (CoreNode) targetObject;
        // Without service1, nothing is written, not even an empty snmp-service-list.
        if (parameters == null || !parameters.hasChild("service1"))
            return;
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "snmp-service-list", null);
        for (int i = 1; i <= SERVICE_COUNT; i++)
        {
            try
            {
                CoreNode service = parameters.getChild("service" + i);
                // Only an enable value of true, in any letter case, counts. For example, TRUE is
                // written, while false or a null value is skipped.
                if (!"true".equalsIgnoreCase(service.getChild("enable").getValueString()))
                    continue;
                networkAddress.setValue(service.getChild("network_address").getValueString());
                communityName.setValue(service.getChild("community_name").getValueString());
                processOutputItems(context, "list-item", null, parameters);
            }
            catch (CoreNotFoundException e)
            {
                // no such service
            }
            finally
            {
                // Runs after every service, including skipped and failed ones, so no value from
                // one service is written for the next.
                reset();
            }
        }
        context.endDeferredItem(deferred);
    }
}
