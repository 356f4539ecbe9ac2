/*
 * Shows the module status text of one node in a modeless window and fetches that text off the
 * event thread. show records the node and its APTInfo, registers as an application observer,
 * builds the layout and starts a SwingWorker that calls ModuleStatusService.getModuleStatus. The
 * worker's done callback writes the result into a read-only monospaced text area. The fetch, its
 * completion and close all share isGettingModuleStatus and worker, which decide whether Retry and
 * Copy are enabled and whether close cancels a running fetch. Close, and the application's
 * aboutToExit notification, unregister the observer and dispose the window.
 */
package com.callazo.green.config.ui;

import com.callazo.green.common.CJTrace;
import com.callazo.green.config.controller.ApplicationObserver;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.foundation.services.communications.APTInfo;
import com.callazo.green.config.foundation.services.communications.ModuleStatusService;
import com.callazo.green.config.ui.utility.ComponentUtility;
import com.callazo.green.core.data.CoreNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * This class handles all user interface functionality
 * for displaying the module status.
 */
public class ModuleStatusDialog implements ApplicationObserver
{
    private static final CJTrace trace = new CJTrace(ModuleStatusDialog.class);

    private JDialog dialog = null;

    /**
     * The buttons and the text area are created with the object, so setupListeners can wire them
     * before show builds the panels that hold them.
     */
    private JButton closeButton  = new JButton("Close");
    private JButton retryButton  = new JButton("Retry");
    private JButton copyButton   = new JButton("Copy");
    private JTextArea moduleStatusText = new JTextArea();

    /**
     * show sets coreNode and aptInfo, and the background fetch reads them, so show must run before
     * any fetch or retry.
     */
    private SiteBuilderController controller;
    private CoreNode coreNode;
    private APTInfo aptInfo;

    /**
     * True from the start of a fetch until its done callback finishes. Read by close and by
     * enableButtonsAppropriately.
     */
    private boolean isGettingModuleStatus = false;
    private SwingWorker<String, Void> worker;

    /**
     * Create a new instance of the module status dialog
     *
     * @param windowParent  the parent window
     * @param controller    the site builder controller
     */
    public ModuleStatusDialog(Window windowParent, SiteBuilderController controller)
    {
        this.controller = controller;

        // Modeless, so the owner window stays usable while a slow status fetch runs.
        dialog = new JDialog(windowParent, "Module Status", Dialog.ModalityType.MODELESS);

        setupListeners();
    }

    /**
     * Shows the dialog to the user
     */
    public void show(CoreNode coreNode, APTInfo aptInfo)
    {
        this.coreNode = coreNode;
        this.aptInfo = aptInfo;

        // Registering here lets aboutToExit close the dialog if the application exits while it is
        // open. close removes the registration.
        controller.addApplicationObserver(this);

        dialog.setTitle("Module Status - " + coreNode.getDisplayName());
        // A fresh layout is built and added to the content pane on each call to show.
        dialog.getContentPane().add(getMainPanel());

        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(dialog.getOwner());

        dialog.setVisible(true);

        // The fetch starts after the window is visible, so the placeholder text is on screen while
        // it runs.
        getModuleStatus();
    }

