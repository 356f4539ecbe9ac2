package com.callazo.addonsupport.logicbuilder.controlprogram;

import com.callazo.addonsupport.logicbuilder.listener.ListenerManager;

/**
 * Manages and distributes listeners.
 */
public interface ControlProgramListenerManager extends ListenerManager<ControlProgramListener> { }
