/*
 * Shows a modal dialog, owned by the given frame, where the operator picks how to stop the server.
 * The constructor sets up close handling, then builds labels and buttons from the application
 * state, then packs the window to fit. Shutdown and Restart are enabled only while the state is
 * RUNNING, and Terminate and Cancel are always enabled. Each stop choice passes an exit code to
 * CoreApp.shutdown on a new thread and then disposes the dialog, so the shutdown does not run on
 * the button's event thread.
 */
package com.callazo.green.core.main.gui;

import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreApp;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public final class CoreFrame_CloseBox extends JDialog
{
    public CoreFrame_CloseBox(Frame frame)
    {
        // The title includes Core.getServerDescription(). The true flag makes the dialog modal, so
        // showing it blocks the caller until dispose.
        super(frame, "Close " + Core.getServerDescription(), true);

        setupCloseOptions();

        setupUI();

        // pack must come after setupUI because it sizes the window to the content pane that
        // setupUI installs; before that there is no content to measure.
        pack();
    }

    private void setupCloseOptions()
    {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // Escape acts like Cancel. Because the binding uses WHEN_IN_FOCUSED_WINDOW on the root
        // pane, it fires whichever child has focus.
        getRootPane().registerKeyboardAction(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private void setupUI()
    {
        // State is read only once, so the text and enabled buttons do not follow state changes
        // made while the dialog is open.
        CoreApp.State state = CoreApp.getState();

        JPanel labelsPanel = new JPanel();
        labelsPanel.setLayout(new BoxLayout(labelsPanel, BoxLayout.Y_AXIS));
        labelsPanel.setAlignmentX(CENTER_ALIGNMENT);
        // A state other than these three gets no status line, only the Terminate line below.
        if (state == CoreApp.State.RUNNING)
        {
            labelsPanel.add(new JLabel(Core.getServerDescription() + " is currently running."));
            labelsPanel.add(new JLabel("\"Shutdown\" will do an orderly shutdown."));
            labelsPanel.add(new JLabel("\"Restart\" will do an orderly shutdown and restart."));
            labelsPanel.add(new JLabel("\"Start Different System\" will present a dialog to start a different system."));
        }
        else if (state == CoreApp.State.STOPPING)
        {
            labelsPanel.add(new JLabel(Core.getServerDescription() + " is currently in the process of Shutting Down."));
        }
        else if (state == CoreApp.State.INITIALIZING)
        {
            labelsPanel.add(new JLabel(Core.getServerDescription() + " is currently in the process of initializing."));
        }
        // Added in every state, to match the Terminate button, which is never disabled.
        labelsPanel.add(new JLabel("\"Terminate\" will do an immediate exit (NOT recommended)."));

        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.X_AXIS));
        JButton shutdownButton = new JButton("Shutdown");
        // Shutdown and Restart need a fully running server, so they stay disabled while it is
        // initializing or stopping.
        shutdownButton.setEnabled(state == CoreApp.State.RUNNING);
        shutdownButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                stopCore(CoreApp.ExitCode.SHUTDOWN_NORMAL_NOW);
            }
        });
        JButton restartButton = new JButton("Restart");
        restartButton.setEnabled(state == CoreApp.State.RUNNING);
        restartButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                stopCore(CoreApp.ExitCode.SHUTDOWN_AND_RESTART);
            }
        });
        JButton startDiffButton = new JButton("Start Different System");
        startDiffButton.setEnabled(false);
        JButton terminateButton = new JButton("Terminate");
        terminateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Terminate goes through the same stopCore path as the other buttons but passes
                // SHUTDOWN_PROBLEM_NOW.
                stopCore(CoreApp.ExitCode.SHUTDOWN_PROBLEM_NOW);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                dispose();
            }
        });
        buttonsPanel.add(shutdownButton);
        // Fixed 5-pixel gaps between buttons; the BoxLayout X axis keeps them in one row.
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(restartButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(startDiffButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(terminateButton);
        buttonsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        buttonsPanel.add(cancelButton);

        JPanel mainPanel = new JPanel();
        // A 10-pixel empty margin on all sides, with a 10-pixel rigid gap below separating the
        // text from the buttons.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(labelsPanel);
        mainPanel.add(Box.createRigidArea(new Dimension(0, 10)));
        mainPanel.add(buttonsPanel);

        setContentPane(mainPanel);
        setResizable(false);
    }

    /**
     * Starts CoreApp.shutdown on a new thread and disposes the dialog at once, without waiting for
     * the shutdown to finish.
     */
    private void stopCore(final CoreApp.ExitCode exitCode)
    {
        final CoreApp.ExitCode exCode = exitCode;
        new Thread()
        {
            public void run()
            {
                    CoreApp.shutdown(exCode);
            }
        }.start();
        dispose();
    }
}
