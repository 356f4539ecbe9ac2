package com.callazo.green.core.main.gui;

import com.callazo.green.common.FileLogger;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;
import com.callazo.green.core.utility.RootCaImportHelper;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Entry point of the server on Windows desktops: the server's output is shown in a log window
 * (CoreFrame); closing the window offers shutdown, restart or terminate (CoreFrame_CloseBox).
 * Startup failure is shown in a dialog and the process exits with status 1.
 */
public class CoreWindow
{
    public static void main(String[] args)
    {
        // Done first, before anything logs.
        CoreHeadless.initLoggingProperties();

        // The frame exists before startApplication so its output tap receives the start output.
        final CoreFrame frame = new CoreFrame();
        frame.setTitle(Core.getServerDescription());
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                CoreFrame_CloseBox closeBox = new CoreFrame_CloseBox(frame);
                closeBox.setLocationRelativeTo(frame);
                closeBox.setVisible(true);
            }
        });
        // Shown on the event thread; startApplication keeps running on the main thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                frame.setVisible(true);
            }
        });

        try
        {
            CoreApp.startApplication(new WebServerAppMode(), FileLogger.CORE, frame::getOutputStreamTap);
            // Runs only when the start succeeded.
            RootCaImportHelper.importRootCertToJvmKeystore();
        }
        catch (CoreApp.StartupException e)
        {
            System.err.println("Error launching application: " + e.getMessage());
            JOptionPane.showMessageDialog(frame, e.getMessage(), "Error launching application", JOptionPane.ERROR_MESSAGE);
            // showMessageDialog blocks until it is dismissed, so the error can be read before the
            // exit.
            System.exit(1);
        }
    }
}
