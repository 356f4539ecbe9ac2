package com.callazo.green.web.coreaccess.valuebinders;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.timemachine.TimeMachineMain;
import com.callazo.green.web.coreaccess.Association;
import com.callazo.green.web.coreaccess.SingleValuedAssociation;

/**
 * Reports the time machine's last poll duration ("poll_duration") and whether a poll is running
 * ("poll_busy"); read-only.
 */
public class TimeMachineColorPollValueBinder extends ValueBinder implements NoCoreNodeValueBinder {

    long lastPollBeginTime;
    long lastPollEndTime;

    @Override
    public String getValue(Association assoc) throws CoreExpressionException {
        // Both timestamps are cached here so hasChanged can compare against what was last shown.
        lastPollBeginTime = TimeMachineMain.stateManager.getLastBeginPollTime();
        lastPollEndTime = TimeMachineMain.stateManager.getLastEndPollTime();
        if (isDuration(assoc)) {
            // Zero means a poll has not yet begun or ended, so no duration is shown.
            if (lastPollBeginTime == 0 || lastPollEndTime == 0) {
                return null;
            }
            // Integer division truncates, e.g. begin 1000 and end 3500 give 2 seconds.
            long durationInSeconds = (lastPollEndTime - lastPollBeginTime) / 1000;
            if (durationInSeconds < 0) {
                return null; // probably time zone mishap
            }
            if (durationInSeconds < 1)
                durationInSeconds = 1; // don't want to give the impression that poll was instantaneous
            return String.valueOf(durationInSeconds);
        } else if (isBusy(assoc)) {
            if(TimeMachineMain.cpPollEvent.isPollingInProgress())
                return "true";
            return "false";
        } else {
            return null;
        }

    }

    private boolean isBusy(Association assoc) {
        return "poll_busy".equals(((SingleValuedAssociation) assoc).getExpression());
    }

    private boolean isDuration(Association assoc) {
        return "poll_duration".equals(((SingleValuedAssociation) assoc).getExpression());
    }


    @Override
    public void setValue(Association assoc, String value) throws CJException {
    }

    @Override
    public void setupAssociation(Association assoc) {
        // Type 4 for the duration, type 1 for everything else, including the busy flag.
        short dataType = 1;
        if (isDuration(assoc))
            dataType = 4;

        ((SingleValuedAssociation) assoc).setValueType(dataType);
    }


    @Override
    public boolean hasChanged(Association assoc, boolean pollForUpdates) {
        long beginTime = TimeMachineMain.stateManager.getLastBeginPollTime();
        // Only the timestamps are compared, so a change in the busy state alone is not reported
        // here.
        if (beginTime != lastPollBeginTime) // detect changes in time even if they are a negative value. this can happen when the user changes the system time
            return true;
        long endTime = TimeMachineMain.stateManager.getLastEndPollTime();
        if (endTime != lastPollEndTime) // detect changes in time even if they are a negative value. this can happen when the user changes the system time
            return true;
        return false;
    }

}
