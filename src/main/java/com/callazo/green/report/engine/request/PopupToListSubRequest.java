package com.callazo.green.report.engine.request;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.report.engine.Context;
import com.callazo.green.report.engine.EvaluationCost;
import com.callazo.green.report.engine.Field;
import com.callazo.green.report.engine.Request;
import com.callazo.green.report.engine.SubRequest;

import java.util.Iterator;

import org.xml.sax.SAXException;

/**
 * Lists whom a popup alarm action goes to (the "to" entries of the action's parameters), one
 * "list-item" with user-group (display name of the operator or group) and must-notify per entry.
 */
class PopupToListSubRequest extends SubRequest
{
    private final Field userGroup;
    private final Field mustNotify;

    public PopupToListSubRequest(Request parent)
    {
        super(parent);
        userGroup = createField("user-group", STRING, EvaluationCost.FREE, null, null);
        mustNotify = createField("must-notify", BOOLEAN, EvaluationCost.FREE, null, null);
    }

    public void doOutput(Context context, CoreNode location, Object targetObject) throws SAXException
    {
        CoreNode parameters = (CoreNode) targetObject;
        // Without a "to" child nothing is written, not even an empty popup-to-list.
        if (parameters == null || !parameters.hasChild("to"))
            return;
        // The wrapper is opened before the loop and always ended below. If the "to" list cannot be
        // read, it stays empty.
        Context.DeferredWriteData deferred = context.writeDeferredItem(null, "popup-to-list", null);
        try
        {
            for (Iterator it = parameters.getChild("to").getChildren().iterator(); it.hasNext();)
            {
                CoreNode toNode = (CoreNode) it.next();
                try
                {
                    // A missing user_group child or target throws CoreNotFoundException. That
                    // skips just this entry, and the others are still listed.
                    CoreNode target = toNode.getChild("user_group").getCoreNodeAttribute(CoreNode.TARGET);
                    userGroup.setValue(target.getDisplayName());
                    // An entry without must_notify reads as "false".
                    mustNotify.setValue(toNode.hasChild("must_notify") ? toNode.getChild("must_notify").getValueString() : "false");
                    processOutputItems(context, "list-item", null, toNode);
                }
                catch (CoreNotFoundException e)
                {
                    // an entry without user/group is left out, as the action skips it
                }
                finally
                {
                    // The fields are cleared after every entry, skipped or not, so no value
                    // carries over into the next item.
                    reset();
                }
            }
        }
        catch (CoreNotFoundException e)
        {
            // no "to" list
        }
        context.endDeferredItem(deferred);
    }
}
