/*
 * Builds the system window around one SystemCardInterfacePanel, which receives the session, view,
 * actuator and language helpers, and forwards view changes and tree-action lookups to that panel.
 * A DimmerListener tied to the two transparency preference keys is attached as the window's focus
 * listener, and transparency changes are passed on to it. The window's bounds are read from
 * java.util.prefs at the end of construction and written back by storeState under the same four
 * keys, so those key strings must stay identical in both methods.
 */
package com.callazo.green.builder.userinterface.graphical.system;

import com.callazo.green.builder.foundation.LogicGraphicsProperties;
import com.callazo.green.builder.foundation.ViewDirector;
import com.callazo.green.builder.foundation.actuators.ActuatorsDirector;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.foundation.view.ViewLibrarian;
import com.callazo.green.builder.userinterface.graphical.DimmerListener;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.PreferencesContainer;
import com.callazo.green.builder.userinterface.graphical.PropertiesWindow;
import com.callazo.green.builder.userinterface.graphical.system.actions.SystemTreeActionsDirector;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * The floating system window: the wizard that opens a system, logs in and shows the system trees
 * for binding controls. Its position and size are kept in the user's preferences.
 */
public class SystemWindow extends PropertiesWindow
{
    /**
     * Used both when no size is stored and when a stored side is under 50 pixels.
     */
    private static final Dimension DEFAULT_SIZE = new Dimension(354, 573);

    private final SystemCardInterfacePanel systemCardInterfacePanel;

    public SystemWindow(JFrame owner, String title, PreferencesContainer preferences, SystemSession sessionInfo,
                        ViewLibrarian viewLibrarian, ViewDirector viewDirector, ActuatorsDirector actuatorsDirector,
                        LogicGraphicsProperties logicGraphicsProperties, FileChooserAssistant fileChooserAssistant,
                        LanguageInfo languageInfo, ImageIcon icon)
    {
        super(owner, title, preferences, icon);
        systemCardInterfacePanel = new SystemCardInterfacePanel(sessionInfo, viewLibrarian, viewDirector, actuatorsDirector,
                logicGraphicsProperties, fileChooserAssistant, languageInfo);
        getContentPane().add(systemCardInterfacePanel);

        listener = new DimmerListener(this, preferences,
                PreferencesContainer.SYSTEM_WINDOW_TRANSPARENCY_ENABLED_KEY,
                PreferencesContainer.SYSTEM_WINDOW_TRANSPARENCY_DELAY_KEY);
        addWindowFocusListener(listener);
        // Bounds come from the preferences node of this class's package, the same node that
        // storeState writes.
        restoreState();
    }

    @Override
    public void systemWindowTransparencyModified(boolean newValue)
    {
        listener.transparencyModified(newValue);
    }

    public SystemTreeActionsDirector getTreeActionsDirector()
    {
        return systemCardInterfacePanel.getSystemTreeActionsDirector();
    }

    /**
     * Shows the cards that suit the view (null when no view is open).
     */
    public void changeView(View view)
    {
        systemCardInterfacePanel.activeViewChanged(view);
    }

    private void restoreState()
    {
        Preferences myPrefs = Preferences.userNodeForPackage(getClass());
        // With nothing stored, the window opens at (50, 100) with the default 354 by 573 size.
        int x = myPrefs.getInt("system window x", 50);
        int y = myPrefs.getInt("system window y", 100);
        int width = myPrefs.getInt("system window width", DEFAULT_SIZE.width);
        int height = myPrefs.getInt("system window height", DEFAULT_SIZE.height);
        // Stored sizes under 50 pixels are reset so the window cannot come back too small to see.
        setSize(width < 50 ? DEFAULT_SIZE.width : width, height < 50 ? DEFAULT_SIZE.height : height);
        // The position is set as read, after the size; for example, a stored width of 30 and
        // height of 600 has already become 354 by 600 above.
        setLocation(x, y);
    }

    public void storeState()
    {
        // Written to the same package node and keys that restoreState reads.
        Preferences myPrefs = Preferences.userNodeForPackage(getClass());
        Point location = getLocation();
        Dimension size = getSize();
        myPrefs.putInt("system window x", location.x);
        myPrefs.putInt("system window y", location.y);
        // A side of 0 or less is not stored, so the value from an earlier run stays; for example,
        // a 0 by 400 size only updates the height.
        if (size.width > 0)
            myPrefs.putInt("system window width", size.width);
        if (size.height > 0)
            myPrefs.putInt("system window height", size.height);
    }
}
