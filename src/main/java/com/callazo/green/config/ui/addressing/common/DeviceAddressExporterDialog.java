/*
 * Lets the user build a list of devices from the current tree selection and write their addressing
 * data to a chosen file. All device collection and file writing go to the Functionality passed to
 * show(). The dialog's list only mirrors Functionality.getDevices() and is rebuilt after every add
 * or remove. While the dialog is open it observes the tree view and database lords, so the Add,
 * Remove and Export buttons follow the active tree selection and the list contents. Export runs
 * the write on a SwingWorker behind a progress dialog, then reports success or the error message.
 */
package com.callazo.green.config.ui.addressing.common;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.controller.TreeViewLord;
import com.callazo.green.config.controller.TreeViewObserver;
import com.callazo.green.config.foundation.DatabaseLord;
import com.callazo.green.config.ui.addressing.SimpleProgressDialog;
import com.callazo.green.config.utility.ConfigUtility;
import com.callazo.green.core.data.CoreNode;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;

/**
 * Dialog for allowing the user to select and export addressing info for
 * devices.
 */
public class DeviceAddressExporterDialog implements DatabaseLord.PreDatabaseObserver, TreeViewObserver {
    /**
     * Static, so every instance of this dialog shares the folder of the last export. It starts
     * null and is set to the systems directory on the first export.
     */
    private static File lastDirectory;

    private final DatabaseLord databaseLord;
    private final TreeViewLord treeViewLord;
    private final ExtensionFileFilter extensionFilter;

    /**
     * Holds Device wrappers for the functionality's current devices. Only populateList changes it,
     * by clearing it and refilling it.
     */
    private final DefaultListModel<Device> listModel = new DefaultListModel<>();
    private final JList<Device> deviceList = new JList<>(listModel);

    private JDialog dialog;
    /**
     * Set by show() and used by add, remove, populateList and export. Those run only from buttons
     * that show() creates, so it is set whenever they run.
     */
    private Functionality functionality;
    private JButton exportButton;
    private JButton removeButton;
    private JButton addButton;

    public DeviceAddressExporterDialog(DatabaseLord databaseLord, TreeViewLord treeViewLord, ExtensionFileFilter extensionFilter) {
        this.databaseLord = databaseLord;
        this.treeViewLord = treeViewLord;
        this.extensionFilter = extensionFilter;
    }

    /**
     * Shows the dialog with the specified properties.
     *
     * @param parent the parent window for the dialog
     * @param title the title to use
     * @param functionality the functionality that collects the devices and writes the export
     */
    public void show(Window parent, String title, Functionality functionality) {
        this.functionality = functionality;
        // setupUI must run before the observers are registered, because every callback ends in
        // enableButtonsAppropriately, which uses the buttons setupUI creates.
        setupUI(parent, title);
        treeViewLord.addTreeViewObserver(this, true);
        databaseLord.addPreDatabaseObserver(this);
        enableButtonsAppropriately();
        dialog.setVisible(true);
    }

