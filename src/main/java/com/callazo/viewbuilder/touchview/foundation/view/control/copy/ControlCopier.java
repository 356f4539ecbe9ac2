/*
 * Copies selected controls to a clipboard and pastes them back into a view. copy builds a scratch
 * view of the same kind as the source, adds a copy of each control, and gathers the images the
 * controls use along with the source's language, style and conditional librarians. It then stores
 * the serialized view and the images in the clipboard. Each paste variant parses that string into
 * an equipment touch view and refuses the whole paste if the factory doesn't support any one
 * control type. It then runs finishPaste on each control it places. An empty clipboard or a parse
 * failure ends a paste silently.
 */
package com.callazo.viewbuilder.touchview.foundation.view.control.copy;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.entities.controls.Control;
import com.callazo.viewbuilder.touchview.foundation.serialization.support.TouchViewIOException;
import com.callazo.viewbuilder.touchview.foundation.serialization.transformer.TouchViewTransformer;
import com.callazo.viewbuilder.touchview.foundation.view.ControlContainer;
import com.callazo.viewbuilder.touchview.foundation.view.SystemTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewFactory;
import com.callazo.viewbuilder.touchview.foundation.view.clipboard.TouchViewClipboard;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlFactory;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewSizableControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.ScreenLink;
import com.callazo.viewbuilder.touchview.foundation.view.control.table.TableScreen;
import com.callazo.viewbuilder.touchview.foundation.view.control.textfield.TextFieldControlBase;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResource;
import com.callazo.viewbuilder.touchview.foundation.view.images.ImageResourceKey;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class ControlCopier {

    /**
     * Zero offset for the paste overload that takes no offset, so pasted controls keep the
     * coordinates they were copied with.
     */
    private static final Point NO_OFFSET = new Point(0, 0);

    private final TouchViewTransformer transformer;
    private final ScreenLinkCopyFixer screenLinkFixer;
    private final TouchViewClipboard clipboard;
    private final TouchViewFactory touchViewFactory;

    /**
     * The qualifier picks the copy/paste transformer bean. The same transformer serializes in copy
     * and parses in every paste.
     */
    @Autowired
    public ControlCopier(@Qualifier("touchViewCopyPasteTransformer") TouchViewTransformer transformer,
                         ScreenLinkCopyFixer screenLinkFixer,
                         TouchViewClipboard clipboard,
                         TouchViewFactory touchViewFactory) {
        this.transformer = transformer;
        this.screenLinkFixer = screenLinkFixer;
        this.clipboard = clipboard;
        this.touchViewFactory = touchViewFactory;
    }

    public void copy(List<TouchViewControlAdapter> controls, TouchViewAdapter fromView) throws TouchViewIOException {
        TouchViewAdapter toView;
        // The scratch view matches the source's kind: system views get a system adapter, and all
        // others get an equipment adapter.
        if (fromView instanceof SystemTouchViewAdapter) {
            toView = touchViewFactory.createSystemTouchViewAdapter();
        } else {
            toView = touchViewFactory.createEquipmentTouchViewAdapter();
        }

        // Filled by each control's resource copier and stored with the string. Hashtable rejects
        // null keys and values.
        Map<ImageResourceKey, ImageResource> imagesToCopy = new Hashtable<>();

        // The scratch view gets a screen before any control is added, and it takes the source
        // view's name.
        toView.getTouchView().addScreen("forPasting");
        toView.getTouchView().setName(fromView.getTouchView().getName());

        for (TouchViewControlAdapter control : controls) {
            copyControl(control, fromView, toView, imagesToCopy);
        }

        // Runs after all controls are added, so the serialized view also carries the source's
        // language values, styles and conditionals.
        copyLibrarians(fromView, toView);

        clipboard.storeCopy(transformer.intoString(toView.getTouchView()), imagesToCopy);
    }

    private void copyControl(TouchViewControlAdapter control, TouchViewAdapter fromView, TouchViewAdapter toView,
                             Map<ImageResourceKey, ImageResource> imagesToCopy) {
        // A copy of the control is added, so the source control stays in its own view.
        toView.addCopiedControl(control.copy());
        control.fetchResourceCopier().copy(fromView, imagesToCopy);
    }

    private void copyLibrarians(TouchViewAdapter fromView, TouchViewAdapter toView) {
        toView.getTouchView().setLanguageValueDirector(fromView.getTouchView().getLanguageValueDirector());
        toView.getTouchView().setStyleLibrarian(fromView.getTouchView().getStyleLibrarian());
        toView.getTouchView().setConditionalLibrarian(fromView.getTouchView().getConditionalLibrarian());
    }

    /**
     * Pastes at the copied positions, using a zero offset.
     */
    public void paste(ModificationObservable observable, TouchViewAdapter intoView, TouchViewControlFactory controlFactory) {
        paste(observable, intoView, NO_OFFSET, controlFactory);
    }

    public void paste(ModificationObservable observable, TouchViewAdapter intoView, Point locationOffset, TouchViewControlFactory controlFactory) {
        // If the clipboard holds nothing, null is returned and the paste does nothing.
        String clipboardData = clipboard.retrieveCopy();

        if (clipboardData == null) {
            return;
        }

        try {
            // The data is always parsed as an equipment touch view, even when the copy came from a
            // system view.
            TouchView fromTouchView = transformer.intoEquipmentTouchView(clipboardData);
            // Only the controls of the scratch view's active container are pasted.
            List<Control> controls = fromTouchView.collectActiveContainerControls();

            // The check is all-or-nothing: one unsupported control type blocks every control.
            if (isPasteAllowed(controls, controlFactory)) {
                List<Control> selectedControls = new ArrayList<>();

                for (Control control : controls) {
                    TouchViewControlAdapter touchViewControlAdapter = (TouchViewControlAdapter) control;
                    // Only controls that the target view accepts are shifted, finished and
                    // selected. For example, (10, 20) with offset (5, 5) lands at (15, 25).
                    if (intoView.addCopiedControl(touchViewControlAdapter)) {
                        control.setLocation(control.getLocation().x + locationOffset.x, control.getLocation().y + locationOffset.y);
                        finishPaste(touchViewControlAdapter, fromTouchView, intoView, observable);
                        selectedControls.add(control);
                    }
                }
                // Selects just the controls that were placed. The list is empty if none were
                // accepted.
                intoView.selectControls(selectedControls, true);
            }
        } catch (TouchViewIOException ignored) {}
    }

    /**
     * Pastes into the table's selected cell. Only the first control from the clipboard is placed,
     * but every control must still pass the support check.
     */
    public void pasteIntoTable(ModificationObservable observable, TableScreen tableScreen, TouchViewAdapter intoView, TouchViewControlFactory controlFactory) {
        String clipboardData = clipboard.retrieveCopy();

        if (clipboardData == null) {
            return;
        }

        try {
            TouchView fromTouchView = transformer.intoEquipmentTouchView(clipboardData);
            List<Control> controls = fromTouchView.collectActiveContainerControls();

            if (isPasteAllowed(controls, controlFactory)) {
                List<Control> selectedControls = new ArrayList<>();

                // An empty clipboard view leads to an empty selection and no control added.
                if (!controls.isEmpty()) {
                    TouchViewControlAdapter control = (TouchViewControlAdapter) controls.get(0);

                    if (tableScreen.addControlToSelectedCell(control)) {
                        finishPaste(control, fromTouchView, intoView, observable);
                        selectedControls.add(control);
                    }
                }
                intoView.selectControls(selectedControls, true);
            }
        } catch (TouchViewIOException ignored) {}
    }

    /**
     * Works like the selected-cell variant, but places the first control at the given point of the
     * table.
     */
    public void pasteIntoTable(ModificationObservable observable, TableScreen tableScreen, TouchViewAdapter intoView, Point point, TouchViewControlFactory controlFactory) {
        String clipboardData = clipboard.retrieveCopy();

        if (clipboardData == null) {
            return;
        }

        try {
            TouchView fromTouchView = transformer.intoEquipmentTouchView(clipboardData);
            List<Control> controls = fromTouchView.collectActiveContainerControls();

            if (isPasteAllowed(controls, controlFactory)) {
                List<Control> selectedControls = new ArrayList<>();

                if (!controls.isEmpty()) {
                    TouchViewControlAdapter control = (TouchViewControlAdapter) controls.get(0);
                    if (tableScreen.addControl(control, point)) {
                        finishPaste(control, fromTouchView, intoView, observable);
                        selectedControls.add(control);
                    }
                }
                intoView.selectControls(selectedControls, true);
            }
        } catch (TouchViewIOException ignored) {}
    }

    /**
     * Returns true for an empty list. Otherwise it returns false as soon as the factory rejects
     * one wrapped control class.
     */
    private boolean isPasteAllowed(List<Control> controls, TouchViewControlFactory controlFactory) {
        for (Control control : controls) {
            TouchViewControlAdapter controlAdapter = (TouchViewControlAdapter) control;
            if (!controlFactory.isControlSupported(controlAdapter.getTouchViewControl().getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs after a control is in the target. It pastes the control's resources, runs post-paste
     * initialization and renders a preview, in that order. Then it fits the control to the active
     * container, clears a link to that same screen, and notifies observers last, so they see the
     * final state.
     */
    private void finishPaste(TouchViewControlAdapter control, TouchView fromTouchView, TouchViewAdapter intoView, ModificationObservable observable) {

        control.fetchResourceCopier().paste(fromTouchView, intoView, clipboard);
        control.doPostPasteInitialization(intoView);
        control.renderPreview(intoView);

        ControlContainer activeContainer = intoView.activeControlContainer();

        // The control takes the container's whole size, not just the side that overflowed. For
        // example, a 1000x200 control in an 800x480 container becomes 800x480.
        if (controlIsBiggerThanContainer(control, activeContainer)) {
            control.setSize(activeContainer.getSize().dimension());
        }

        if (control.isScreenLink()) {
            screenLinkFixer.fix((ScreenLink) control.getTouchViewControl(), activeContainer);
        }

        observable.notifyCreation(control, intoView, this);
    }

    private boolean controlIsBiggerThanContainer(TouchViewControlAdapter control, ControlContainer activeContainer) {
        // True when either the width or the height is larger than the container's.
        return isControlThatShouldResize(control) && (control.getSize().width > activeContainer.getSize().getWidth() ||
                                                      control.getSize().height > activeContainer.getSize().getHeight());
    }

    private boolean isControlThatShouldResize(TouchViewControlAdapter control) {
        // Text field controls are never resized here, even when they are sizable.
        return (control instanceof TouchViewSizableControlAdapter && !(control.getTouchViewControl() instanceof TextFieldControlBase));
    }
}
