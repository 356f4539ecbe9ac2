/*
 * A toggle action that shows and hides the group viewer window and keeps its own text and toggle
 * button in step with that window. init builds the toggle button and the window, and registers
 * this action for the window's show and hide events. Each of those events refreshes the text from
 * the window's visibility and sets the button's selected state from whether the window is showing.
 * As a foundation observer, it reacts only to the pre-shutdown notice, storing the window's state;
 * the other callbacks do nothing.
 */
package com.callazo.green.builder.userinterface.graphical.actions;

import com.callazo.green.builder.common.CustomDecoratedDialog;
import com.callazo.green.builder.foundation.FoundationObserver;
import com.callazo.green.builder.foundation.ModificationObservable;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.tools.group.GroupViewerWindow;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedBuilderToggleButton;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;

public class GroupViewerToggleAction extends InternationalizedAbstractAction implements FoundationObserver,
        CustomDecoratedDialog.DialogHideShowListener
{
    private GroupViewerWindow groupViewerWindow;
    public GroupViewerToggleAction(JFrame applicationWindow, ViewDirector viewDirector,
                                   ModificationObservable modificationObservable, ActuatorsDirector actuatorsDirector,
                                   PreferencesContainer preferences, LanguageInfo languageInfo) {
        // The initial key is the "show" text, and init then sets the text again from the window's
        // actual visibility.
        super(languageInfo, "group-viewer-toggle.show", "group-viewer.png",
                null, "group-viewer-toggle.tooltip", null);
        this.languageInfo = languageInfo;
        // The languageInfo field is assigned before init runs, so the show and hide callbacks
        // registered there can use it.
        init(applicationWindow, viewDirector, modificationObservable, actuatorsDirector,  languageInfo, preferences);
    }
    /**
     * Field initializers run before the rest of the constructor body, so this null is in place
     * before init assigns the real button and does not overwrite it.
     */
    private InternationalizedBuilderToggleButton groupedControlViewerToggleButton=null;
    private LanguageInfo languageInfo;
    private void init(JFrame applicationWindow, ViewDirector viewDirector,
                      ModificationObservable modificationObservable, ActuatorsDirector actuatorsDirector, LanguageInfo languageInfo,
                      PreferencesContainer preferences) {
        groupedControlViewerToggleButton =
                new InternationalizedBuilderToggleButton(this, languageInfo, 6);
        // VK_UNDEFINED leaves the toggle button without a keyboard mnemonic.
        groupedControlViewerToggleButton.setMnemonic(KeyEvent.VK_UNDEFINED);
        groupedControlViewerToggleButton.setSelected(false);

        groupViewerWindow = new GroupViewerWindow(applicationWindow, viewDirector, modificationObservable,
                actuatorsDirector, languageInfo, preferences);
        // With this registration in place, windowShowing and windowHiding are called whenever the
        // window changes visibility.
        groupViewerWindow.addDialogHideShowListener(this);
        // The text is set only after the window exists, because the resource key depends on the
        // window's visibility.
        super.setText(languageInfo.getText(getAppropriateResourceKey()));
    }

    public void actionPerformed(ActionEvent e) 
    {
        // The choice depends on current visibility: a visible window is hidden, and a hidden one
        // is shown.
        if(groupViewerWindow.isVisible()) {
            groupViewerWindow.hideWindow(); 
        } else { 
            groupViewerWindow.showWindow();
        }
    }
    /**
     * Unlike actionPerformed, this only ever shows the window, and calling it while the window is
     * visible does nothing.
     */
    public void showWindow() {
        if(!groupViewerWindow.isVisible()) {
            groupViewerWindow.showWindow();
        }
    }
    //never null
    public InternationalizedBuilderToggleButton getButton() {
        return groupedControlViewerToggleButton;
    }
    /**
     * The key names the next thing the toggle will do: "hide" while the window is visible, "show"
     * otherwise.
     */
    public String getAppropriateResourceKey() {
        if(groupViewerWindow.isVisible()) {
            return "group-viewer-toggle.hide";
        } else {
            return "group-viewer-toggle.show";
        }
    }
    public void windowShowing() {
        super.setText(languageInfo.getText(getAppropriateResourceKey()));
        // The button's text is cleared after the action text changes, so the toggle button itself
        // shows no label.
        groupedControlViewerToggleButton.setText(null);
        // The button's selection follows isShowing, so it matches the window even when the window
        // is opened or closed by other means.
        groupedControlViewerToggleButton.setSelected(groupViewerWindow.isShowing());
    }
    public void windowHiding() {
        super.setText(languageInfo.getText(getAppropriateResourceKey()));
        groupedControlViewerToggleButton.setText(null);
        groupedControlViewerToggleButton.setSelected(groupViewerWindow.isShowing());
    }

    public void reportStartupError(String errorMessage, ErrorType errorType) {}
    public void startUpComplete() {}
    public void shutdownComplete() {}
    public void aboutToShutDown() {
        // State is stored in aboutToShutDown, before shutdown completes.
        groupViewerWindow.storeState();
    }


}
