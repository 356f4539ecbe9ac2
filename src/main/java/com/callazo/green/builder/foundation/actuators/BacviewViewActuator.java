package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.interaction.RemoveScreenInteraction;
import com.callazo.green.builder.foundation.view.DragHelper;
import com.callazo.green.builder.foundation.view.DragHelperInfo;
import com.callazo.green.builder.foundation.view.bacview.BacviewConstants;
import com.callazo.green.builder.foundation.view.bacview.BacviewScreen;
import com.callazo.green.builder.foundation.view.bacview.BacviewView;
import com.callazo.green.builder.foundation.view.bacview.ScreenContent;
import com.callazo.green.builder.foundation.view.bacview.conditionals.Conditional;

import java.awt.Point;

import org.jetbrains.annotations.Nullable;

/**
 * Actuator for BACview views.
 *
 */
public class BacviewViewActuator extends ViewActuator
{
	/**
	 * Descriptor key shared by both addScreen overloads, so either way of adding a screen shows
	 * the same undo label.
	 */
	private String addScreenDescriptorKey = "event-descriptor.add-screen-descriptor";
	/**
	 * Shared by removeConditional and removeConditionalGlobally, so both removals show the same
	 * undo label.
	 */
	private String removeConditionalDescriptorKey = "event-descriptor.conditonal-expresson-removed";
	/**
	 * Passed unchanged to every undo actuation in this class; nothing in this class assigns it.
	 */
	protected EntityModificationHint hint;

	/**
	 * Creates a BacviewViewActuator.
	 *
	 * @param modificationObservable notifies entities and conditionals of modification events
	 * @param undoRedoTokenActuator token actuator used to actuate undoable entity modifications
	 * @param viewDirector           maintains record of the current project's views
	 */
	public BacviewViewActuator(final ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator, ViewDirector viewDirector)
	{
		super(modificationObservable, undoRedoTokenActuator, viewDirector);
	}
	/**
	 * Press the button that is made visible at screen position starting from the start point.
	 *
	 * @param location     the starting point.
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 *
	 * @return true if press initiated.
	 */
	public boolean pressButton(Point location, BacviewView view, Object modifiedBy)
	{
		// Only the view's press state changes here: no snapshot, undo entry or change notification
		// is made for a press.
		return view.pressButton(location);
	}

	/**
	 * Perform the action associated with the button made visible at screen position starting from the start point.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void performButtonAction(BacviewView view, Object modifiedBy)
	{
		view.performButtonAction();
	}

	/**
	 * Release the button made visible.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void releaseButtons(BacviewView view, Object modifiedBy)
	{
		view.releaseButtons();
	}

	/**
	 * If at anytime a button is pressed and remains pressed through drag operations,
	 * the cursor location associated with the button must be updated to the parameter point.
	 *
	 * @param location     the new cursor location.
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void buttonDrag(Point location, BacviewView view, Object modifiedBy)
	{
		view.buttonDrag(location);
	}

	/**
	 * Sets the cursor start the given location, and displays cursor if requested.
	 *
	 * @param startLocation pixel coordinates to be converted to row/column of cursor
	 * @param setCursor     true if the cursor is set displayed, false otherwise
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void setCursorStart(Point startLocation, boolean setCursor, BacviewView view, Object modifiedBy)
	{
		view.setCursorStart(startLocation, setCursor);
	}

	/**
	 * Start drag operation if applicable for the given point.
	 * No structural actions are taken with drag origin.
	 *
	 * @param startLocation used as start point to determine if
	 *                      a drag operation applies.
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 * @return DragHelper instance if drag supported, null otherwise.
	 */
	public DragHelper startDrag(Point startLocation, BacviewView view, Object modifiedBy)
	{
		// A null helper means no drag applies at this point; callers must then not expect an undo
		// entry from stopDrag.
		DragHelper dragHelper = view.startDrag(startLocation);

		// A snapshot is taken only when a drag really starts. stopDrag uses a non-null beforeState
		// to decide whether to record an undo step.
		if (dragHelper != null)
			beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		return dragHelper;
	}

