/*
 * Edits the conditional-image list of an image-list control: add, remove, reorder and select.
 * Every method first returns silently unless the adapter's control is an ImageListControlBase. Add
 * and remove wrap the change in the inherited before/after snapshot pair, render the preview and
 * pass a JustRepaintControl hint. Moves take the after snapshot only when the control reports
 * success, with no hint and no view refresh. The three selection methods skip snapshots entirely
 * and notify the modification observable directly, and only when the control reports a change.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ConditionalImage;
import com.callazo.viewbuilder.touchview.foundation.view.control.imagelist.ImageListControlBase;

/**
 * Extends ImageResourceUserActuator, so the setImageResourceUser operations are available on the
 * same instance alongside the list edits.
 */
public class ImageListControlActuator extends ImageResourceUserActuator {
    public ImageListControlActuator(ModificationObservable modificationObservable,
                                    TokenActuator undoRedoTokenActuator) {
        super(modificationObservable, undoRedoTokenActuator);
    }

    public void addConditionalImage(ConditionalImage conditionalImage,
                                    TouchViewControlAdapter touchViewControlAdapter,
                                    Object modifiedBy,
                                    TouchViewAdapter touchViewAdapter) {
        // The instanceof guard makes a call with any other control type a silent no-op rather than
        // a ClassCastException, unlike the duration and label actuators.
        if (!(touchViewControlAdapter.getTouchViewControl() instanceof ImageListControlBase)) {
            return;
        }

        ImageListControlBase imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        // The snapshot is taken without checking whether the add succeeds, so every call that
        // passes the guard records an edit.
        takeBeforeSnapshot(touchViewAdapter);
        imageListControl.addConditionalImage(conditionalImage);
        touchViewControlAdapter.renderPreview(touchViewAdapter);
        EntityModificationHint modificationHint = new EntityModificationHint();
        // JustRepaintControl rather than BoundaryChanged is used, as only the control's content
        // changes, not its size or image key.
        modificationHint.addHint(Hint.JustRepaintControl);
        takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, modificationHint,
                "image-list-control.add-conditional-image.change-descriptor", modifiedBy, REFRESH_VIEW);
    }

    public void removeConditionalImage(ConditionalImage conditionalImage,
                                       TouchViewControlAdapter touchViewControlAdapter,
                                       Object modifiedBy,
                                       TouchViewAdapter touchViewAdapter) {
        if (!(touchViewControlAdapter.getTouchViewControl() instanceof ImageListControlBase)) {
            return;
        }

        ImageListControlBase imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        takeBeforeSnapshot(touchViewAdapter);
        // The result of removal is not inspected. The after snapshot and refresh follow even when
        // the given image was not in the list.
        imageListControl.removeConditionalImage(conditionalImage);
        touchViewControlAdapter.renderPreview(touchViewAdapter);
        EntityModificationHint modificationHint = new EntityModificationHint();
        modificationHint.addHint(Hint.JustRepaintControl);
        takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, modificationHint,
                "image-list-control.remove-conditional-image.change-descriptor", modifiedBy, REFRESH_VIEW);
    }

    public void moveUpConditionalImage(ConditionalImage conditionalImage,
                                       TouchViewControlAdapter touchViewControlAdapter,
                                       Object modifiedBy,
                                       TouchViewAdapter touchViewAdapter) {
        if (!(touchViewControlAdapter.getTouchViewControl() instanceof ImageListControlBase)) {
            return;
        }

        ImageListControlBase imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        // The before snapshot is taken ahead of the move attempt. The matching after snapshot is
        // taken only when moveUpConditionalImage returns true.
        takeBeforeSnapshot(touchViewAdapter);
        if (imageListControl.moveUpConditionalImage(conditionalImage)) {
            // This passes a null hint and !REFRESH_VIEW and renders no preview, so a reorder
            // records an edit without asking for a redraw.
            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, null,
                    "image-list-control.move-up-conditional-image.change-descriptor", modifiedBy, !REFRESH_VIEW);
        }
    }

    public void moveDownConditionalImage(ConditionalImage conditionalImage,
                                         TouchViewControlAdapter touchViewControlAdapter,
                                         Object modifiedBy,
                                         TouchViewAdapter touchViewAdapter) {
        if (!(touchViewControlAdapter.getTouchViewControl() instanceof ImageListControlBase)) {
            return;
        }

        ImageListControlBase imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        // This has the same ordering as moveUp: the before snapshot comes first, and the after
        // snapshot is taken only when the control reports that the image moved.
        takeBeforeSnapshot(touchViewAdapter);
        if (imageListControl.moveDownConditionalImage(conditionalImage)) {
            takeAfterSnapshot(touchViewControlAdapter, touchViewAdapter, null,
                    "image-list-control.move-down-conditional-image.change-descriptor", modifiedBy, !REFRESH_VIEW);
        }
    }

    public void selectConditionalImage(ConditionalImage conditionalImage,
                                       TouchViewControlAdapter touchViewControlAdapter,
                                       Object modifiedBy,
                                       TouchViewAdapter touchViewAdapter) {
        if (!(touchViewControlAdapter.getTouchViewControl() instanceof ImageListControlBase)) {
            return;
        }

        ImageListControlBase imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        // This is a reference comparison, so reselecting the already-selected instance does
        // nothing. An equal but distinct instance still goes to the control.
        if (imageListControl.getSelectedConditionalImage() != conditionalImage) {
            // Selection changes are not snapshotted. Observers are told directly through
            // modificationObservable, so no before/after pair is recorded for them.
            if (imageListControl.selectConditionalImage(conditionalImage)) {
                touchViewControlAdapter.renderPreview(touchViewAdapter);
                EntityModificationHint modificationHint = new EntityModificationHint();
                modificationHint.addHint(Hint.JustRepaintControl);
                modificationObservable.notifyChange(touchViewControlAdapter, touchViewAdapter, modifiedBy, modificationHint);
            }
        }
    }

    public void setSelectedConditionalImageIndex(int selectedImageIndex,
                                                 TouchViewControlAdapter touchViewControlAdapter,
                                                 Object modifiedBy,
                                                 TouchViewAdapter touchViewAdapter) {
        if (!(touchViewControlAdapter.getTouchViewControl() instanceof ImageListControlBase)) {
            return;
        }

        ImageListControlBase imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        // For example, if the current index is 2, a request for 2 stops here. A request for 5 is
        // handed to the control, and rendering and notification happen only if the control returns
        // true.
        if (imageListControl.getSelectedConditionalImageIndex() != selectedImageIndex) {
            if (imageListControl.setSelectedConditionalImageIndex(selectedImageIndex)) {
                touchViewControlAdapter.renderPreview(touchViewAdapter);
                EntityModificationHint modificationHint = new EntityModificationHint();
                modificationHint.addHint(Hint.JustRepaintControl);
                modificationObservable.notifyChange(touchViewControlAdapter, touchViewAdapter, modifiedBy, modificationHint);
            }
        }
    }

    public void selectNextConditionalImage(ImageListControlBase.SelectNextDirection direction,
                                           TouchViewControlAdapter touchViewControlAdapter,
                                           Object modifiedBy,
                                           TouchViewAdapter touchViewAdapter) {
        if (!(touchViewControlAdapter.getTouchViewControl() instanceof ImageListControlBase)) {
            return;
        }

        ImageListControlBase imageListControl = (ImageListControlBase) touchViewControlAdapter.getTouchViewControl();
        // There is no pre-check here. Whether anything changed depends entirely on the boolean
        // returned by the control for the given direction.
        if (imageListControl.selectNextConditionalImage(direction)) {
            touchViewControlAdapter.renderPreview(touchViewAdapter);
            EntityModificationHint modificationHint = new EntityModificationHint();
            modificationHint.addHint(Hint.JustRepaintControl);
            modificationObservable.notifyChange(touchViewControlAdapter, touchViewAdapter, modifiedBy, modificationHint);
        }
    }
}
