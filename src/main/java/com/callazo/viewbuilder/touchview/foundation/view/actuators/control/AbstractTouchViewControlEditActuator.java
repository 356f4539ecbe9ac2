package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.ButtonControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.control.FixedWidthMode;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.Editable;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.OptionalLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.path.BACnetPath;
import com.callazo.viewbuilder.touchview.foundation.view.path.Path;
import com.callazo.viewbuilder.touchview.foundation.view.path.PathUser;

/**
 * Abstract base class for TouchView control edit actuators.
 */
public abstract class AbstractTouchViewControlEditActuator extends ActuatorAbstract {

    /**
     * Descriptor key passed to the undo/redo actuator for generic property edits; subclasses use
     * their own keys for control-specific changes.
     */
    protected static final String PROPERTY_CHANGE_DESCRIPTOR_KEY = "event-descriptor.control-property-change";

    /**
     * Passed as the refreshView argument so every edit in these actuators also notifies
     * modification observers.
     */
    protected static final Boolean REFRESH_VIEW = true;

    protected TokenActuator undoRedoTokenActuator;

    protected ModificationObservable modificationObservable;

    public AbstractTouchViewControlEditActuator(TokenActuator undoRedoTokenActuator, ModificationObservable modificationObservable) {
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        this.modificationObservable = modificationObservable;
    }

    /**
     * Must be called before the model is changed; the snapshot covers the whole view and its
     * active screen, so the later after-snapshot can be diffed against it.
     */
    protected void takeBeforeSnapshot(TouchViewAdapter view) {
        beforeState = undoRedoTokenActuator.takeSnapshot(view, view.activeScreen());
    }

    /**
     * Pairs with takeBeforeSnapshot: records the after state, hands both to the undo/redo actuator
     * as one history entry, then notifies observers only when refreshView is true. Calling it
     * without a prior before-snapshot in the same edit would pair it with a stale beforeState.
     */
    protected void takeAfterSnapshot(TouchViewControlAdapter controlAdapter,
                                     TouchViewAdapter view,
                                     EntityModificationHint entityModificationHint,
                                     String changeDescriptorKey,
                                     Object modifiedBy,
                                     Boolean refreshView) {
        afterState = undoRedoTokenActuator.takeSnapshot(view, view.activeScreen());
        // The 0 passed here is forwarded unchanged on every edit made through these actuators.
        undoRedoTokenActuator.actuate(beforeState, afterState, view, entityModificationHint, 0, changeDescriptorKey);
        if (refreshView) {
            modificationObservable.notifyChange(controlAdapter, view, modifiedBy, entityModificationHint);
        }
    }