    private void setupUI(Window parent, String title) {
        // Modeless, so the user can keep selecting nodes in the trees while the dialog is open.
        dialog = new JDialog(parent, title, Dialog.ModalityType.MODELESS);
        // With DO_NOTHING_ON_CLOSE plus the listener below, the title-bar close also goes through
        // close(), so the observers are removed just as with the Close button.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                close();
            }
        });
        dialog.setSize(500, 500);
        dialog.setLocationRelativeTo(parent);

        JPanel panel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(panel);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(createInstructionsPanel(), BorderLayout.NORTH);
        panel.add(createListPanel(), BorderLayout.CENTER);
        panel.add(createButtonPanel(), BorderLayout.EAST);
    }

    private Component createInstructionsPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        JLabel instructionLabel = new JLabel("<html>" +
                                             "<p>Select devices in the Geographic and Network trees, then click Add and finally Export when finished.</p>" +
                                             "<p></p>" +
                                             "<p>Selecting sites and networks will add devices underneath them. Selecting areas or equipment will add the devices associated with equipment.</p></html>");
        panel.add(instructionLabel, BorderLayout.CENTER);
        return panel;
    }

    private Component createListPanel() {
        return new JScrollPane(deviceList);
    }

    private Component createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        // The Add, Remove and Export buttons are kept in fields so enableButtonsAppropriately can
        // enable or disable them. Each action only calls the matching private method.
        addButton = new JButton(new AbstractAction("Add"){
            @Override
            public void actionPerformed(ActionEvent e) {
                add();
            }
        });

        removeButton = new JButton(new AbstractAction("Remove"){
            @Override
            public void actionPerformed(ActionEvent e) {
                remove();
            }
        });

        exportButton = new JButton(new AbstractAction("Export..."){
            @Override
            public void actionPerformed(ActionEvent e) {
                export();
            }
        });

        @SuppressWarnings("unused")
        JButton helpButton = new JButton(new AbstractAction("Help"){
            @Override
            public void actionPerformed(ActionEvent e) {
                help();
            }
        });

        JButton closeButton = new JButton(new AbstractAction("Close"){
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        close();
                    }
                }
        );

        // Fixed struts separate the Add/Remove group from Export, and the vertical glue pushes
        // Close to the bottom of the panel.
        panel.add(addButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(removeButton);
        panel.add(Box.createVerticalStrut(40));
        panel.add(exportButton);
        panel.add(Box.createVerticalGlue());
        panel.add(closeButton);

        return panel;
    }

    private void add() {
        TreeView view = treeViewLord.getActiveView();
        // With no active tree view, Add does nothing and the buttons are not refreshed.
        if (view == null) {
            return;
        }

        List<CoreNode> selectedNodes = view.getSelectedCoreNodes();

        for (CoreNode node : selectedNodes) {
            // The functionality decides which devices, if any, each selected node contributes. The
            // list shows only what getDevices returns afterwards.
            functionality.addNode(node);
        }

        populateList();
        enableButtonsAppropriately();
    }

    private void populateList() {
        // Rebuilding from scratch keeps the list's order and contents the same as getDevices,
        // whatever expansion or de-duplication the functionality applied.
        listModel.removeAllElements();
        for (CoreNode device : functionality.getDevices()) {
            listModel.addElement(new Device(device));
        }
    }

    private void remove() {
        for (Device device : deviceList.getSelectedValuesList()) {
            // Removes each selected row's underlying node. With nothing selected, this only
            // rebuilds the list and refreshes the buttons.
            functionality.removeNode(device.node);
        }
        populateList();
        enableButtonsAppropriately();
    }

    private void export() {
        final File file = selectExportFile();
        if (file == null) {
            // Cancelled via dialog
            return;
        }

        // The progress dialog is owned by this dialog and is closed in done().
        final SimpleProgressDialog progressDialog = new SimpleProgressDialog(dialog, "Exporting");
        progressDialog.getProgressLabel().setText("Exporting to " + file.getName());
        // The result type is Exception. doInBackground returns null on success or the caught
        // IOException, so an I/O failure arrives as a normal result from get(). Any other
        // exception from write surfaces from get() and is caught in done().
        SwingWorker<Exception, Void> worker = new SwingWorker<Exception, Void>() {
            @Override
            protected Exception doInBackground() {
                try {
                    functionality.write(file);
                    return null;
                } catch (IOException e) {
                    return e;
                }
            }

            @SuppressWarnings("resource")
            @Override
            protected void done() {
                Exception exception;
                try {
                    // Closing the progress dialog first dismisses it whether the write succeeded
                    // or failed.
                    progressDialog.close();
                    exception = get();
                } catch (Exception e) {
                    exception = e;
                }
                if (exception == null) {
                    JOptionPane.showMessageDialog(dialog, "Export Complete", "Success", JOptionPane.PLAIN_MESSAGE);
                } else {
                    // A read-only scrolling text area lets a long error message fit inside the
                    // message box. When get() throws, the text is the wrapper exception's message.
                    JTextArea textArea = new JTextArea("Errors occurred:\n" + exception.getMessage());
                    textArea.setEditable(false);
                    JScrollPane scrollPane = new JScrollPane(textArea);
                    JOptionPane.showMessageDialog(dialog, scrollPane, "Export Failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        worker.execute();
        progressDialog.show();
    }

    private File selectExportFile() {
        if (lastDirectory == null) {
            // The systems directory is used only when no export has chosen a folder yet.
            lastDirectory = CJProductDirectories.getSystemsDir();
        }

        File file = selectValidExportFile(lastDirectory);
        if (file == null) {
            return null;
        }

        lastDirectory = file.getParentFile();
        // Drops the first character of the filter's extension before it is applied: a value such
        // as ".abc" is passed as "abc".
        return ConfigUtility.getFileWithCorrectExtension(file, extensionFilter.getExtension().substring(1));
    }

    private File selectValidExportFile(File startingDirectory) {
        File file;

        JFileChooser chooser = new JFileChooser(startingDirectory);
        chooser.addChoosableFileFilter(extensionFilter);
        // The filter is both added to the chooser and selected, so it is the default view.
        chooser.setFileFilter(extensionFilter);
        if (chooser.showDialog(dialog, "Export") != JFileChooser.APPROVE_OPTION) {
            return null;
        }

        file = chooser.getSelectedFile();
        if (file == null) {
            return null;
        }

        if (file.exists()) {
            int result = JOptionPane.showConfirmDialog(dialog, "File already exists. Overwrite?",
                    "Confirm Overwrite", JOptionPane.YES_NO_CANCEL_OPTION);
            if (result == JOptionPane.CANCEL_OPTION) {
                return null;
            } else if (result == JOptionPane.NO_OPTION) {
                // No reopens the chooser in the same folder, so the user can pick another name.
                // Cancel aborts the whole export.
                return selectValidExportFile(file.getParentFile());
            }
        }

        return file;
    }

    private void help() {
    }

    private void close() {
        // Observers are removed before disposal so no later callback reaches this dialog's
        // buttons. Because dialog becomes null, reuse needs a new show() call, which builds a
        // fresh JDialog.
        treeViewLord.removeTreeViewObserver(this);
        databaseLord.removePreDatabaseObserver(this);
        dialog.dispose();
        dialog = null;
    }

    private void enableButtonsAppropriately() {
        // Export and Remove depend only on whether the list has entries, not on the list
        // selection.
        boolean notEmpty = listModel.getSize() != 0;
        boolean addEnabled = false;
        TreeView activeView = treeViewLord.getActiveView();
        // Add is enabled only when an active view exists and has at least one selected tree node.
        if (activeView != null && activeView.getFirstSelectedTreeNode() != null){
            addEnabled = true;
        }
        addButton.setEnabled(addEnabled);
        exportButton.setEnabled(notEmpty);
        removeButton.setEnabled(notEmpty);
    }

    //
    // Simple event callbacks
    //

    @Override
    public void viewPopulated(TreeView view) {
        // NOP
    }

    @Override
    public void activeViewChanged(TreeView treeview) {
        enableButtonsAppropriately();
    }

    @Override
    public void treeSelectionChanged(TreeView treeview) {
        enableButtonsAppropriately();
    }

    @Override
    public void databasePreUnloaded() {
        // The buttons are refreshed just before the database unloads, so Add reflects the tree
        // state at that time.
        enableButtonsAppropriately();
    }

    @Override
    public void databasePreSaved() {
        // NOP
    }

    /**
     * Owns the device set the dialog shows. addNode may yield any number of devices for a node.
     * getDevices gives the list order. A failure from write is shown to the user as an error
     * message.
     */
    public interface Functionality {
        void addNode(CoreNode node);
        void removeNode(CoreNode node);
        List<CoreNode> getDevices();
        void write(File file) throws IOException;
    }

    /**
     * Caches the display name when the wrapper is built, so a later rename shows only after
     * populateList runs again.
     */
    private static class Device {
        private final CoreNode node;
        private final String toString;

        public Device(CoreNode node) {
            this.node = node;
            this.toString = node.getDisplayName();
        }

        @Override
        public String toString() {
            return toString;
        }
    }
}
