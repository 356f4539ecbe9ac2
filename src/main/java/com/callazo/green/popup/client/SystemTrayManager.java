package com.callazo.green.popup.client;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * The popup client's icon in the desktop's system tray: it shows whether the connection to the
 * alarm server is up, shows balloon messages, and opens or exits the client. Without a system
 * tray (headless, or a desktop without one) every call does nothing.
 */
public class SystemTrayManager
{
    private static TrayIcon trayIcon;
    private static MainFrame frame;
    /**
     * Volatile because it is read and written without the class lock.
     */
    private static volatile boolean hideEnabled = true;
    private static boolean connLost = false;

    private SystemTrayManager()
    {
    }

    public static boolean isSupported()
    {
        try
        {
            // Any error while asking for the tray counts as no tray, so the client starts without
            // one.
            return SystemTray.isSupported();
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Puts the icon in the tray.
     * @param mainFrame the client window the icon opens
     * @throws AWTException when the tray refuses the icon
     */
    public static synchronized void init(MainFrame mainFrame) throws AWTException
    {
        // Stored before the checks, so a second init changes the window the menu and double click
        // open while keeping the existing icon.
        frame = mainFrame;
        if (!isSupported() || trayIcon != null) return;

        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem("Open");
        // The frame action runs on the Swing event thread.
        open.addActionListener(e -> SwingUtilities.invokeLater(() -> frame.restoreFrame()));
        MenuItem exit = new MenuItem("Exit");
        exit.addActionListener(e -> SwingUtilities.invokeLater(() -> frame.exit(false)));
        menu.add(open);
        menu.addSeparator();
        menu.add(exit);

        TrayIcon icon = new TrayIcon(currentImage(), mainFrame.getTitle(), menu);
        icon.setImageAutoSize(true);
        icon.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // Only a left double click opens the window. Right clicks are left to the popup
                // menu.
                if (e.getClickCount() >= 2 && SwingUtilities.isLeftMouseButton(e))
                    SwingUtilities.invokeLater(() -> frame.restoreFrame());
            }
        });
        SystemTray.getSystemTray().add(icon);
        // Set only after the tray accepted the icon, so a refused add leaves no icon behind and
        // init can be tried again.
        trayIcon = icon;
    }

    /**
     * Takes the icon out of the tray.
     */
    public static synchronized void stop()
    {
        if (trayIcon != null)
        {
            SystemTray.getSystemTray().remove(trayIcon);
            // After stop, init may put a new icon in the tray.
            trayIcon = null;
        }
    }

    /**
     * Whether the window may be hidden into the tray; off while a dialog of the client is open.
     */
    public static void setHideEnabled(boolean enabled)
    {
        hideEnabled = enabled;
    }

    public static boolean isHideEnabled()
    {
        return hideEnabled;
    }

    /**
     * Switches between the normal icon and the connection-lost icon.
     */
    public static synchronized void setConnLostIcon(boolean lost)
    {
        // The state is kept even without an icon, so a later init starts with the right image.
        connLost = lost;
        if (trayIcon != null) trayIcon.setImage(currentImage());
    }

    /**
     * Shows a balloon message at the tray icon.
     */
    public static synchronized void showBallonInfo(String message, String caption)
    {
        // Without an icon the message is dropped. TrayIcon takes the caption first, the reverse of
        // this method's parameters.
        if (trayIcon != null)
            trayIcon.displayMessage(caption, message, TrayIcon.MessageType.INFO);
    }

    private static Image currentImage()
    {
        return (connLost ? Icons.SMALL_ICON_CONNLOST : Icons.SMALL_ICON).getImage();
    }
}