    /**
     * @param path             The new path
     * @param pathUser         A path user
     * @param controlAdapter   The control adapter that owns the path user
     * @param modifiedBy       Identifies the instance that is invoking this method.
     * @param view             The current view.
     */
    public void setPath(Path path,
                        PathUser pathUser,
                        TouchViewControlAdapter controlAdapter,
                        Object modifiedBy,
                        TouchViewAdapter view) {
        // Both null means no change, so no history entry is recorded.
        if (path == null && pathUser.getPath() == null) { // nothing to do
            return;
        }

        // Reached with path null only when the current path is non-null, so clearing a path is
        // recorded as a change; a non-null path is compared with equals to skip no-op edits.
        if (path == null || !path.equals(pathUser.getPath())) {
            takeBeforeSnapshot(view);
            pathUser.setPath(path);
            takeAfterSnapshot(controlAdapter, view, new EntityModificationHint(), PROPERTY_CHANGE_DESCRIPTOR_KEY,
                    modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * @param editableValue  Update the value on this control with the value provided.
     *                       True if the control is editable, false otherwise.
     * @param editable       An editable control.
     * @param controlAdapter The control adapter that owns the editable control.
     * @param modifiedBy     Identifies the instance that is invoking this method.
     * @param view           The current view.
     * @see Editable#isEditable()
     */
    public void setEditable(Boolean editableValue,
                            Editable editable,
                            TouchViewControlAdapter controlAdapter,
                            Object modifiedBy,
                            TouchViewAdapter view) {
        // Compares with != on Boolean, so this relies on how isEditable boxes its result; when the
        // values match, nothing is recorded.
        if (editableValue != editable.isEditable()) {
            takeBeforeSnapshot(view);
            editable.setEditable(editableValue);
            // The preview is rendered before the after-snapshot so the snapshot and the
            // notification see the updated image.
            controlAdapter.renderPreview(view);
            EntityModificationHint hint = new EntityModificationHint();
            // Toggling editability can change the control's size, hence BoundaryChanged rather
            // than a plain repaint.
            hint.addHint(Hint.BoundaryChanged);
            takeAfterSnapshot(controlAdapter, view, hint, PROPERTY_CHANGE_DESCRIPTOR_KEY, modifiedBy, REFRESH_VIEW);
        }
    }

    /**
     * @param linkedScreenId  Update the value on this control with the value provided.
     * @param screenLink      A screen link control.
     * @param controlAdapter  The control adapter that owns the screen link control.
     * @param modifiedBy      Identifies the instance that is invoking this method.
     * @param view            The current view.
     * @param repaintControl  if true, regenerate the image.
     */
    public void setLinkedScreenId(String linkedScreenId,
                                  ScreenLink screenLink,
                                  TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy,
                                  TouchViewAdapter view,
                                  Boolean repaintControl) {
        // Convenience overload that always records undo/redo history.
        setLinkedScreenId(linkedScreenId, screenLink, controlAdapter, modifiedBy, view, repaintControl, true);
    }

    /**
     * @param linkedScreenId  Update the value on this control with the value provided.
     * @param screenLink      A screen link control.
     * @param controlAdapter  The control adapter that owns the screen link control.
     * @param modifiedBy      Identifies the instance that is invoking this method.
     * @param view            The current view.
     * @param repaintControl  if true, regenerate the image.
     * @param takeASnapshot   when true, it takes a before and after snapshot for building history.
     * @see ScreenLink#getLinkedScreenId()
     */
    public void setLinkedScreenId(String linkedScreenId,
                                  ScreenLink screenLink,
                                  TouchViewControlAdapter controlAdapter,
                                  Object modifiedBy,
                                  TouchViewAdapter view,
                                  Boolean repaintControl,
                                  boolean takeASnapshot) {

        // a blank screen id disables the link
        if (linkedScreenId == null || linkedScreenId.trim().isEmpty()) {
            // Null, empty and whitespace-only ids all become this sentinel, so a cleared link is
            // stored as a value rather than null; for example "  " and null both store
            // "--disable_link--".
            linkedScreenId = "--disable_link--";
        }

        // Assumes the current linked id is non-null; the comparison runs after normalising, so
        // clearing an already-disabled link is a no-op.
        if (!screenLink.getLinkedScreenId().equals(linkedScreenId)) {
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.LinkChanged);

            // With takeASnapshot false the caller owns the before/after snapshots, which lets
            // several edits be grouped into one history entry; no observer notification is sent in
            // that case.
            if (takeASnapshot) {
                takeBeforeSnapshot(view);
            }

            screenLink.setLinkedScreenId(linkedScreenId);

            repaintControl(repaintControl, controlAdapter, view, hint);

            if (takeASnapshot) {
                takeAfterSnapshot(controlAdapter, view, hint, PROPERTY_CHANGE_DESCRIPTOR_KEY, modifiedBy, REFRESH_VIEW);
            }
        }
    }

    /**
     * @param linkedBACnetDeviceId Update the value on this control with the value provided.
     * @param optionalLink         An optional link control.
     * @param controlAdapter       The control adapter that owns the optional link control.
     * @param modifiedBy           Identifies the instance that is invoking this method.
     * @param view                 The current view.
     * @param repaintControl       if true, regenerate the image.
     */
    public void setLinkedBACnetDeviceId(String linkedBACnetDeviceId,
                                        OptionalLink optionalLink,
                                        TouchViewControlAdapter controlAdapter,
                                        Object modifiedBy,
                                        TouchViewAdapter view,
                                        Boolean repaintControl) {
        // Convenience overload that always records undo/redo history.
        setLinkedBACnetDeviceId(linkedBACnetDeviceId, optionalLink, controlAdapter, modifiedBy, view, repaintControl, true);
    }

    /**
     * @param linkedBACnetDeviceId  Update the value on this control with the value provided.
     * @param optionalLink          An optional link control.
     * @param controlAdapter        The control adapter that owns the optional link control.
     * @param modifiedBy            Identifies the instance that is invoking this method.
     * @param view                  The current view.
     * @param repaintControl        if true, regenerate the image.
     * @see OptionalLink#getDeviceIdPath()
     */
    public void setLinkedBACnetDeviceId(String linkedBACnetDeviceId,
                                        OptionalLink optionalLink,
                                        TouchViewControlAdapter controlAdapter,
                                        Object modifiedBy,
                                        TouchViewAdapter view,
                                        Boolean repaintControl,
                                        boolean takeASnapshot) {
        // An empty id is treated the same as null, meaning the device link is removed.
        if (linkedBACnetDeviceId != null && linkedBACnetDeviceId.isEmpty()) {
            linkedBACnetDeviceId = null;
        }

        boolean linkedBACnetDeviceIdIsNull = linkedBACnetDeviceId == null;

        // With no current path, this is a change only when a new id is given; with a current path,
        // the next check overrides this by comparing the stored path string to the new id. For
        // example, stored "123" with new null counts as a change.
        boolean hasChanged = ! linkedBACnetDeviceIdIsNull || optionalLink.getDeviceIdPath() != null;
        if (optionalLink.getDeviceIdPath() != null) {
            hasChanged = !optionalLink.getDeviceIdPath().getPath().equals(linkedBACnetDeviceId);
        }
        if (hasChanged) {
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.LinkChanged);

            if (takeASnapshot) {
                takeBeforeSnapshot(view);
            }

            if (linkedBACnetDeviceIdIsNull) {
                optionalLink.setDeviceIdPath(null);
            } else {
                // A new BACnetPath is created for each change instead of editing the existing one.
                optionalLink.setDeviceIdPath(new BACnetPath(linkedBACnetDeviceId));
            }

            repaintControl(repaintControl, controlAdapter, view, hint);

            if (takeASnapshot) {
                takeAfterSnapshot(controlAdapter, view, hint, PROPERTY_CHANGE_DESCRIPTOR_KEY, modifiedBy, REFRESH_VIEW);
            }
        }

    }

    /**
     * @param optionalLinkType  Update the value on this control with the value provided.
     * @param optionalLink      An optional link control.
     * @param controlAdapter    The control adapter that owns the optional link control.
     * @param modifiedBy        Identifies the instance that is invoking this method.
     * @param view              The current view.
     * @see OptionalLink#getOptionalLinkType()
     */
    public void setOptionalLinkType(OptionalLink.Type optionalLinkType,
                                    OptionalLink optionalLink,
                                    TouchViewControlAdapter controlAdapter,
                                    Object modifiedBy,
                                    TouchViewAdapter view) {
        // Convenience overload that always records undo/redo history.
        setOptionalLinkType(optionalLinkType, optionalLink, controlAdapter, modifiedBy, view, true);
    }

    /**
     * Changes the link type and, for buttons switched to BACnetDeviceID, also turns on custom link
     * text inside the same history entry.
     */
    public void setOptionalLinkType(OptionalLink.Type optionalLinkType,
                                    OptionalLink optionalLink,
                                    TouchViewControlAdapter controlAdapter,
                                    Object modifiedBy,
                                    TouchViewAdapter view,
                                    boolean takeASnapshot) {
        // Enum identity comparison; an unchanged type records nothing.
        if (optionalLink.getOptionalLinkType() != optionalLinkType) {
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.LinkChanged);

            if (takeASnapshot) {
                takeBeforeSnapshot(view);
            }

            optionalLink.setOptionalLinkType(optionalLinkType);

            if (controlAdapter.getTouchViewControl() instanceof ButtonControlBase) {
                ButtonControlBase buttonControlBase = (ButtonControlBase) controlAdapter.getTouchViewControl();

                // Custom link text is only switched on here, never switched back off when another
                // type is chosen.
                if (optionalLinkType == OptionalLink.Type.BACnetDeviceID) {
                    buttonControlBase.setUseCustomLinkText(true); // this updates the model
                    // The properties window must reload because the button's custom-text setting
                    // changed alongside the link type.
                    hint.addHint(Hint.LoadEntityPropertiesWindow);
                }
            }

            controlAdapter.renderPreview(view);

            if (takeASnapshot) {
                takeAfterSnapshot(controlAdapter, view, hint, PROPERTY_CHANGE_DESCRIPTOR_KEY, modifiedBy, REFRESH_VIEW);
            }
        }
    }

