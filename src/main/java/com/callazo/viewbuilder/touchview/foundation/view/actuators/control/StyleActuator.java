/*
 * Changes one style aspect of controls (font size, color, horizontal or vertical alignment) as a
 * single undo step. Styles are looked up by key. Each setter reads the user's current Style, gets
 * from the view's addStyle a key for a style with only that one aspect replaced, and stores that
 * key on the user. A public method first checks that the passed user supports the aspect and
 * differs from it. It then restyles either every selected control that is a StyleUser or only the
 * passed user, between a before-snapshot and this class's own after-snapshot, and then notifies
 * the modification observable. Font size and horizontal alignment also cascade to the children of
 * a StyleUsersParent.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators.control;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.viewbuilder.touchview.foundation.view.TouchView;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.TouchViewControlAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HeaderControl;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.HorizontalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUser;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.StyleUsersParent;
import com.callazo.viewbuilder.touchview.foundation.view.control.attributes.VerticalAlignment;
import com.callazo.viewbuilder.touchview.foundation.view.screen.CustomScreen;
import com.callazo.viewbuilder.touchview.foundation.view.screen.Screen;
import com.callazo.viewbuilder.touchview.foundation.view.style.FontSizeType;
import com.callazo.viewbuilder.touchview.foundation.view.style.Style;
import com.callazo.viewbuilder.touchview.foundation.view.style.StyleKey;

import java.awt.Color;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

public class StyleActuator extends AbstractTouchViewControlEditActuator {

    /**
     * One descriptor key labels every undo step recorded here, whichever aspect changed.
     */
    private static final String DESCRIPTOR_KEY = "event-descriptor.style-change";

    public StyleActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        super(undoRedoTokenActuator, modificationObservable);
    }

    /**
     * The change test looks only at the passed styleUser. If it is a TouchViewControl, the new
     * size goes to every selected style-user control, and each one skips itself when it already
     * has that size or lacks the aspect. Otherwise only styleUser changes, and controlAdapter is
     * repainted and notified.
     */
    public void updateControlStyleFontSize(FontSizeType fontSizeType, StyleUser styleUser,
                                           TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view) {
        if (isFontChanged(fontSizeType, styleUser, view)) {

            Function<StyleUser, Boolean> set = (user) -> setFontSize(fontSizeType, user, view);

            if (styleUser instanceof TouchViewControl)
                updateControlStyle(set, view, modifiedBy);
            else
                updateSingleControlStyle(set, styleUser, controlAdapter, view, modifiedBy);
        }
    }

    /**
     * Same dispatch as the font-size method; a color change reaches only the user itself, never
     * its children.
     */
    public void updateControlStyleColor(Color color, StyleUser styleUser,
                                        TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view) {
        if (isColorChanged(color, styleUser, view)) {

            Function<StyleUser, Boolean> set = (user) -> setColor(color, user, view);

            if (styleUser instanceof TouchViewControl)
                updateControlStyle(set, view, modifiedBy);
            else
                updateSingleControlStyle(set, styleUser, controlAdapter, view, modifiedBy);
        }
    }

    /**
     * Same dispatch; a change on a StyleUsersParent also reaches each child that supports
     * horizontal alignment.
     */
    public void updateHorizontalAlignment(HorizontalAlignment alignment, StyleUser styleUser,
                                          TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view) {
        if (isHorizontalAlignmentChanged(alignment, styleUser, view)) {

            Function<StyleUser, Boolean> set = (user) -> setHorizontalAlignment(alignment, user, view);

            if (styleUser instanceof TouchViewControl)
                updateControlStyle(set, view, modifiedBy);
            else
                updateSingleControlStyle(set, styleUser, controlAdapter, view, modifiedBy);
        }

    }

    /**
     * Same dispatch; vertical alignment, like color, is not passed on to children.
     */
    public void updateVerticalAlignment(VerticalAlignment alignment, StyleUser styleUser,
                                        TouchViewControlAdapter controlAdapter, Object modifiedBy, TouchViewAdapter view) {
        if (isVerticalAlignmentChanged(alignment, styleUser, view)) {

            Function<StyleUser, Boolean> set = (user) -> setVerticalAlignment(alignment, user, view);

            if (styleUser instanceof TouchViewControl)
                updateControlStyle(set, view, modifiedBy);
            else
                updateSingleControlStyle(set, styleUser, controlAdapter, view, modifiedBy);
        }
    }

    // ========= FONT ========= //
    private boolean isFontChanged(FontSizeType fontSizeType, StyleUser styleUser, TouchViewAdapter view) {
        // A user that does not support font size never counts as changed, so the public method
        // does nothing for it.
        if (supportsStyleAspect(StyleUser.StyleAspect.FontSize, styleUser, view.getTouchView())) {
            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            return !fontSizeType.equals(style.getFontSizeType());
        }
        return false;
    }

    /**
     * Returns true only when a new key was assigned, and applyStyle uses that result to decide
     * whether to render a preview. Example: a user whose style has size A, color C and alignments
     * H and V, asked for size B, gets the key returned by addStyle(B, C, H, V).
     */
    private boolean setFontSize(FontSizeType fontSizeType, StyleUser styleUser, TouchViewAdapter view) {
        if (isFontChanged(fontSizeType, styleUser, view)) {

            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            StyleKey styleKey = view.addStyle(fontSizeType, style.getColor(), style.getHorizontalAlignment(),
                    style.getVerticalAlignment());

            styleUser.setStyleKey(styleKey);

            // This runs after the user's new key is set, so the children read the parent's updated
            // size. Each child's own setFontSize returns false once it already matches, which ends
            // the recursion there.
            styleUserGroupFontSizeChange(styleUser, view);
            // When the restyled user is a header control, the header layout of the active custom
            // screen is recomputed; other kinds of screen are left alone.
            ifHeaderControl(styleUser, view);

            return true;
        }
        return false;
    }

    private void styleUserGroupFontSizeChange(StyleUser styleUser, TouchViewAdapter view) {
        if (styleUser instanceof StyleUsersParent) {
            // The style is read from the key just assigned to the parent, so each child gets the
            // parent's new size.
            var style = view.retrieveControlStyle(styleUser.getStyleKey());

            var styleUsers = ((StyleUsersParent) styleUser).fetchStyleUsers();
            styleUsers.stream()
                    .filter(childStyleUser -> childStyleUser.fetchSupportedAspects(view.getTouchView())
                            .contains(StyleUser.StyleAspect.FontSize))
                    .forEach(childStyleUser -> setFontSize(style.getFontSizeType(), childStyleUser, view));
        }
    }

    private void ifHeaderControl(StyleUser styleUser, TouchViewAdapter view) {
        if (styleUser instanceof HeaderControl) {
            var activeScreen = view.getTouchView().getActiveScreen();
            if (activeScreen instanceof CustomScreen customScreen) {
                customScreen.getHeader().updateLocations(view.getTouchView(), customScreen.getLanguageValueKey());
            }
        }
    }

    // ========= COLOR ========= //
    private boolean isColorChanged(Color newColor, StyleUser styleUser, TouchViewAdapter view) {
        if (supportsStyleAspect(StyleUser.StyleAspect.Color, styleUser, view.getTouchView())) {
            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            // equals is called on newColor, so the color passed in must be non-null.
            return !newColor.equals(style.getColor());
        }
        return false;
    }

    private boolean setColor(Color color, StyleUser styleUser, TouchViewAdapter view) {
        if (isColorChanged(color, styleUser, view)) {

            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            StyleKey styleKey = view.addStyle(style.getFontSizeType(), color,
                    style.getHorizontalAlignment(), style.getVerticalAlignment());

            styleUser.setStyleKey(styleKey);
            return true;
        }
        return false;
    }

    // ========= HORIZONTAL ALIGNMENT ========= //
    private boolean setHorizontalAlignment(HorizontalAlignment alignment, StyleUser styleUser,
                                           TouchViewAdapter view) {
        if (isHorizontalAlignmentChanged(alignment, styleUser, view)) {

            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            StyleKey styleKey = view.addStyle(style.getFontSizeType(), style.getColor(), alignment,
                    style.getVerticalAlignment());

            styleUser.setStyleKey(styleKey);

            // Here, as with font size, only children that support horizontal alignment are updated,
            // so each gets the same alignment.
            setStyleUserGroupHorizontalAlignmentChange(styleUser, alignment, view);

            return true;
        }
        return false;
    }

    /**
     * The same support-then-equals test as for font size; the passed alignment must be non-null.
     */
    private boolean isHorizontalAlignmentChanged(HorizontalAlignment newAlignment, StyleUser styleUser, TouchViewAdapter view) {
        if (supportsStyleAspect(StyleUser.StyleAspect.HorizontalAlignment, styleUser, view.getTouchView())) {
            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            return !newAlignment.equals(style.getHorizontalAlignment());
        }
        return false;
    }

    private void setStyleUserGroupHorizontalAlignmentChange(StyleUser styleUser, HorizontalAlignment alignment,
                                                            TouchViewAdapter view) {
        if (styleUser instanceof StyleUsersParent) {
            var styleUsers = ((StyleUsersParent) styleUser).fetchStyleUsers();

            styleUsers.stream()
                    .filter(childStyleUser -> childStyleUser.fetchSupportedAspects(view.getTouchView())
                            .contains(StyleUser.StyleAspect.HorizontalAlignment))
                    .forEach(childStyleUser -> setHorizontalAlignment(alignment, childStyleUser, view));
        }
    }

    // ========= VERTICAL ALIGNMENT ========= //
    private boolean setVerticalAlignment(VerticalAlignment alignment, StyleUser styleUser, TouchViewAdapter view) {
        if (isVerticalAlignmentChanged(alignment, styleUser, view)) {

            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            StyleKey styleKey = view.addStyle(style.getFontSizeType(), style.getColor(),
                    style.getHorizontalAlignment(), alignment);

            styleUser.setStyleKey(styleKey);

            return true;
        }
        return false;
    }

    private boolean isVerticalAlignmentChanged(VerticalAlignment newAlignment, StyleUser styleUser, TouchViewAdapter view) {
        if (supportsStyleAspect(StyleUser.StyleAspect.VerticalAlignment, styleUser, view.getTouchView())) {
            Style style = view.retrieveControlStyle(styleUser.getStyleKey());
            return !newAlignment.equals(style.getVerticalAlignment());
        }
        return false;
    }

    // ========= HELPERS ========= //
    private boolean supportsStyleAspect(StyleUser.StyleAspect aspect, StyleUser styleUser, TouchView touchView) {
        return styleUser.fetchSupportedAspects(touchView)
                .contains(aspect);
    }

    /**
     * Covers the whole selection in one undo step. It takes one before-snapshot, applies the
     * setter to each selected adapter whose control is a StyleUser, and takes one after-snapshot.
     * It then sends a change notice with the same hint to each of those adapters, including ones
     * the setter left unchanged.
     */
    private void updateControlStyle(Function<StyleUser, Boolean> set,
                                    TouchViewAdapter view, Object modifiedBy) {
        takeBeforeSnapshot(view);

        // This predicate is used in both passes, so the controls changed and the controls notified
        // are picked by the same test.
        Predicate<TouchViewControlAdapter> styleUserPredicate =
                entity -> entity.getTouchViewControl() instanceof StyleUser;

        view.getSelectedTouchViewControlAdapters().stream()
                .filter(styleUserPredicate)
                .forEach(control -> applyStyle(set, (StyleUser) control.getTouchViewControl(), control, view));

        // Must come after every applyStyle call so that the after-state holds each control's new
        // key.
        EntityModificationHint hint = takeAfterSnapshot(view);

        view.getSelectedTouchViewControlAdapters().stream()
                .filter(styleUserPredicate)
                .forEach(controlAdapter ->
                        modificationObservable.notifyChange(controlAdapter, view, modifiedBy, hint));
    }

    /**
     * The single-user variant runs the setter once on styleUser; only controlAdapter is rendered
     * and notified.
     */
    private void updateSingleControlStyle(Function<StyleUser, Boolean> set, StyleUser styleUser,
                                          TouchViewControlAdapter controlAdapter, TouchViewAdapter view, Object modifiedBy) {
        takeBeforeSnapshot(view);

        applyStyle(set, styleUser, controlAdapter, view);

        EntityModificationHint hint = takeAfterSnapshot(view);

        modificationObservable.notifyChange(controlAdapter, view, modifiedBy, hint);
    }

    private void applyStyle(Function<StyleUser, Boolean> set, StyleUser styleUser,
                            TouchViewControlAdapter controlAdapter, TouchViewAdapter view) {
        // A false result (aspect unsupported or value already equal) skips the preview render.
        boolean applied = set.apply(styleUser);
        if (applied)
            controlAdapter.renderPreview(view);
    }

    /**
     * Overloads the inherited after-snapshot. It snapshots the active screen, records the
     * before/after pair under DESCRIPTOR_KEY with a BoundaryChanged hint, and returns that hint
     * for the notifications the caller sends.
     */
    @NotNull
    private EntityModificationHint takeAfterSnapshot(TouchViewAdapter view) {
        EntityModificationHint hint = new EntityModificationHint();
        hint.addHint(Hint.BoundaryChanged);
        // beforeState is the field set by the earlier takeBeforeSnapshot call, so this must always
        // follow one.
        afterState = undoRedoTokenActuator.takeSnapshot(view, view.activeScreen());
        undoRedoTokenActuator.actuate(
                beforeState, afterState, view, hint, 0,
                DESCRIPTOR_KEY);

        return hint;
    }

}