    private JPanel getMainPanel()
    {
        JPanel mainPanel = new JPanel();
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.X_AXIS));
        mainPanel.setBorder(ComponentUtility.createStandardEmptyBorder(true, true, true, true));

        mainPanel.add(getTextPanel());
        mainPanel.add(Box.createHorizontalStrut(10));
        mainPanel.add(getButtonPanel());

        return mainPanel;
    }

    private JPanel getTextPanel()
    {
        JPanel panel = new JPanel();

        JScrollPane scroll = new JScrollPane(moduleStatusText);

        panel.setLayout(new BorderLayout());
        panel.add(scroll, BorderLayout.CENTER);

        moduleStatusText.setLineWrap(false);
        moduleStatusText.setEditable(false);
        moduleStatusText.setWrapStyleWord(true);
        moduleStatusText.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        moduleStatusText.setAlignmentX(Component.LEFT_ALIGNMENT);

        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        scroll.setAlignmentX(Component.LEFT_ALIGNMENT);

        return panel;
    }

    private JPanel getButtonPanel()
    {
        // The outer FlowLayout holds the button column at its preferred size, so the main panel's
        // X_AXIS BoxLayout does not stretch it and the buttons stay at the top.
        JPanel mainPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        JPanel panel = new JPanel();

        mainPanel.add(panel);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        closeButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        retryButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        copyButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        mainPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Retry and Copy take Close's preferred size, so the three stacked buttons share one
        // width.
        Dimension sideButtonSize = closeButton.getPreferredSize();
        retryButton.setPreferredSize(sideButtonSize);
        copyButton.setPreferredSize(sideButtonSize);

        JPanel temp = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

        temp.add(closeButton);
        temp.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(temp);

        panel.add(Box.createVerticalStrut(5));

        temp = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        temp.add(retryButton);
        temp.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(temp);

        panel.add(Box.createVerticalStrut(5));

        temp = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        temp.add(copyButton);
        temp.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(temp);

        return mainPanel;
    }

    private void setupListeners()
    {
        closeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                close();
            }
        });

        retryButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                getModuleStatus();
            }
        });

        copyButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                copy();
            }
        });
    }

    /**
     * Close the dialog
     */
    public void close()
    {
        // Only a fetch still in progress is cancelled. cancel(true) also interrupts the background
        // thread.
        if (isGettingModuleStatus && worker != null)
        {
            worker.cancel(true);
        }
        controller.removeApplicationObserver(this);

        dialog.setVisible(false);
        dialog.dispose();
    }

    private void getModuleStatus()
    {
        moduleStatusText.setText("Getting module status. Please wait.");
        moduleStatusText.setCaretPosition(0);

        // The flag is set and the buttons are disabled before execute, so Retry cannot start a
        // second worker while this one runs.
        isGettingModuleStatus = true;

        worker = new SwingWorker<String, Void>()
        {
            @Override
            protected String doInBackground() throws Exception
            {
                // Runs on a worker thread and reads coreNode and aptInfo from the fields at that
                // moment.
                return ModuleStatusService.getModuleStatus(coreNode, aptInfo);
            }

            @Override
            protected void done()
            {
                String result = null;
                try
                {
                    result = get();
                }
                catch (InterruptedException e)
                {
                    // Interrupted while waiting. Leave the text empty.
                    result = "";
                }
                catch (ExecutionException e)
                {
                    // For some unexpected reason, could not get module status
                    e.printStackTrace();
                    // An exception thrown by getModuleStatus arrives wrapped in
                    // ExecutionException. Its stack trace is printed and a fixed message replaces
                    // the status text.
                    result = "Unexpected error displaying result";
                }

                moduleStatusText.setText(result);
                moduleStatusText.setCaretPosition(0);
                // Clearing the flag and the worker reference means a later close will not try to
                // cancel a finished worker.
                isGettingModuleStatus = false;
                worker = null;
                enableButtonsAppropriately();
            }
        };

        enableButtonsAppropriately();

        worker.execute();
    }

    /**
     * Close is never disabled, so the window can still be closed during a fetch.
     */
    private void enableButtonsAppropriately()
    {
        retryButton.setEnabled(!isGettingModuleStatus);
        copyButton.setEnabled(!isGettingModuleStatus);
    }

    private void copy()
    {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(moduleStatusText.getText());
        // Places the full text area contents on the system clipboard as plain text. The null owner
        // means no callback runs when another program replaces the contents.
        clipboard.setContents(selection, null);
    }

    @Override
    public void aboutToExit()
    {
        close();
    }

    @Override
    public void startupComplete()
    {
        // Do nothing.
    }
}
