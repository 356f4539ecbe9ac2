/*
 * Switches the language shown by the active view when that view is a touch view adapter. It then
 * redraws every control and tells both the modification observable and the adapter itself that the
 * active language changed. No undo step is recorded.
 */
package com.callazo.viewbuilder.touchview.foundation.view.actuators;

import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.Actuator;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.viewbuilder.touchview.foundation.view.TouchViewAdapter;
import com.callazo.viewbuilder.touchview.foundation.view.languages.SupportedLanguage;

import javax.swing.ImageIcon;

public class SetActiveLanguageActuator implements Actuator {

    private ModificationObservable modificationObservable;
    private ViewDirector viewDirector;

    public SetActiveLanguageActuator(ViewDirector viewDirector, ModificationObservable modificationObservable) {
        this.viewDirector = viewDirector;
        this.modificationObservable = modificationObservable;
    }

    /**
     * A null language skips only the setter: controls are still redrawn and both notices still
     * fire, so the view refreshes under the language it already has. Views of other types are
     * ignored.
     */
    public void actuate(SupportedLanguage selectedLanguage) {

        View activeView = viewDirector.getActiveView();
        if (activeView instanceof TouchViewAdapter touchViewAdapter) {
            if (selectedLanguage != null) {
                touchViewAdapter.setActiveLanguage(selectedLanguage);
            }
            touchViewAdapter.redrawControls(touchViewAdapter.getAllControls());
            modificationObservable.activeLanguageChange(touchViewAdapter);
            touchViewAdapter.activeLanguageChanged();
        }
    }

    /**
     * No tooltip key, title key or icon is supplied; all three return null.
     */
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
