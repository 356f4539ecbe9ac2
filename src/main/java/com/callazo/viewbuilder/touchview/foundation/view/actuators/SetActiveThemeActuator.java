/*
 * Changes the theme of custom touch views and answers whether a view can be themed and which theme
 * it uses. A theme change takes whole-view snapshots around the edit. It redraws the controls and
 * fires the theme notice before the after snapshot, then records one undo step under the theme
 * descriptor. Finally it reports every control of the view as changed, using a ThemeChanged hint
 * that is built once in the constructor and shared by all calls.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.actuators.ActuatorAbstract;
import com.callazo.green.builder.foundation.actuators.TokenActuator;
import com.callazo.green.builder.foundation.entities.EntityModificationHint;
import com.callazo.green.builder.foundation.entities.Hint;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchView;
import com.callazo.viewbuilder.touchview.foundation.view.CustomTouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewTheme;
import com.callazo.viewbuilder.touchview.foundation.view.themes.TouchViewThemeDirector;

import javax.swing.ImageIcon;

public class SetActiveThemeActuator extends ActuatorAbstract {

    private ModificationObservable modificationObservable;
    private TokenActuator undoRedoTokenActuator;
    private EntityModificationHint hint;

    public SetActiveThemeActuator(ModificationObservable modificationObservable, TokenActuator undoRedoTokenActuator) {
        this.modificationObservable = modificationObservable;
        this.undoRedoTokenActuator = undoRedoTokenActuator;
        this.hint = new EntityModificationHint();
        hint.addHint(Hint.ThemeChanged);
    }

    /**
     * Only views backed by a CustomTouchViewAdapter are changed; for any other view the call does
     * nothing. The theme is stored by its name, not as the theme object.
     */
    public void actuate(TouchViewTheme selectedTheme, View view) {

        CustomTouchView customTouchView = getCustomTouch(view);
        if (customTouchView != null) {
            beforeState = undoRedoTokenActuator.takeSnapshot(view);
            customTouchView.setTheme(selectedTheme.getThemeName());
            notifyOfChange(view);
            afterState = undoRedoTokenActuator.takeSnapshot(view);
            undoRedoTokenActuator.actuate(beforeState, afterState, view, hint, "touchview-event-descriptor.theme");
            resetToken();
            modificationObservable.notifyChange(view.getControls(), view, this, hint);
        }
    }

    private void notifyOfChange(View activeView) {
        TouchViewAdapter touchViewAdapter = (CustomTouchViewAdapter) activeView;
        touchViewAdapter.redrawControls();
        modificationObservable.activeThemeChange(touchViewAdapter);


    }

    public boolean isThemeable(View view) {
        return getCustomTouch(view) != null;
    }

    /**
     * Views that are not custom touch views report TouchViewThemeDirector.DEFAULT_THEME, matching
     * isThemeable returning false for them.
     */
    public TouchViewTheme getActiveTheme(View view) {
        CustomTouchView customTouchView = getCustomTouch(view);
        if (customTouchView != null) {
            return customTouchView.getActiveTheme();
        } else {
            return TouchViewThemeDirector.DEFAULT_THEME;
        }
    }

    /**
     * Returns null for any view that is not a CustomTouchViewAdapter; actuate, isThemeable and
     * getActiveTheme all test for that null.
     */
    private CustomTouchView getCustomTouch(View activeView) {
        if (activeView instanceof CustomTouchViewAdapter touchViewAdapter) {
            return (CustomTouchView)touchViewAdapter.getTouchView();
        }
        return null;
    }

    @Override
    public String getToolTipResourceKey() {
        return null;
    }

    @Override
    public String getTitleResourceKey() {
        return null;
    }

    @Override
    public ImageIcon getIcon() {
        return null;
    }
}
