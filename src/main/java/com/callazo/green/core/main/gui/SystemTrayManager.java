/*
 * Keeps one process-wide tray icon for a frame. init creates it only when the platform supports a
 * system tray, using the frame's icon image, the server description as tooltip, and a Show popup
 * item. Both the item and an action on the icon restore the frame. Creating the icon does not show
 * it: setTrayIconVisible adds it to or removes it from the tray, and cleanup removes it. Later
 * calls do nothing while trayIcon is null, that is, before init or when there is no tray.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.main.Core;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Class to manage the systemtray icon and associated listeners/menu items.
 */
public class SystemTrayManager {
    private static TrayIcon trayIcon;

    private SystemTrayManager() {}

    public static void init(final Frame frame)
    {
        if (isSupported())
        {
            ActionListener listener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e) 
                {
                    // The frame change is queued through invokeLater so it runs on the Swing event
                    // thread.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            frame.setVisible(true);
                            // setVisible alone would leave a minimized frame iconified; setting
                            // NORMAL brings it back.
                            frame.setState(Frame.NORMAL);
                        }
                    });
                }
            };
            MenuItem showItem = new MenuItem("Show");
            showItem.addActionListener(listener);
            PopupMenu popup = new PopupMenu();
            popup.add(showItem);

            trayIcon = new TrayIcon(frame.getIconImage(), Core.getServerDescription(), popup);
            trayIcon.addActionListener(listener);
        }
    }

    public static void cleanup()
    {
        setTrayIconVisible(false);
    }

    public static boolean isSupported()
    {
        return SystemTray.isSupported();
    }

    public static void setTrayIconVisible(boolean visible)
    {
        if (trayIcon != null)
        {
            try
            {
                if(visible)
                {
                    SystemTray.getSystemTray().add(trayIcon);
                }
                else
                {
                    SystemTray.getSystemTray().remove(trayIcon);
                }
            }
            catch (AWTException e)
            {
                CJProduct.logFault("Error adding icon to system tray", e);
            }
        }
    }

    public static void setTrayIconToolTip(String text)
    {
        if (trayIcon != null)
            trayIcon.setToolTip(text);
    }
}
