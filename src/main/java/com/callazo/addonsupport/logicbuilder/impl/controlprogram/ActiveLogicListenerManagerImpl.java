/*
 * Relays the editor's active-program changes to registered add-on listeners. When the active
 * control program changes, the view info is turned into reference objects by the factory, and each
 * listener gets either logicMadeActive or noLogicActive. Add and remove go straight to the
 * injected list, which is also read during notification.
 */
package com.callazo.addonsupport.logicbuilder.impl.controlprogram;

import com.callazo.addonsupport.logicbuilder.controlprogram.ControlProgramReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.LogicReference;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.active.ActiveLogicListener;
import com.callazo.addonsupport.logicbuilder.controlprogram.logic.active.ActiveLogicListenerManager;
import com.callazo.addonsupport.logicbuilder.impl.selection.FastThreadSafeList;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class ActiveLogicListenerManagerImpl implements ActiveLogicListenerManager, ActiveControlProgramObserver {

	/**
	 * Injected rather than created here, so this list is shared with whoever built the manager.
	 */
	private FastThreadSafeList<ActiveLogicListener> listeners;
	private ReferenceObjectFactory referenceObjectFactory;

	public ActiveLogicListenerManagerImpl(FastThreadSafeList<ActiveLogicListener> listeners,
										  ReferenceObjectFactory referenceObjectFactory) {
		this.listeners = listeners;
		this.referenceObjectFactory = referenceObjectFactory;
	}

	@Override
	public void addListener(@NotNull ActiveLogicListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a listener that is receiving notifications about active control programs and logic.
	 * @param listener the listener to remove
	 */
	@Override
	public void removeListener(@NotNull ActiveLogicListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void availableControlProgramsChanged() {
		// Ignored -- not interested
	}

	/**
	 * Invoked when the active control program is changed.
	 * @param controlProgramViewInfo is the active control program
	 */
	@Override
	public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
		// Returning early avoids building reference objects when nobody is listening.
		if (listeners.getList().isEmpty()) return;

		// A null view info means no control program is active.
		if (controlProgramViewInfo == null) {
			fireNotification(ActiveLogicListener::noLogicActive);
		}
		else {
			// Both references are built once, before the loop, so every listener receives the same
			// instances.
			final ControlProgramReference controlProgramReference = referenceObjectFactory.create(controlProgramViewInfo.getControlProgram());
			final LogicReference logicReference = referenceObjectFactory.create(controlProgramViewInfo.getControlProgram(), controlProgramViewInfo.getCurrentLogicBlock());

			fireNotification(listener -> listener.logicMadeActive(controlProgramReference, logicReference));
		}
	}

	/**
	 * Calls work on each listener in the order getList() returns them.
	 */
	private void fireNotification(Consumer<ActiveLogicListener> work) {
		for (ActiveLogicListener listener : listeners.getList()) {
			try {
				work.accept(listener);
			}
			catch (Exception e) {
				// A failing listener must not stop the notification of other listeners
				e.printStackTrace();
			}
		}
	}
}
