/*
 * Applies view-level property changes and tracks whether anything actually changed between
 * startChangeSet and endChangeSet. Each setter compares the new value with the view's current one
 * and does nothing when they are equal. Otherwise it updates the view and sets the shared changed
 * flag. Only theme and size changes also notify the view director and set the view's modified
 * flag. Action type, category and instance changes only update the view and the flag. No undo
 * tokens are produced.
 */
package com.callazo.green.builder.foundation.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.Theme;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.GraphicView;

import java.awt.Dimension;

public class GraphicViewActuator
        extends ActuatorAbstract
        implements NoTokenActuator {
    private ModificationObservable modificationObservable;
    private ViewDirector viewDirector;
    /**
     * Shared by every setter; endChangeSet reads it and resets it to false in one step.
     */
    protected ChangedStateBoolean changed = new ChangedStateBoolean(false);

    public GraphicViewActuator(ViewDirector viewDirector, ModificationObservable modificationObservable) {
        this.viewDirector = viewDirector;
        this.modificationObservable = modificationObservable;
    }

    /**
     * Changes theme of the view.
     * @param view
     * @param theme
     */
    public void setTheme(Theme theme, GraphicView view) {
        // An equal theme causes no notification and leaves the change flag untouched.
        if (!theme.equals(view.getTheme())) {
            view.setTheme(theme);
            viewDirector.notifyViewModified(view);
            modificationObservable.setModifiedFlagIfNecessary(view);
            changed.orSet(true);
        }
    }

    /**
     * Changes the action type of the view.
     * @param view
     * @param actionType
     */
    public void setActionType(String actionType, GraphicView view) {
        // Unlike theme and size, this change does not notify the view director or mark the view
        // modified.
        if (!actionType.equals(view.getActionType())) {
            view.setActionType(actionType);
            changed.orSet(true);
        }
    }

    /**
     * Changes the action category of the view.
     * @param view
     * @param actionCagetory
     */
    public void setActionCategory(String actionCagetory, GraphicView view) {
        if (!actionCagetory.equals(view.getActionCategory())) {
            view.setActionCategory(actionCagetory);
            changed.orSet(true);
        }
    }

    public void setInstance(String instance, GraphicView view) {
        if (!instance.equals(view.getInstance())) {
            view.setInstance(instance);
            changed.orSet(true);
        }
    }

    /**
     * Changes the size of the view.
     *
     * @param size    - new size of the view
     * @param screenSizeCategory
     * @param view
     */
    public void setSize(Dimension size, Integer screenSizeCategory, GraphicView view) {
        // The screen size category is only applied when the size differs, so passing a new
        // category with the same size changes nothing.
        if (!size.equals(view.getSize())) {
            view.setPredefinedScreenSize(screenSizeCategory);
            view.setSize(size);

            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            viewDirector.notifyViewModified(view);
            modificationObservable.setModifiedFlagIfNecessary(view);
            changed.orSet(true);
        }
    }

    /**
     * Call before a batch of setter calls, so that endChangeSet reports only changes made within
     * that batch.
     */
    public void startChangeSet() {
        changed.set(false);
    }

    /**
     * Returns true if any setter changed a value since the last start or end call, and clears the
     * flag either way.
     */
    public boolean endChangeSet() {
        return changed.getAndSet(false);
    }
}
