/*
 * Shows a modal dialog that lists nodes which failed to be assigned, one line per failure in the
 * form "name (path) - message". show() refills the list model and blocks until the dialog is
 * hidden. Copy puts all the lines, joined by newlines, on the system clipboard, and Close empties
 * the list and hides the dialog.
 */
package com.callazo.green.config.ui;

import com.callazo.green.commontree.AssignmentFailure;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class FailedAssignmentsDialog {
    private JDialog dialog;
    private DefaultListModel model;
    private JList failuresList;

    public FailedAssignmentsDialog(Window parent) {
        setupUI(parent);
    }

    private void setupUI(Window parent) {
        // DOCUMENT_MODAL makes setVisible(true) in show() block until the dialog is hidden.
        dialog = new JDialog(parent, "Failed Assignments", Dialog.ModalityType.DOCUMENT_MODAL);
        JPanel panel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(panel);
        panel.add(createDescription(), BorderLayout.NORTH);
        panel.add(createList(), BorderLayout.CENTER);
        panel.add(createBottomPanel(), BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.setSize(700, 400);
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    private Component createBottomPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        JButton copyButton = new JButton(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                copy();
            }
        });
        JButton closeButton = new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(copyButton);
        panel.add(Box.createHorizontalStrut(30));
        panel.add(closeButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return panel;
    }

    private JComponent createDescription() {
        JLabel descriptionLabel = new JLabel("The following nodes failed to be assigned:");
        descriptionLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        return descriptionLabel;
    }

    private JComponent createList() {
        model = new DefaultListModel();
        failuresList = new JList(model);
        return new JScrollPane(failuresList);
    }

    /**
     * Clearing the model here, and again in populateList, keeps failures from an earlier showing
     * out of the next one.
     */
    public void close() {
        model.clear();
        dialog.setVisible(false);
    }

    public void show(List<AssignmentFailure> assignmentFailures) {
        populateList(assignmentFailures);
        dialog.setVisible(true);
    }

    private void populateList(List<AssignmentFailure> assignmentFailures) {
        // Clearing first means a reused dialog shows only this call's failures.
        model.clear();
        for (AssignmentFailure assignmentFailure : assignmentFailures) {
            model.addElement(new AssignmentFailureWrapper(assignmentFailure));
        }
    }

    /**
     * The display string is built once when the failure is wrapped, and JList shows each element
     * through toString.
     */
    private class AssignmentFailureWrapper {
        private AssignmentFailure assignmentFailure;
        private String toString;

        private AssignmentFailureWrapper(AssignmentFailure assignmentFailure) {
            this.assignmentFailure = assignmentFailure;
            toString = assignmentFailure.getNode().getDisplayName() + " (" + assignmentFailure.getNode().getPath() + ") - " + assignmentFailure.getErrorMessage();
        }

        @Override
        public String toString() {
            return toString;
        }
    }

    private void copy() {
        StringBuilder builder = new StringBuilder();
        // A newline goes only between entries, so three failures give two newlines and no trailing
        // one. An empty list copies an empty string.
        for (int index = 0; model.getSize() > index; index++) {
            Object object = model.getElementAt(index);
            builder.append(object.toString());
            if (model.getSize() > index + 1) {
                builder.append('\n');
            }
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // No clipboard owner is registered, so the dialog gets no notice when another program
        // replaces the contents.
        clipboard.setContents(new StringSelection(builder.toString()), null);
    }
}
