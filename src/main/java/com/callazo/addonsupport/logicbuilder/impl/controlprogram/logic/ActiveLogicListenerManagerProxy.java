/*
 * Relays the user interface's active-control-program notifications to add-on ActiveLogicListeners.
 * The constructor registers this instance with the given view-info source as its last step, so
 * callbacks can begin as soon as construction ends. Listeners added later get only later events,
 * because nothing is replayed. Each activation becomes a control program reference and a logic
 * reference built by the ReferenceObjectFactory. A null activation is reported as no logic being
 * active.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram.logic;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.active.ActiveLogicListener;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.active.ActiveLogicListenerManager;
import com.callazo.addonsupport.logicbuilder.impl.controlprogram.ReferenceObjectFactory;
import com.callazo.addonsupport.logicbuilder.impl.selection.FastThreadSafeList;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import org.jetbrains.annotations.NotNull;

public class ActiveLogicListenerManagerProxy implements ActiveLogicListenerManager, ActiveControlProgramObserver {

    /**
     * Listeners are added to and removed from this list directly, and both notification loops walk
     * its getList() result.
     */
    private FastThreadSafeList<ActiveLogicListener> listeners;
    private ReferenceObjectFactory referenceObjectFactory;


    public ActiveLogicListenerManagerProxy(ControlProgramViewInfoLord controlProgramViewInfoLord,
                                        ReferenceObjectFactory referenceObjectFactory) {
        this(controlProgramViewInfoLord, referenceObjectFactory, new FastThreadSafeList<>());
    }

    /**
     * Package-private variant that takes the listener list from the caller instead of creating an
     * empty one.
     */
    ActiveLogicListenerManagerProxy(ControlProgramViewInfoLord controlProgramViewInfoLord,
                                    ReferenceObjectFactory referenceObjectFactory, FastThreadSafeList<ActiveLogicListener> listeners) {
        this.listeners = listeners;
        this.referenceObjectFactory = referenceObjectFactory;
        // Registration comes after both fields are assigned, so a callback arriving during
        // construction finds the list and factory already set.
        controlProgramViewInfoLord.addActiveControlProgramObserver(this, false);
    }

    @Override
    public void addListener(@NotNull ActiveLogicListener activeLogicListener) {
        listeners.add(activeLogicListener);
    }

    @Override
    public void removeListener(@NotNull ActiveLogicListener activeLogicListener)
    {
        listeners.remove(activeLogicListener);
    }

    /**
     * Changes to the set of available programs are ignored; only activation changes reach
     * listeners.
     */
    @Override
    public void availableControlProgramsChanged() {
        // Do nothing
    }

    @Override
    public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
        // A null view info stands for no program being active.
        if(controlProgramViewInfo!=null){
            notifyActive(controlProgramViewInfo);
        }
        else{
            notifyNothingActive();
        }
    }


    /**
     * Both references are built once before the loop, so every listener receives the same pair of
     * objects for one activation. The logic reference combines the program with its current logic
     * block.
     */
    private void notifyActive(ControlProgramViewInfo controlProgramViewInfo){
        LogicReference logicReference = referenceObjectFactory.create(controlProgramViewInfo.getControlProgram(), controlProgramViewInfo.getCurrentLogicBlock());
        ControlProgramReference controlProgramReference = referenceObjectFactory.create(controlProgramViewInfo.getControlProgram());
        for(ActiveLogicListener activeLogicListener: listeners.getList()){
            activeLogicListener.logicMadeActive(controlProgramReference, logicReference);
        }
    }

    /**
     * Sent to every listener when the activation callback carries null.
     */
    private void notifyNothingActive(){
        for(ActiveLogicListener activeLogicListener: listeners.getList()){
            activeLogicListener.noLogicActive();
        }
    }

}
