/*
 * Holds a snapshot of six flags for a device: memory, parameter, schedule and BBMD download marks,
 * a parameter upload mark, and a parameter mismatch flag. These are exposed through the
 * DeviceStatus getters. The only way to obtain one is the static buildFromTaskSet factory, which
 * reads each flag from a TaskSet once and hands them to the private constructor. Because the flags
 * are copied as primitives and no method changes them, later changes to that TaskSet are not
 * reflected in a built instance.
 */
package com.callazo.green.addonsupport.access.aspect.impl.helper;

import com.callazo.green.addonsupport.access.aspect.helper.DeviceStatus;
import com.callazo.green.core.download.api.TaskSet;

public class DeviceStatusImpl implements DeviceStatus
{

    private boolean isMarkedForMemoryDownload;
    private boolean isMarkedForParameterDownload;
    private boolean isMarkedForScheduleDownload;
    private boolean isMarkedForBbmdDownload;
    private boolean isMarkedForParameterUpload;
    private boolean isParameterMismatch;

    /**
     * Private so that callers must go through buildFromTaskSet. The argument order has to match
     * the field assignments, because all six parameters are booleans and a swapped pair would
     * still compile.
     */
    private DeviceStatusImpl(boolean isMarkedForMemoryDownload, boolean isMarkedForParameterDownload, boolean isMarkedForScheduleDownload,
                             boolean isMarkedForBbmdDownload, boolean isMarkedForParameterUpload, boolean isParameterMismatch)
    {
        this.isMarkedForMemoryDownload = isMarkedForMemoryDownload;
        this.isMarkedForParameterDownload = isMarkedForParameterDownload;
        this.isMarkedForScheduleDownload = isMarkedForScheduleDownload;
        this.isMarkedForBbmdDownload = isMarkedForBbmdDownload;
        this.isMarkedForParameterUpload = isMarkedForParameterUpload;
        this.isParameterMismatch = isParameterMismatch;
    }

    public boolean isMarkedForMemoryDownload()
    {
        return isMarkedForMemoryDownload;
    }

    public boolean isMarkedForParameterDownload()
    {
        return isMarkedForParameterDownload;
    }

    public boolean isMarkedForScheduleDownload()
    {
        return isMarkedForScheduleDownload;
    }

    public boolean isMarkedForBbmdDownload()
    {
        return isMarkedForBbmdDownload;
    }

    public boolean isMarkedForParameterUpload()
    {
        return isMarkedForParameterUpload;
    }

    public boolean isParameterMismatch()
    {
        return isParameterMismatch;
    }

    /**
     * isParameterDown feeds the parameter download flag and isParameterUp feeds the parameter
     * upload flag. A null taskSet fails with NullPointerException on the first query.
     */
    public static DeviceStatusImpl buildFromTaskSet(TaskSet taskSet)
    {
        boolean memory = taskSet.isMemory();
        boolean parameters = taskSet.isParameterDown();
        boolean schedules = taskSet.isSchedules();
        boolean bbmd = taskSet.isBbmd();
        boolean upload = taskSet.isParameterUp();
        boolean parameterMismatch = taskSet.isParameterMismatch();
        DeviceStatusImpl deviceStatus = new DeviceStatusImpl(memory, parameters, schedules, bbmd, upload, parameterMismatch);
        return deviceStatus;
    }
}
