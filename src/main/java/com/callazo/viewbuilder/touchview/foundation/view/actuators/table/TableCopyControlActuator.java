/*
 * Copies one control and pastes it at a given point on the active screen as one undoable step. The
 * copy is made before the before snapshot, so only the paste lies between the two snapshots. Once
 * the step is recorded and the token reset, observers are notified with the source control and a
 * LocationChanged hint.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.table;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;

import java.awt.Point;
import java.util.Arrays;

public class TableCopyControlActuator extends ActuatorAbstract {

	/*
	 * Private Data
	 */

	private ModificationObservable modificationObservable;
	private TokenActuator undoRedoTokenActuator;

	private static final String EVENT_DESCRIPTOR = "event-descriptor.copy-control-in-table";

	private EntityModificationHint hint;

	/*
	 * Constructor(s)
	 */

	public TableCopyControlActuator(ModificationObservable modificationObservable,
									TokenActuator undoRedoTokenActuator)
	{

		this.modificationObservable = modificationObservable;
		this.undoRedoTokenActuator = undoRedoTokenActuator;
		hint = new EntityModificationHint();
		hint.addHint(Hint.LocationChanged);

	}

	/*
	 * Public Methods
	 */

	public void copyControl(TouchViewControlAdapter controlToCopy, Point relativePoint, Object modifiedBy,
							TouchViewAdapter touchViewAdapter)
	{

		Screen activeScreen = touchViewAdapter.activeScreen();
		// Arrays.asList wraps the single control in a one-element list for copyControls.
		touchViewAdapter.copyControls(Arrays.asList(controlToCopy));

		beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);
		// relativePoint is passed through unchanged, together with the observable.
		touchViewAdapter.pasteControls(modificationObservable, relativePoint);
		afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, activeScreen);

		undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, EVENT_DESCRIPTOR);
		resetToken();
		// The notification names the source control, not the pasted copy.
		modificationObservable.notifyChange(controlToCopy, touchViewAdapter, modifiedBy, hint);

	}

}
