package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.actuators.control.ViewActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.undoredo.UndoRedoToken;
import com.callazo.green.builder.userinterface.graphical.interaction.SwingRemoveScreenInteraction;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.HomeScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevel;
import com.callazo.viewbuilder.touchview.foundation.view.screen.PasswordLevelUser;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.StandbyScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.header.Aspect;

import java.util.Arrays;
import java.util.List;

/**
 * Applies edits to a touchview's screens. Each editing method snapshots the view before and after
 * the change, hands both snapshots to the undo/redo actuator, and then calls resetToken so that
 * the next edit starts from fresh state.
 */
public class TouchViewScreensActuator extends ViewActuator {

    /**
     * Used only by the public removeScreen to build the confirmation dialog's title and message.
     */
    private LanguageInfo languageInfo;

    /** Used to track what has actually changed in the template */
    private EntityModificationHint hint = new EntityModificationHint();

    public TouchViewScreensActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator, ViewDirector viewDirector, LanguageInfo languageInfo) {
        super(modificationObservable, undoRedoTokenActuator, viewDirector);
        this.languageInfo = languageInfo;
    }

    /**
     * Add a new screen.
     * @param touchViewAdapter The touchview's adapter
     * @param modifiedBy identifier of who did the modification (see comments in ModificationObservable)
     */
    public void addScreen(TouchViewAdapter touchViewAdapter, Object modifiedBy) {
        // The snapshot is taken before touchViewAdapter.addScreen(), so undo restores the view
        // with no new screen. Here no screen is passed; the after snapshot passes the active
        // screen instead.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, null);

        touchViewAdapter.addScreen();

        // This reads activeScreen() after the add, so the snapshot records whichever screen the
        // adapter made active.
        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());

        // Methods that add a screen pass 2, removal passes 1, and edits in place pass 0. The
        // meaning of the value belongs to the token actuator.
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, UndoRedoToken.TYPE_ADD, "event-descriptor.add-screen-descriptor");

        modificationObservable.viewChange(touchViewAdapter, modifiedBy);

        // Every path that calls actuate ends here. A later edit must not reuse this edit's before
        // and after states.
        resetToken();
    }

    /**
     * Copy the specified screen and add the copy as a new screen.
     * @param touchViewAdapter view
     * @param screenToCopy screen to copy
     * @param modifiedBy identifier of who did the modification (see comments in ModificationObservable)
     */
    public void copyAddScreen(TouchViewAdapter touchViewAdapter, Screen screenToCopy, Object modifiedBy) {
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, null);

        // As in addScreen, the before snapshot holds no screen and the after snapshot holds the
        // active screen once copyScreen has run.
        touchViewAdapter.copyScreen(screenToCopy);

        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());
        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, UndoRedoToken.TYPE_ADD, "event-descriptor.copy-screen-descriptor");

        modificationObservable.viewChange(touchViewAdapter, modifiedBy);

        resetToken();
    }

    /**
     * Remove the specified screen.
     * @param touchViewAdapter view
     * @param screenToRemove the screen to remove
     * @param removeScreenInteraction interaction to remove screen
     * @param modifiedBy identifier of who did the modification (see comments in ModificationObservable)
     */
    public void removeScreen(TouchViewAdapter touchViewAdapter, Screen screenToRemove, SwingRemoveScreenInteraction removeScreenInteraction, Object modifiedBy) {
        // The message text is looked up even when no prompt is shown. Note that this key's prefix
        // differs from the message key's prefix.
        String title = languageInfo.getText("tools.touchview-tool.confirm-screen-delete.title");
        String viewDescription = languageInfo.getText(touchViewAdapter.getTitleResourceKey());
        String message = languageInfo.getText("tools.touchview.confirm-screen-delete.message", new Object[]{viewDescription});

        // if there are links to this screen, user must confirm the removal.
        if (!touchViewAdapter.doesControlLinkTo(screenToRemove) || removeScreenInteraction.promptToRemoveScreen(title, message)) {
            // This is reached when no control links to the screen, or when the user accepts the
            // prompt. Because of the short-circuit, the prompt is shown only when links exist.
            removeScreen(touchViewAdapter, screenToRemove, modifiedBy, "event-descriptor.remove-screen-descriptor");
        }
    }

    /**
     * This is shared by ordinary removal and standby-screen removal, which differ only in the undo
     * descriptor key.
     */
    private void removeScreen(TouchViewAdapter touchViewAdapter, Screen screenToRemove, Object modifiedBy, String eventDescriptorKey) {
        HomeScreen homeScreen = touchViewAdapter.getTouchView().fetchHomeScreen();

        // add the screen to support undo (if we delete it)
        List<Screen> affectedScreens = Arrays.asList(screenToRemove, homeScreen);
        // The snapshot covers both the removed screen and the home screen. Undo can then restore
        // the screen along with any link changes on the home screen.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, affectedScreens);

        // Removal must come after the before snapshot, or the removed screen would be missing from
        // the undo state.
        touchViewAdapter.removeScreen(screenToRemove);

        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, homeScreen); // must pass the home screen to support undoing a delete of a screen with link controls pointing to home screen

        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 1, eventDescriptorKey);

        modificationObservable.viewChange(touchViewAdapter, modifiedBy);

        resetToken();
    }

    /**
     * Add a standby screen to the currently selected touchview
     */
    public void addStandbyScreen(TouchViewAdapter touchViewAdapter, Object modifiedBy) {
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, null);

        touchViewAdapter.addStandbyScreen();

        afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());

        undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, UndoRedoToken.TYPE_ADD, "event-descriptor.included-standby-screen-descriptor");

        modificationObservable.viewChange(touchViewAdapter, modifiedBy);

        resetToken();
    }

    /**
     * fetchStandbyScreen is called without a null check, so the result is passed straight into
     * removal.
     */
    public void removeStandbyScreen(TouchViewAdapter touchViewAdapter, Object modifiedBy) {
        StandbyScreen standbyScreen = touchViewAdapter.getTouchView().fetchStandbyScreen();
        removeScreen(touchViewAdapter, standbyScreen, modifiedBy, "event-descriptor.removed-standby-screen-descriptor");
    }

    /**
     * Set the currently selected (active) screen.
     * @param screen the screen to make the active screen
     * @param touchViewAdapter view
     */
    public void setActiveScreen(Screen screen, TouchViewAdapter touchViewAdapter) {
        // Only the selection changes here, so no snapshot, undo entry or change notification is
        // made.
        touchViewAdapter.makeActiveScreen(screen);
    }

    /**
     * Update the name of the specified screen
     * @param editedScreenName new name
     * @param screen screen to update
     * @param touchViewAdapter view
     * @param modifiedBy identifier of who did the modification (see comments in ModificationObservable)
     */
    public void setScreenName(String editedScreenName, Screen screen, TouchViewAdapter touchViewAdapter, Object modifiedBy) {
        // Only custom screens are renamed. For any other screen type the call does nothing, and no
        // undo entry or reset takes place.
        if (screen instanceof CustomScreen) {
            CustomScreen customScreen = (CustomScreen) screen;

            beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());
            // The name is stored as a language value under the screen's key, so the name itself is
            // not a field on the screen.
            touchViewAdapter.getTouchView().updateLanguageValue(customScreen.getLanguageValueKey(), editedScreenName);
            // Link controls that point at this screen show its name, so they are redrawn before
            // the after snapshot captures them.
            touchViewAdapter.redrawLinkControlsForScreenId(customScreen.getId());
            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());

            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, "event-descriptor.screen-name-descriptor");

            // The header refresh runs after actuate, so the refreshed header is not part of this
            // undo entry's snapshots.
            refreshHeader(customScreen, touchViewAdapter, modifiedBy);

            modificationObservable.viewChange(touchViewAdapter, modifiedBy);
            // Screen-list listeners are told as well, so that any displayed list of screen names
            // picks up the new name.
            touchViewAdapter.notifyScreensChangeListeners();

            resetToken();
        }
    }

    /**
     * If the provided screen has a customized header that features its title
     * (i.e. the header has a ${screenTitle} location), that header is refreshed
     * so it shows the updated screen title.
     *
     * @param screen to refresh
     * @param touchViewAdapter the view being edited
     * @param modifiedBy caller context
     */
    private void refreshHeader(CustomScreen screen, TouchViewAdapter touchViewAdapter, Object modifiedBy) {
        // Nothing is done unless the header uses the screen title aspect.
        if (screen.getHeader().isUsed(Aspect.Type.ScreenTitle)) {
            // This local hint shadows the shared field. It flags only a boundary change, because a
            // new title can change the control's size.
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            // Preview rendering comes before updateLocations, and the change notification goes out
            // last.
            TouchViewControlAdapter headerScreenTitleControl = screen.getHeader().fetchRelatedControl(touchViewAdapter.getTouchView(), Aspect.Type.ScreenTitle);
            headerScreenTitleControl.renderPreview(touchViewAdapter);
            screen.getHeader().updateLocations(touchViewAdapter.getTouchView(), screen.getLanguageValueKey());
            modificationObservable.notifyChange(headerScreenTitleControl, touchViewAdapter, modifiedBy, hint);
        }
    }

    /**
     * Move the screen up
     * @param touchViewAdapter view
     * @param screen screen to move
     */
    public void moveScreenUp(TouchViewAdapter touchViewAdapter, Screen screen) {
        // A snapshot is taken even when the screen cannot move. In that case it is discarded by
        // resetToken and no undo entry is made.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());
        boolean screenMoved = touchViewAdapter.moveScreenUp(screen);
        if (screenMoved) {
            // if the screen was moved, we need a before and after state to undo the operation.
            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, "event-descriptor.reorder-screen-descriptor");
        }
        // consume the token
        resetToken();
    }

    /**
     * Move the screen down
     * @param touchViewAdapter view
     * @param screen screen to move
     */
    public void moveScreenDown(TouchViewAdapter touchViewAdapter, Screen screen) {
        // The same rule as moveScreenUp applies: the undo entry exists only if the adapter reports
        // a move.
        beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());
        boolean screenMoved = touchViewAdapter.moveScreenDown(screen);
        if (screenMoved) {
            // if the screen was moved, we need a before and after state to undo the operation.
            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, touchViewAdapter.activeScreen());
            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, "event-descriptor.reorder-screen-descriptor");
        }
        // consume the token
        resetToken();
    }

    /**
     * Set the password level of the specified screen if the screen supports password controlled access
     *
     * @param touchViewAdapter View
     * @param screen the screen to change
     * @param passwordLevel the new password level
     * @param modifiedBy "who" did the modification
     */
    public void setPasswordLevel(TouchViewAdapter touchViewAdapter, Screen screen, PasswordLevel passwordLevel, Object modifiedBy) {
        // For screens that are not PasswordLevelUser instances the call does nothing. Unlike the
        // other edits, no viewChange notification is sent.
        if (screen instanceof PasswordLevelUser) {
            // Here the snapshot is scoped to the edited screen, not the active screen, since only
            // its level changes.
            beforeState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, screen);

            PasswordLevelUser passwordLevelUser = (PasswordLevelUser) screen;
            passwordLevelUser.setPasswordLevel(passwordLevel);

            afterState = undoRedoTokenActuator.takeSnapshot(touchViewAdapter, screen);
            undoRedoTokenActuator.actuate(beforeState, afterState, touchViewAdapter, hint, 0, "event-descriptor.password-level-descriptor");

            resetToken();
        }
    }
}
