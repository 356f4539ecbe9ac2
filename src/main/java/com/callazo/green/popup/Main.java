package com.callazo.green.popup;

import com.callazo.green.common.BuilderUIHelper;
import com.callazo.green.common.CJProduct;
import com.callazo.green.popup.client.MainFrame;
import com.callazo.green.popup.client.SystemTrayManager;

import java.awt.Frame;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A simple "message pop up" client.  It connects to a network
 * server which causes an Alarm popup to display on the users machine.
 */
public class Main {

    /**
     * The main entry point for the popup client code.
     * @param args the command line options
     */
    public static void main(String args[]) {
        new Main().executeMain(args);                        // Can't call directly because 'static'
    }

    /**
     * Read after the window closes, to choose between exiting the JVM and returning true to the
     * caller.
     */
    public static boolean restart;

    /**
     * Starts the client and blocks until the main window exits.
     * @param args a String array
     * @return true if the client should be restarted
     */
    public boolean executeMain(String[] args) {
        BuilderUIHelper.setGlobalFonts();
        try {
            CJProduct.init("popup", false);
        } catch (IOException ex) {
            JOptionPane.showMessageDialog(null, ex.getMessage(), "Error during startup", JOptionPane.ERROR_MESSAGE);
            // A startup failure returns false without calling System.exit.
            return false;
        }
        // Take any command line options.
        for (String arg : args) {
            // Each prefix is five characters long, so substring(5) keeps only the value. A
            // non-numeric port throws NumberFormatException and ends startup. Unknown arguments
            // are ignored.
            if (arg.startsWith("user:"))
                MainFrame.cmdLineUser = arg.substring(5);
            else if (arg.startsWith("pass:"))
                MainFrame.cmdLinePass = arg.substring(5);
            else if (arg.startsWith("host:"))
                MainFrame.cmdLineHost = arg.substring(5);
            else if (arg.startsWith("port:"))
                MainFrame.cmdLinePort = Integer.parseInt(arg.substring(5));
            else if (arg.equals("-lockconfig"))
                MainFrame.lockConfigPanel = true;
        }
        // Cleared before the window opens, so only a restart requested during this run counts.
        restart = false;
        // Display the main application window.
        SwingUtilities.invokeLater(new Runnable() {    // The main window is built on the
            public void run() {                        // Swing event dispatch thread.
                MainFrame frame = new MainFrame();
                frame.setLocationRelativeTo(null);
                frame.setState(Frame.ICONIFIED);
                try {
                    SystemTrayManager.init(frame);
                } catch (Exception ex) {
                    // Without a tray icon the minimised window would be hard to reach, so it is
                    // shown instead.
                    frame.restoreFrame();
                    CJProduct.logFault(ex.getMessage(), ex);
                    JOptionPane.showMessageDialog(frame,
                            "Cannot create tray icon: " + ex.getMessage(),
                            "Error during startup",
                            JOptionPane.ERROR_MESSAGE);
                }
                frame.start();
            }
        });
        // Block until the frame closes.
        MainFrame.waitForExit();
        SystemTrayManager.stop();
        // System.exit does not return, so the method only returns when restart is true.
        if(!restart)
            System.exit(0);
        return restart;
    }
}
