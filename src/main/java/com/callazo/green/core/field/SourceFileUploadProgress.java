/*
 * Converts byte counts reported during a source upload into steps of a StepProgress. New source
 * files use 50 steps and others use 1. Each notification advances at most one step, once bytes
 * pass the next boundary. Reaching the exact total fast-forwards the progress to the end.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.bacnet.discovery.StepProgress;

public class SourceFileUploadProgress
{
    private StepProgress stepProgress;
    private int stepProgressTotalSteps = 50;
    private int numNotifications;
    private int totalBytesToUpload;
    private int bytesUploaded;

    public SourceFileUploadProgress(SourceFile srcFile, boolean newSourceFile)
    {
        // fileSize is read once here, so later changes to it are not seen.
        totalBytesToUpload = srcFile.getFileSize();
        if (!newSourceFile)
            stepProgressTotalSteps = 1;
        
        stepProgress = new StepProgress(stepProgressTotalSteps, srcFile.getPlainFileName());
    }

    public int getBytesUploaded()
    {
        return bytesUploaded;
    }

    public void setBytesUploaded(int bytes)
    {
        bytesUploaded = bytes;
        notifyListener();
    }

    public void incrementBytesUploaded(int numBytesUploaded)
    {
        bytesUploaded += numBytesUploaded;
        notifyListener();
    }

    private void notifyListener()
    {
        float percentRead = 100;
        if (totalBytesToUpload != 0)
            percentRead = (100 * bytesUploaded) / totalBytesToUpload;
        
        // With total 0 and bytes 0 this completes at once. For total 1000 and 50 steps the
        // boundaries fall at 20, 40 and so on, and a jump to 45 bytes advances just one step per
        // call.
        if (bytesUploaded == totalBytesToUpload)
            complete();
        else if (bytesUploaded > ((numNotifications+1) * totalBytesToUpload) / stepProgressTotalSteps)
        {
            stepProgress.incrementCompletedSteps();
            numNotifications ++;
        }
    }

    public void complete()
    {
        stepProgress.fastForward();
    }

    StepProgress getStepProgress()
    {
        return stepProgress;
    }
}
