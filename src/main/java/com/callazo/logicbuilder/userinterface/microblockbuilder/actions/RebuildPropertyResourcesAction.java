/*
 * Rebuilds the language packs in the background and provides the progress dialog that this action
 * and RebuildCBSAction share. actionPerformed hands a new SwingProcessReporter to the service from
 * inside a SwingWorker. The reporter builds and shows a dialog with red instructions, a scrolling
 * read-only log and a Close button. Each reportMessage call adds a line to a buffer and posts the
 * whole text to the event thread. The dialog stays open until the user closes it, because complete
 * does nothing.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionEditorService;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class RebuildPropertyResourcesAction extends AbstractAction
{
    private Window parent;

    public RebuildPropertyResourcesAction(Window parent, LanguageInfo languageInfo)
    {
        super("Rebuild Language Packs...", languageInfo.getImageIcon("resources/toolbar/empty.gif"));
        this.parent = parent;
    }

    public void actionPerformed(ActionEvent e)
    {
        SwingWorker swingWorker = new SwingWorker()
        {
            @Override
            protected Object doInBackground() throws Exception
            {
                // A new reporter is made on each click, so every run gets its own dialog and its
                // own log.
                MicroblockDefinitionEditorService.rebuildLangaugePacks(new SwingProcessReporter(parent, "Rebuild Language Packs"));
                return null;
            }
        };

        swingWorker.execute();
    }

    /**
     * It is public and static so that other actions can pass it to the service, and it holds no
     * reference to an enclosing action.
     */
    public static class SwingProcessReporter implements MicroblockDefinitionEditorService.ProcessReporter
    {
        private JDialog dialog;
        private JTextArea textArea;
        /**
         * Holds every message reported so far. The text area is always reset to this full buffer
         * rather than appended to. StringBuffer methods are synchronized.
         */
        private StringBuffer messages;

        public SwingProcessReporter(Window parent, String title)
        {
            messages = new StringBuffer();
            dialog = new JDialog(parent);
            dialog.setTitle(title);
            // The window's close box is routed through the listener below to close(), so the close
            // box and the Close button end the dialog the same way.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    close();
                }
            });
            JPanel panel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(panel);
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            panel.add(createDescriptionPanel(), BorderLayout.NORTH);
            panel.add(createMessagePanel(), BorderLayout.CENTER);
            panel.add(createButtonPanel(), BorderLayout.SOUTH);

            dialog.setSize(600, 500);
            dialog.setLocationRelativeTo(dialog.getParent());
            // JDialog(parent) is modeless, so setVisible returns at once and the constructor
            // finishes, which lets the caller start reporting.
            dialog.setVisible(true);
        }

        private Component createMessagePanel()
        {
            textArea = new JTextArea();
            textArea.setEditable(false);
            textArea.setLineWrap(true);
            textArea.setWrapStyleWord(true);

            JScrollPane scrollPane = new JScrollPane(textArea);
            // There is no horizontal scrolling. With line wrap and word wrap on, long messages
            // wrap at word boundaries within the 600-pixel-wide dialog.
            scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

            return scrollPane;
        }

        private Component createDescriptionPanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            JLabel instructions1 = new JLabel("Ensure that you see \"BUILD SUCCESSFUL\"!");
            JLabel instructions2 = new JLabel("You must restart MicroblockBuilder AND LogicBuilder to see these changes!");

            Font font = instructions1.getFont();
            // Both labels share one bold copy of the first label's font.
            font = font.deriveFont(Font.BOLD);
            instructions1.setFont(font);
            instructions2.setFont(font);
            instructions1.setForeground(Color.RED);
            instructions2.setForeground(Color.RED);

            panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
            panel.add(instructions1);
            panel.add(Box.createVerticalStrut(5));
            panel.add(instructions2);

            return panel;
        }

        private Component createButtonPanel()
        {
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

            JButton closeButton = new JButton(new AbstractAction("Close")
            {
                public void actionPerformed(ActionEvent e)
                {
                    close();
                }
            });
            panel.add(Box.createHorizontalGlue());
            panel.add(closeButton);
            panel.add(Box.createHorizontalGlue());
            panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
            return panel;
        }

        private void close()
        {
            // Hides the dialog, then disposes it to release its window resources.
            dialog.setVisible(false);
            dialog.dispose();
        }

        public void reportMessage(String message)
        {
            // The newline is added here, so each message ends up on its own line of the log.
            messages.append(message + "\n");
            // The snapshot is taken on the calling thread and captured as final, so the Runnable
            // shows the log as it stood at this call. For example, after "a" and then "b", the
            // second Runnable sets "a\nb\n" and puts the caret at 4, which scrolls to the last
            // line.
            final String newText = messages.toString();
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    textArea.setText(newText);
                    textArea.setCaretPosition(newText.length());
                }
            });
        }

        /**
         * Does nothing, so the dialog stays open with its final messages until the user closes it.
         */
        public void complete()
        {
        }
    }
}