	/**
	 * Continues current drag operation.
	 * No structural actions are taken.
	 *
	 * @param location   current drag location.
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 * @return true if drag is in progress/handled, and false otherwise.
	 */
	public boolean drag(Point location, BacviewView view, Object modifiedBy)
	{
		return view.drag(location);
	}

	/**
	 * Stops current drag operation if being positively completed is true.
	 * Copies BACnetEntity starting from the current start point to the drop destination.
	 * If the drop becomes impossible for whatever reason new config objects will not be paid for.
	 * Note that no structural actions are taken at the drop origin, only the destination.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 * @param complete      should stopping drag be positively completed, ie.
	 *                      as opposed to being killed because of ESC or error.
	 * @param relativePoint moved from the cursor location to find offset.
	 *                      All parts (including start point) of the copy are offset by this much.
	 *                      If null than top left corner of group's bounding box is considered at old location.
	 */
	public void stopDrag(BacviewView view, Object modifiedBy, boolean complete, DragHelperInfo dragHelperInfo, @Nullable Point relativePoint)
	{
		// The view applies or drops the drag first, so the after snapshot below sees the final
		// layout.
		view.stopDrag(complete, dragHelperInfo, relativePoint);

		// Without a prior successful startDrag no before snapshot exists, so no undo step is
		// recorded. A cancelled drag that did start still records one.
		if (beforeState != null)
		{
			afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
			// Copy drags and move drags get different undo labels, chosen from the helper info.
			// This relies on dragHelperInfo not being null.
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, dragHelperInfo.isCopyDrag()?
				"event-descriptor.drag-selection-copy-edit-descriptor": "event-descriptor.drag-selection-edit-descriptor");
		}

