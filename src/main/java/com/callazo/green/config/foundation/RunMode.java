/*
 * Holds the application's current run mode (Normal, ReadOnly or ReadWrite), changes it on request
 * and tells registered observers about each change. setRunMode may first ask a
 * SetRunModeInteraction to confirm a switch to ReadWrite. It then stores the new mode, runs the
 * FieldComm start/stop work through a SwingWorker that sits between settingRunMode and
 * completeSettingRunMode, and notifies observers. verifyModification uses a
 * VerifyModificationInteraction to confirm edits made in ReadWrite. Two per-instance flags
 * remember whether the user still wants each warning, and a static flag records that this class
 * stopped FieldComm so it can start it again later.
 */
package com.callazo.green.config.foundation;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.ObservableOverlord;
import com.callazo.green.common.foundation.ObserverNotification;
import com.callazo.green.core.comm.FieldComm;
import com.callazo.green.core.data.BaseNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.main.SubsystemManager;

import java.util.List;

public class RunMode
{
    /**
     * Model that provides details of run mode of application. The application
     * can be in one of three modes - normal mode, read only and read write.
     */

    public enum Mode {Normal, ReadOnly, ReadWrite};

    /**
     * Observers reach this only through addRunModeObserver, which accepts only RunModeObserver, so
     * each notification can cast the observer to RunModeObserver.
     */
    private ObservableOverlord observableOverlord = new ObservableOverlord();
    private Mode currentRunMode = Mode.Normal;
    /**
     * This flag and the next start true and are overwritten from WritableOptions.warnAgain only
     * after the user accepts a warning; once false, that warning is skipped for the life of this
     * instance.
     */
    private boolean continueWarningOfChanges = true;
    private boolean continueWarningOfRunmodeChangeToReadWrite = true;
    /**
     * Static, so every RunMode instance shares it; the worker sets it true when it stops FieldComm
     * and reads it later to decide whether to start FieldComm again on entering ReadOnly.
     */
    private static boolean RESPONSIBLE_FOR_STOPPING_FIELD_COMMUNICATIONS = false;

    public static boolean responsibleForStoppingFieldCommunications() {
        return RESPONSIBLE_FOR_STOPPING_FIELD_COMMUNICATIONS;
    }

    /**
     * An inner (non-static) class, so each instance needs an enclosing RunMode; the interaction
     * may change warnAgain, and the caller copies it back into the matching flag only when the
     * interaction returns true.
     */
    public class WritableOptions
    {
        public boolean warnAgain;
    }

    public interface VerifyModificationInteraction
    {
        public boolean warnUserOfChange(WritableOptions options);
    }
    
    public interface SetRunModeInteraction
    {
        public boolean warnUserWhenMakingWritable(WritableOptions options);
        public void settingRunMode();
        public void completeSettingRunMode();
    }

    public interface RunModeObserver
    {
        public void runModeChanged(Mode runMode);
    }

    /**
    * Set the current run mode
    */
    public void setRunMode(final Mode newRunMode, SetRunModeInteraction setRunModeInteraction)
    {
        // Setting the mode that is already current does nothing: there is no prompt, no subsystem
        // work and no notification.
        if(currentRunMode != newRunMode)
        {
            if(continueWarningOfRunmodeChangeToReadWrite &&
               newRunMode == Mode.ReadWrite)
            {
                WritableOptions options = new WritableOptions();
                options.warnAgain = continueWarningOfRunmodeChangeToReadWrite;
                
                // Returning false leaves currentRunMode unchanged and skips the cache clearing,
                // the worker and the observer notification.
                boolean keepGoing = setRunModeInteraction.warnUserWhenMakingWritable(options);
                if(!keepGoing)
                {
                    // User has vetoed the switch to read write.
                    return;
                }
                else
                {
                    // Interaction completed.
                    // Need to remember whether we will ask again
                    continueWarningOfRunmodeChangeToReadWrite = options.warnAgain;                    
                }
            }

            // Need to clear the equipment model name cache when the user switches from edit mode to view mode.
            if (currentRunMode == Mode.ReadWrite && newRunMode == Mode.ReadOnly)
            {
                // Only the change from ReadWrite to ReadOnly clears this cache; leaving ReadWrite
                // for Normal does not.
                BaseNode.clearGen5DeviceModelNameCache();
            }

            // Must be assigned before the worker starts, because its construct reads the new mode
            // through isReadOnly().
            currentRunMode = newRunMode;

            notifyCoreOfRunModeChange(setRunModeInteraction);

            // The anonymous notification reads the currentRunMode field when notify runs, not a
            // copy taken here, so a delayed delivery reports the mode that is current at delivery
            // time.
            observableOverlord.notifyObservers(new ObserverNotification()
            {
                public void notify(Object observer)
                {
                    ((RunModeObserver) observer).runModeChanged(currentRunMode);
                }
            });
        }
    }

