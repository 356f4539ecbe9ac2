/*
 * Starts an interactive test run. Each invocation builds a fresh TestDebugger and hands it two
 * callback objects. One asks the user for a test class name and reports load problems in message
 * boxes. The other reads and replaces the current control program through the shared
 * ControlProgramViewInfoLord. When the debugger calls readyToStep, a small modeless dialog lets
 * the user advance the test one step at a time until hasMoreSteps is false. The last class name
 * entered is kept in user preferences to prefill the next prompt, and the dialog's window settings
 * are saved when it closes.
 */
package com.callazo.logicbuilder.userinterface.graphical.actions.debug;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.test.DebugableTestUIInteraction;
import com.callazo.logicbuilder.foundation.test.TestDebugger;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class RunTestAction extends InternationalizedAbstractAction
{
    private JFrame parent;
    private ControlProgramViewInfoLord controlProgramViewInfoLord;
    private InternationalizationLord internationalizationLord;
    private Foundation foundation;

    public RunTestAction(JFrame parent,
                         ControlProgramViewInfoLord controlProgramViewInfoLord,
                         InternationalizationLord internationalizationLord,
                         Foundation foundation)
    {
        // The "run-test" key is passed to the internationalized base action together with the
        // current application language.
        super(internationalizationLord.getCurrentApplicationLanguageInfo(), "run-test");
        this.parent = parent;
        this.controlProgramViewInfoLord = controlProgramViewInfoLord;
        this.internationalizationLord = internationalizationLord;
        this.foundation = foundation;
    }

    public void actionPerformed(ActionEvent e)
    {
        // A new debugger is created per click, so no step state carries over from an earlier run.
        TestDebugger testDebugger = new TestDebugger(foundation, internationalizationLord);
        testDebugger.start(new TestRunnerInteraction(testDebugger), new SwingDebugableTestUIInteraction());
    }

    /**
     * Gives the debugger read and write access to whichever control program the view currently
     * holds; both calls delegate straight to controlProgramViewInfoLord.
     */
    private class SwingDebugableTestUIInteraction implements DebugableTestUIInteraction
    {
        public SwingDebugableTestUIInteraction()
        {
        }

        public ControlProgram getCurrentControlProgram()
        {
            return controlProgramViewInfoLord.getCurrentControlProgram();
        }

        public void setCurrentControlProgram(ControlProgram controlProgram)
        {
            controlProgramViewInfoLord.setCurrentControlProgram(controlProgram);
        }
    }

    /**
     * Callbacks for the debugger's loading phase: prompting for the class name, reporting each
     * kind of failure, and opening the step dialog once the test is ready.
     */
    private class TestRunnerInteraction implements TestDebugger.TestDebuggerInteraction
    {
        private TestDebugger testDebugger;
        /**
         * Preference key under which the last entered class name is stored.
         */
        public static final String LAST_CLASS_PREF_ID = "last-class";

        public TestRunnerInteraction(TestDebugger testDebugger)
        {
            this.testDebugger = testDebugger;
        }

        public String getClassName(String className)
        {
            // The user preference node for this action's package is shared by every invocation, so
            // a name saved in one run is seen in the next.
            Preferences prefs = Preferences.userNodeForPackage(RunTestAction.class);

            // A null or empty argument falls back to the stored name, or to an empty field when
            // nothing has been stored yet.
            if (className == null || className.equals(""))
            {
                className = prefs.get(LAST_CLASS_PREF_ID, "");
            }

            MultilineLabel label = new MultilineLabel(
                "Enter a full class path and name (com.example.MyTest) of a class that implements DebugableTest.\n"
                + "This is in com.callazo.logicbuilder.foundation.test.DebugableTest.\n"
                + "\n"
                + "See also BasicDebugableTest and SingleStepDebuggableTest.");
            label.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            // The label is the dialog message and className the prefilled text; showInputDialog
            // returns null when the user cancels.
            className = JOptionPane.showInputDialog(parent, label, className);

            // Only a confirmed entry is remembered; a confirmed empty entry is stored too and
            // later prefills an empty field.
            if (className != null)
            {
                prefs.put(LAST_CLASS_PREF_ID, className);
            }

            return className;
        }

        public void reportClassNotFound()
        {
            JOptionPane.showMessageDialog(parent, "Could not find the class.");
        }

        public void reportClassIsNotADebugableTest()
        {
            JOptionPane.showMessageDialog(parent, "The class does not implement DebugableTest.");
        }

        public void reportTestClassMissingNoArgumentConstructor()
        {
            JOptionPane.showMessageDialog(parent, "The class does not have a constructor that takes no arguments.");
        }

        public void reportErrorInstaniatingClass(Exception e)
        {
            // The stack trace goes to standard error, while the user only sees a generic message.
            e.printStackTrace();
            JOptionPane.showMessageDialog(parent, "An error occured trying to instantiate the class.");
        }

        public void readyToStep()
        {
            // Each readyToStep builds a new dialog, which restores its saved size and position in
            // its constructor.
            DebugDialog dialog = new DebugDialog();
            dialog.show(testDebugger);
        }
    }

    /**
     * Step-by-step control window: show binds the debugger and sets the initial button state, each
     * Step press advances one step, and Close saves the window settings before hiding.
     */
    public class DebugDialog
    {
        private static final String DEBUG_DIALOG_PREF = "debug-dialog";
        private TestDebugger testDebugger;
        private JDialog dialog;
        private JButton stepButton;
        private JLabel statusLabel;

        public DebugDialog()
        {
            setupUI();
        }

        private void setupUI()
        {
            dialog = new JDialog(parent, "Debugger");
            dialog.getContentPane().add(getMainPanel());
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    close();
                }
            });
            // The frame's close button does nothing by itself; the listener above routes it
            // through close(), so settings are saved the same way as with the Close button.
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            // These defaults are applied before restoreSettings, so any stored settings it applies
            // take precedence.
            dialog.setSize(200, 150);
            dialog.setLocationRelativeTo(dialog.getParent());

            PreferencesAssistant.restoreSettings(dialog, DEBUG_DIALOG_PREF, DebugDialog.class);
        }

        private Component getMainPanel()
        {
            JPanel mainPanel = new JPanel(new BorderLayout());
            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

            // Kept as a field because show and step toggle its enabled state.
            stepButton = new JButton(new AbstractAction("Step")
            {
                public void actionPerformed(ActionEvent e)
                {
                    step();
                }
            });
            JButton closeButton = new JButton(new AbstractAction("Close")
            {
                public void actionPerformed(ActionEvent e)
                {
                    close();
                }
            });

            // Glue on both sides centers the two buttons, with a 10-pixel strut between them.
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(stepButton);
            buttonPanel.add(Box.createHorizontalStrut(10));
            buttonPanel.add(closeButton);
            buttonPanel.add(Box.createHorizontalGlue());

            statusLabel = new JLabel();
            mainPanel.add(statusLabel, BorderLayout.NORTH);
            mainPanel.add(buttonPanel, BorderLayout.SOUTH);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            return mainPanel;
        }

        private void show(TestDebugger testDebugger)
        {
            this.testDebugger = testDebugger;

            // A test with no steps opens with Step disabled, so step() is never reached for it
            // from this dialog.
            if (testDebugger.hasMoreSteps())
            {
                stepButton.setEnabled(true);
                statusLabel.setText("Press Step to start.");
            }
            else
            {
                stepButton.setEnabled(false);
                statusLabel.setText("There are no steps in this test.");
            }

            dialog.setVisible(true);
        }

        private void step()
        {
            // Runs one step and then re-checks; after the last step the button is disabled so no
            // further step can be requested.
            testDebugger.step();

            if (testDebugger.hasMoreSteps())
            {
                statusLabel.setText("Press Step to continue.");
            }
            else
            {
                stepButton.setEnabled(false);
                statusLabel.setText("Test complete");
            }
        }

        private void close()
        {
            PreferencesAssistant.saveSettings(dialog, DEBUG_DIALOG_PREF, DebugDialog.class);

            dialog.setVisible(false);
        }
    }
}