    /**
     * Executes code to re-paint the control if conditions are met
     * @param repaintControl  A flag that tells is a repaint is needed
     * @param controlAdapter  A control adapter
     * @param view            The current view.
     * @param hint            An entity modification hint
     */
    private void repaintControl(Boolean repaintControl, TouchViewControlAdapter controlAdapter, TouchViewAdapter view, EntityModificationHint hint) {
        // Adds JustRepaintControl to the caller's hint, so the same hint object later passed to
        // takeAfterSnapshot carries it.
        if (repaintControl) { // regenerate the image in case it has changed
            controlAdapter.renderPreview(view);
            hint.addHint(Hint.JustRepaintControl);
        }
    }

    /**
     * @param inFixedWidthMode     Update the value on this control with the value provided.
     * @param fixedWidthModeControl A control that can switch to fixed width mode.
     * @see FixedWidthMode#getInFixedWidth()
     */
    public void setInFixedWidthMode(boolean inFixedWidthMode,
                                    FixedWidthMode fixedWidthModeControl,
                                    TouchViewControlAdapter controlAdapter,
                                    Object modifiedBy,
                                    TouchViewAdapter view) {
        if (fixedWidthModeControl.getInFixedWidth() != inFixedWidthMode) {
            takeBeforeSnapshot(view);
            // Fixed-width mode changes the control's bounds, hence BoundaryChanged.
            EntityModificationHint hint = new EntityModificationHint();
            hint.addHint(Hint.BoundaryChanged);
            fixedWidthModeControl.setInFixedWidth(inFixedWidthMode);
            controlAdapter.renderPreview(view);
            takeAfterSnapshot(controlAdapter, view, hint, PROPERTY_CHANGE_DESCRIPTOR_KEY, modifiedBy, REFRESH_VIEW);
        }
    }

}