    public void notifyCoreOfRunModeChange(SetRunModeInteraction setRunModeInteraction)
    {
        // Called before the worker starts; finished calls completeSettingRunMode, so the two
        // interaction calls come before and after the subsystem work.
        setRunModeInteraction.settingRunMode();
        SwingWorker worker = new SwingWorker(this)
        {
            public Object construct()
            {
                SubsystemManager subsystemManager = CoreApp.getSubsystemManager();
                // Entering Normal or ReadWrite stops a running FieldComm and sets the static flag;
                // entering ReadOnly starts FieldComm only if it is stopped and the flag is set.
                // For example, Normal to ReadWrite stops it, then ReadWrite to ReadOnly starts it
                // again; Normal to ReadOnly with FieldComm running matches neither branch and
                // leaves it running.
                if(!isReadOnly() && subsystemManager.isSubsystemRunning(FieldComm.class))
                {
                    subsystemManager.stopSubsystem(FieldComm.class);
                    RESPONSIBLE_FOR_STOPPING_FIELD_COMMUNICATIONS = true;
                }
                else if (!subsystemManager.isSubsystemRunning(FieldComm.class) &&
                         isReadOnly() && responsibleForStoppingFieldCommunications())
                {
                    subsystemManager.startSubsystem(FieldComm.class);
                }
                return null;
            }

            public void finished()
            {
                setRunModeInteraction.completeSettingRunMode();
            }
        };

        worker.start();
    }

    public String getRunModeName() { return getRunModeName(getRunMode()); }

    public String getRunModeName(Mode runmode) {
        if (isNormal(runmode)) {
            return "Normal Mode";
        }
        else if(isReadOnly(runmode)) {
            return "View Mode";
        }
        else if (isReadWrite(runmode)) {
            return "Edit Mode";
        }
        // Reached only when runmode matches none of the three enum values, such as when it is
        // null.
        return "Invalid";
    }

    /**
    * Get the current run mode
    */
    public Mode getRunMode() {
        return(currentRunMode);
    }

    /** 
     * @return true if the given runmode matches the target, false otherwise.
     */
    public boolean isMatchingRunMode(Mode runmode) {
        return (runmode == getRunMode());
    }    

    /**
    * @return true for normal run mode, false otherwise.
    */
    public boolean isNormal() {
        return isNormal(getRunMode());
    }

    public boolean isNormal(Mode runmode) {
        return(runmode == Mode.Normal);
    }

    /**
    * @return true for read only run mode, false otherwise.
    */
    public boolean isReadOnly() {
        return isReadOnly(getRunMode());
    }

    public boolean isReadOnly(Mode runmode) {
        return(runmode == Mode.ReadOnly);
    }

    /**
    * @return true for read write run mode, false otherwise.
    */
    public boolean isReadWrite() {
        return isReadWrite(getRunMode());
    }

    public boolean isReadWrite(Mode runmode) {
        return(runmode == Mode.ReadWrite);
    }

    public void addRunModeObserver(RunModeObserver observer, boolean inEventQueue)
    {
        observableOverlord.addObserver(observer, inEventQueue);
    }

    public void removeRunModeObserver(RunModeObserver observer)
    {
        observableOverlord.removeObserver(observer);
    }

    /**
     * Sends the current mode to every observer even though no change happened, which gives
     * observers an initial value to act on.
     */
    public void fireInitialStateMessage()
    {
        observableOverlord.notifyObservers(new ObserverNotification()
        {
            public void notify(Object observer)
            {
                ((RunModeObserver) observer).runModeChanged(currentRunMode);
            }
        });
    }

    /**
     * Returns true without asking unless the nodes are a warning candidate, the mode is ReadWrite
     * and the warning is still on; it returns false only when the interaction declines.
     */
    public boolean verifyModification(List<CoreNode> configNodesToDelete, VerifyModificationInteraction interaction)
    {        
        if( isActionCandidateToWarnAbout(configNodesToDelete) &&
            isReadWrite() && 
            continueWarningOfChanges)
        {
            WritableOptions options = new WritableOptions();
            options.warnAgain = continueWarningOfChanges;
            boolean ok = interaction.warnUserOfChange(options);
            if (!ok){
                return false;
            }
            else
            {
                // Continue warning flag may have been reset
                continueWarningOfChanges = options.warnAgain;
            }
        }
        return true;
    }

    /**
    * @return true if the given nodes require warning the user about before modification.
    */
    public boolean isActionCandidateToWarnAbout(List<CoreNode> configNodesToDelete){
        CoreNode aCoreNode;
        boolean isCandidate = false;
        
        if(configNodesToDelete.size() >= 1){
            isCandidate = true;
        }

        for (int index = 0; (index < configNodesToDelete.size()) && (isCandidate == false); index++){
            aCoreNode = configNodesToDelete.get(index);      //get the selected item
            if(aCoreNode.isInCategory(8192)){
                continue;
            }

            if(aCoreNode.hasChildrenOfCategory(2)){
                isCandidate = true;
            }

            if(aCoreNode.hasChildrenOfCategory(4)){
                isCandidate = true;
            }

            if(aCoreNode.hasChildrenOfCategory(8)){
                isCandidate = true;
            }

        }
        return isCandidate;
    }

}