		// Runs whether or not an undo step was recorded, so the token is cleared after every drag.
		resetToken();
	}

	/**
	 * Stops current drag operation as a negative.  No changes will be made.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void stopDrag(BacviewView view, Object modifiedBy)
	{
		// A fresh DragHelperInfo and a null offset are enough for a cancel: complete is false, so
		// nothing is placed.
		stopDrag(view, modifiedBy, false, new DragHelperInfo(), null);
	}

	/**
	 * Starts block shift selection.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void startShiftBlockSelect(BacviewView view, Object modifiedBy)
	{
		view.startShiftBlockSelect();
	}

	/**
	 * Stops block shift selection.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void stopShiftBlockSelect(BacviewView view, Object modifiedBy)
	{
		view.stopShiftBlockSelect();
	}

	/**
	 * Move the cursor to the left, if possible.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void moveCursorLeft(BacviewView view, Object modifiedBy)
	{
		view.moveCursorLeft();
	}

	/**
	 * Move the cursor to the right, if possible.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void moveCursorRight(BacviewView view, Object modifiedBy)
	{
		view.moveCursorRight();
	}

	/**
	 * Move the cursor up, if possible.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void moveCursorUp(BacviewView view, Object modifiedBy)
	{
		view.moveCursorUp();
	}

	/**
	 * Move the cursor down, if possible.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void moveCursorDown(BacviewView view, Object modifiedBy)
	{
		view.moveCursorDown();
	}

	/**
	 * Moves the cursor to the beginning of the line or the beginning.
	 *
	 * @param allTheWay true if go to beginning, false otherwise
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void moveCursorHome(boolean allTheWay, BacviewView view, Object modifiedBy)
	{
		view.moveCursorHome(allTheWay);
	}

	/**
	 * Moves the cursor to the end of the line or the end.
	 *
	 * @param allTheWay true if go to end, false otherwise
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void moveCursorEnd(boolean allTheWay, BacviewView view, Object modifiedBy)
	{
		view.moveCursorEnd(allTheWay);
	}

	/**
	 * Adds an empty row to the bottom of the screen area.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void addRow(BacviewView view, Object modifiedBy)
	{
		// The snapshot must come before the edit, or undo would restore the already changed
		// screen.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		view.addRow();

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, ("event-descriptor.add-row-descriptor"));

		// Listeners are told after the undo step is recorded, so they see the edit and its undo
		// entry together.
		modificationObservable.viewChange(view, modifiedBy);

		resetToken();
	}

	/**
	 * Removes the bottom row of the screen area.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void removeRow(BacviewView view, Object modifiedBy)
	{
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		view.removeRow();

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, ("event-descriptor.remove-row-descriptor"));

		modificationObservable.viewChange(view, modifiedBy);

		resetToken();
	}

	/**
	 * Translates selected item into a conditional, and adds it to project.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void applyEnterKey(BacviewView view, Object modifiedBy)
	{
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		// The view reports whether Enter changed anything. Only then is an undo step recorded and
		// listeners told. The token is reset either way.
		if (view.applyEnterKey())
		{
			afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
				"event-descriptor.enter-key-typed-descriptor");

			modificationObservable.viewChange(view, modifiedBy);
		}
		resetToken();
	}

	/**
	 * Delete previous character, and move cursor back one.
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void applyBackspaceKey(BacviewView view, Object modifiedBy)
	{
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		// Same pattern as Enter: a backspace with nothing to delete leaves no undo entry and sends
		// no notification.
		if (view.applyBackspaceKey())
		{
			afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
			undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
				"event-descriptor.backspace-key-typed-descriptor");

			modificationObservable.viewChange(view, modifiedBy);
		}
		resetToken();
	}

	/**
	 * Typed key is indicated.  Typed keys are used
	 * to both move focus, as well as edit.
	 *
	 * @param keyChar key that has been typed
	 * @param view    initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void applyKey(char keyChar, BacviewView view, Object modifiedBy)
	{
		// Unlike Enter and Backspace, every typed key records an undo step and a notification,
		// even when the view does not change.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		view.applyKey(keyChar);

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
			"event-descriptor.char-key-typed-descriptor");

		modificationObservable.viewChange(view, modifiedBy);

		resetToken();
	}

	/**
	 * Adds a screen to the view.
	 * Can add screens with view types other than Bacweb (console, crtv, etc).
	 *
	 * @param view         initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 * @return created screen
	 */
	public BacviewScreen addScreen(BacviewView view, Object modifiedBy)
	{
		// The before snapshot covers the view only, with no screen, because the new screen does
		// not exist yet. The after snapshot takes the active screen, which is expected to be the
		// new one.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

		BacviewScreen screen = view.createUntitledScreen();

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, addScreenDescriptorKey);

		modificationObservable.viewChange(view, modifiedBy);

		resetToken();

		return screen;
	}

	/**
	 * Add the specified screen into this view
	 *
	 * @param view         initial focus of the actuation
	 * @param content      screen contents from which screen it to be added is created
	 * @param modifiedBy   object initiating actuation
	 * @return returns screen reference to which content is currently set
	 */
	public BacviewScreen addScreen(BacviewView view, ScreenContent content, Object modifiedBy)
	{
		// Same snapshot pairing as the untitled overload: view only before, the active screen
		// after.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

		BacviewScreen screen = view.addScreen(content);

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, addScreenDescriptorKey);

		modificationObservable.viewChange(view, modifiedBy);

		resetToken();

		return screen;
	}

	/**
	 * Make a copy of the specified screen, and insert it into this view
	 *
	 * @param view                initial focus of the actuation
	 * @param copyScreenNamePrefix prefix used for "Copy of " part of copy name
	 * @param screen               screen whose contents are to be copied
	 * @param modifiedBy   		object initiating actuation
	 * @return returns the implementer of Screen showing copied contents
	 */
	public BacviewScreen copyAddScreen(BacviewView view, String copyScreenNamePrefix, BacviewScreen screen, Object modifiedBy)
	{
		// View-only before snapshot, since the copy does not exist until copyAddScreen runs.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

		BacviewScreen screenCopy = view.copyAddScreen(screen, copyScreenNamePrefix);

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0, "event-descriptor.copy-screen-descriptor");

		modificationObservable.viewChange(view, modifiedBy);

		resetToken();

		return screenCopy;
	}

	/**
	 * Removes a screen from the view.
	 * Note: Can remove screens with view types other than Bacweb (console, crtv, etc).
	 *
	 * @param screen       to be removed
	 * @param view         initial focus of the actuation
	 * @param interaction  an interaction that is used to get user choice
	 *                     regarding deletion of screen.
	 * @param modifiedBy   object initiating actuation
	 */
	public void removeScreen(BacviewScreen screen, BacviewView view, RemoveScreenInteraction interaction, Object modifiedBy)
	{
		// This is the reverse of addScreen: the active screen is captured before removal, and only
		// the view after it, since the screen may then be gone.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		// The interaction decides on the user's behalf whether the screen really goes. An undo
		// step is recorded either way.
		view.removeScreen(screen, interaction);

		afterState = undoRedoTokenActuator.takeSnapshot(view, null);
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
			"event-descriptor.remove-screen-descriptor");

		modificationObservable.viewChange(view, modifiedBy);

		resetToken();
	}

	/**
	 * Formatter sets the view type.
	 * Converting views require user permission, otherwise no changes will be made.
	 *
	 * @param viewType new view type.
	 * @param view     initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void setViewType(int viewType, BacviewView view, Object modifiedBy)
	{
		// No snapshot is taken, so a view type change is not undoable through this actuator.
		// Listeners are still notified.
		view.setViewType(viewType);
		modificationObservable.viewChange(view, modifiedBy);
	}

	/**
	 * Sets the active screen.
	 *
	 * @param screen active
	 * @param view   initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void setActiveScreen(BacviewScreen screen, BacviewView view, Object modifiedBy)
	{
		// Switching screens is not recorded for undo and sends no change notification.
		view.setActiveScreen(screen);
	}

	/**
	 * Sets the screen name that is displayed at the top of the screen area.
	 *
	 * @param screenName new screen name.
	 * @param view       initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void setScreenName(BacviewView view, String screenName, BacviewScreen screen, Object modifiedBy)
	{
		// Snapshots use the active screen, not the screen argument. They capture the rename only
		// when that screen is the active one.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		screen.setName(screenName);

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
			"event-descriptor.screen-name-descriptor");
		modificationObservable.viewChange(view, modifiedBy);
		resetToken();
	}

	/**
	 * Sets the number footer lines.
	 *
	 * @param footerLineCount new footer line count.
	 * @param view            initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void setFooterLineCount(int footerLineCount, BacviewScreen screen, BacviewView view, Object modifiedBy)
	{
		// As with the screen name, the snapshots use the active screen, which need not be the
		// screen being edited.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		view.setFooterLineCount(footerLineCount, screen);

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
			"event-descriptor.footer-descriptor");
		modificationObservable.viewChange(view, modifiedBy);
		resetToken();
	}

	/**
	 * Sets the number header lines.
	 *
	 * @param headerLineCount new header line count.
	 * @param view            initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void setHeaderLineCount(int headerLineCount, BacviewScreen screen, BacviewView view, Object modifiedBy)
	{
		beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

		view.setHeaderLineCount(headerLineCount, screen);

		afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
			"event-descriptor.header-descriptor");
		modificationObservable.viewChange(view, modifiedBy);
		resetToken();
	}

	/**
	 * Adds a new (blank) alarm the the given BacwebView.
	 *
	 * @param view initial focus of the actuation
	 * @param modifiedBy   object initiating actuation
	 */
	public void addAlarm(BacviewView view, Object modifiedBy)
	{
		// Alarms belong to the view, not to a screen, so both snapshots are view only.
		beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

		view.createNewAlarm();

		// Here listeners are told before the after snapshot, the reverse of the screen edits. Any
		// changes made by listeners become part of this undo step.
		modificationObservable.viewChange(view, modifiedBy);

		afterState = undoRedoTokenActuator.takeSnapshot(view, null);
		undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
			"event-descriptor.add-alarm-descriptor");
		resetToken();
	}

    /**
     * Deletes specified alarm at index from the view's alarm array
     *
     * @param view initial focus of the actuation
     * @param modifiedBy   object initiating actuation
     * @param deleteIndex index of alarm in alarm array to be deleted
     */
    public void removeAlarm(BacviewView view, int deleteIndex, Object modifiedBy)
    {
        // deleteIndex is checked by the view, not here.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

        view.removeAlarm(deleteIndex);

        // As in addAlarm, notification precedes the after snapshot, so listener side effects fall
        // inside the undo step.
        modificationObservable.viewChange(view, modifiedBy);

        afterState = undoRedoTokenActuator.takeSnapshot(view, null);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                                      "event-descriptor.remove-alarm-descriptor");
        resetToken();
    }

    /**
     * Sets the password level corresponding to the given screen.
     *
     * @param view initial focus of the actuation
     * @param screen reference to which screen's password level is being updated
     * @param passwordLevel password level value that will be set
     * @param modifiedBy object initiating actuation
     */
    public void setPasswordLevel(BacviewView view, BacviewScreen screen, Integer passwordLevel, Object modifiedBy)
    {
        // The screen argument may differ from the active screen that both snapshots capture.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

        view.setPasswordLevel(screen, passwordLevel);

        afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                    "event-descriptor.password-level-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }

    /**
     * Sets the hot key corresponding to the given screen.
     *
     * @param view initial focus of the actuation
     * @param screen reference to which screen's hot key is being updated
     * @param hotKey hot key value that will be set
     * @param modifiedBy object initiating actuation
     */
    public void setHotKey(BacviewView view, BacviewScreen screen, BacviewConstants.HOT_KEY hotKey, Object modifiedBy)
    {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

        view.setHotKey(screen, hotKey);

        afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                    "event-descriptor.hotkey-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }

    /**
     * Sets the previous screen hot key.
     *
     * @param view initial focus of the actuation
     * @param hotKey hot key value that will be set
     * @param modifiedBy object initiating actuation
     */
    public void setPreviousHotKey(BacviewView view, BacviewConstants.HOT_KEY hotKey, Object modifiedBy)
    {
        // The previous-screen hot key is set on the view, so no screen is snapshotted.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

        view.setPreviousHotKey(hotKey);

        afterState = undoRedoTokenActuator.takeSnapshot(view, null);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                    "event-descriptor.previous-screen-hotkey-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }

      /**
     * Sets the alarm ID
     *
     * @param view initial focus of the actuation
     * @param modifiedBy   object initiating actuation
     */
    public void setAlarmID(BacviewView view, int alarmIndex, String alarmID, Object modifiedBy)
    {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

        // alarmIndex indexes the view's alarm array directly. An out-of-range index throws
        // ArrayIndexOutOfBoundsException after the before snapshot but before any undo step or
        // notification.
        view.getAlarms()[alarmIndex].setAlarmID(alarmID);

        afterState = undoRedoTokenActuator.takeSnapshot(view, null);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                    "event-descriptor.alarm-id-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }

    /**
     * Sets the alarm description
     *
     * @param view initial focus of the actuation
     * @param modifiedBy   object initiating actuation
     */
    public void setAlarmDescription(BacviewView view, int alarmIndex, String alarmDescription, Object modifiedBy)
    {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

        // Same direct array indexing as setAlarmID, with the same out-of-range behaviour.
        view.getAlarms()[alarmIndex].setDescription(alarmDescription);

        afterState = undoRedoTokenActuator.takeSnapshot(view, null);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                    "event-descriptor.alarm-description-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }
    /**
     * Sets if alarm uses horn
     *
     * @param view initial focus of the actuation
     * @param modifiedBy   object initiating actuation
     */
    public void setAlarmUseHorn(BacviewView view, int alarmIndex, boolean alarmUseHorn, Object modifiedBy)
    {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, null);

        // Same direct array indexing as setAlarmID, with the same out-of-range behaviour.
        view.getAlarms()[alarmIndex].setUseHorn(alarmUseHorn);

        afterState = undoRedoTokenActuator.takeSnapshot(view, null);
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                    "event-descriptor.alarm-use-horn-descriptor");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }
    /**
     * Adds a conditional into the project.
     *
     * @param view initial focus of the actuation
     * @param conditional creates a conditional to be added into the project.
     * @param modifiedBy   object initiating actuation
     * @return The conditional actually used in/added to the project.
     */
    public Conditional addConditional(BacviewView view, Conditional conditional, Object modifiedBy)
    {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
        // The view may hand back a different instance than the one passed in. Callers must keep
        // the returned one.
        Conditional conditionalUsed = view.addConditional(conditional);

        afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                    "event-descriptor.conditonal-expresson-added");
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();

        return conditionalUsed;
    }
    /**
     * Removes a conditional from its associated field in a BacviewView
     *
     * @param view         initial focus of the actuation
     * @param modifiedBy   object initiating actuation
     */
    public void removeConditional(BacviewView view, Object modifiedBy)
    {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());

        view.removeConditional();

        afterState = undoRedoTokenActuator.takeSnapshot(view, view.getActiveScreen());
        undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
            removeConditionalDescriptorKey);
        modificationObservable.viewChange(view, modifiedBy);
        resetToken();
    }
    /**
     * Removes equivalent conditional from conditionals list in the "conditionalsDirector" field for "view".
     * Also will set all fields that had the given conditional to FALSE for its status. Therefore used for
     * deleting conditionals while in the director panel.
     *
     * @param view         initial focus of the actuation
     * @param modifiedBy   object initiating actuation
     */
    public void removeConditionalGlobally(Conditional existingConditional, BacviewView view, Object modifiedBy)
    {
        // A conditional can be used on many screens, so every non-system screen is captured, not
        // just the active one.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getNonSystemScreens());
        // The argument is swapped for the director's own equivalent instance. Later work acts on
        // that instance, not on the caller's object.
        existingConditional = view.getConditionalsDirector().getEqivalentConditional(existingConditional);

        if(existingConditional != null)
        {
            view.removeConditionalGlobally(existingConditional);

            afterState = undoRedoTokenActuator.takeSnapshot(view, view.getNonSystemScreens());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                removeConditionalDescriptorKey);
            modificationObservable.viewChange(view, modifiedBy);
            resetToken();
        }
        else
        {
            // On this path the before snapshot was already taken, but no undo step is recorded and
            // resetToken is not called.
            throw new RuntimeException("Error in BacviewViewActuator.removeConditionalGlobally()! " +
                "Was unable to find equivalent conditional in given view instance!");
        }
    }

    /**
     * Updates an existing conditional with the fields of the given newConditional.
     *
     * @param view             initial focus of the actuation
     * @param newConditional   created conditional that holds data update
     * @param modifiedBy       object initiating actuation
     */
    public void updateConditional(Conditional newConditional, Conditional existingConditional, BacviewView view, Object modifiedBy)
    {
        // The update can change fields on every screen that uses the conditional, so all
        // non-system screens are snapshotted.
        beforeState = undoRedoTokenActuator.takeSnapshot(view, view.getNonSystemScreens());
        existingConditional = view.getConditionalsDirector().getEqivalentConditional(existingConditional);
        if(existingConditional != null)
        {
            // The existing instance is changed in place from newConditional, so screens that refer
            // to it see the new values.
            existingConditional.update(newConditional);

            afterState = undoRedoTokenActuator.takeSnapshot(view, view.getNonSystemScreens());
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, 0,
                "event-descriptor.conditonal-expresson-update");
            modificationObservable.viewChange(view, modifiedBy);
            resetToken();
        }
        else
        {
            // As in removeConditionalGlobally, this throws after the before snapshot without
            // recording an undo step or resetting the token.
            throw new RuntimeException("Error in BacviewViewActuator.updateConditional()! " +
                "Was unable to find equivalent conditional in given view instance!");
        }
    }
}
