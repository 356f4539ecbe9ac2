/*
 * A commit-time task that sends an operator's changed password and/or preferences to the parent
 * server through a new HSSyncClient. The two flags fixed at construction decide which of the two
 * messages are sent.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.hierserv.HSSyncClient;

public class UpdateHSOperatorSettingsOnCommitHandler implements OnCommitHandler
{
    private static final CJTrace trace = new CJTrace(UpdateHSOperatorSettingsOnCommitHandler.class);

    private CoreNode operator;
    private boolean hasPasswordChanged;
    private boolean hasPrefsChanged;

    public UpdateHSOperatorSettingsOnCommitHandler(CoreNode operator, boolean hasPasswordChanged, boolean hasPrefsChanged)
    {
        this.operator = operator;
        this.hasPasswordChanged = hasPasswordChanged;
        this.hasPrefsChanged = hasPrefsChanged;
    }

    /**
     * Runs the update synchronously on the calling thread.
     */
    public void doWork()
    {
        updateOperatorSettingsOnParent();
    }

    private void updateOperatorSettingsOnParent()
    {
        HSSyncClient syncClient = new HSSyncClient();
        try
        {
            // Both updates share one try, so a failed password update skips the preferences
            // update.
            if (hasPasswordChanged)
            {
                syncClient.updateOperatorPassword(operator);
                if (trace.on) trace.info("Sent MSG to update password on parent server for operator " + operator.getDisplayName());
            }

            if (hasPrefsChanged)
            {
                syncClient.updateOperatorPreferences(operator);
                if (trace.on) trace.info("Sent MSG to update preferences on parent server for operator" + operator.getDisplayName());
            }
        }
        catch (Exception e)
        {
            // Failures are logged as faults and not rethrown, so doWork returns normally.
            CJProduct.logFault("Failed to update settings on parent server for operator " + operator.getDisplayName(), e);
        }
    }
}
