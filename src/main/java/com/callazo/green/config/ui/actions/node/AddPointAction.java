package com.callazo.green.config.ui.actions.node;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.tasks.AddNodeTask;
import com.callazo.green.config.foundation.services.AddNodeService;
import com.callazo.green.config.ui.ConfigMainFrame;
import com.callazo.green.config.ui.CurrentFont;
import com.callazo.green.config.ui.EditNodeSwingInteraction;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * Action triggered by "Add a Point..." menu item.
 *
 */
public class AddPointAction extends AbstractAction implements AbstractEnableDisableLord.Enableable {

    private ConfigMainFrame configMainFrame = null;

    /**
     * Always enabled; availability of point types is left to AddNodeTask.
     */
    public AddPointAction(ConfigMainFrame configMainFrame){
        super("Add a Point...");
        this.configMainFrame = configMainFrame;

        setEnabled(true);
    }

    /**
     * Asks the AddNodeTask to create a new point.
     *
     * The Swing interactions passed along create the dialogs and handle UI interaction.
     *
     * @param e The event that results in this method being invoked (not actually used, but
     * required for signaturing reasons).
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        AddNodeTask addNodeTask = configMainFrame.getSiteBuilderController().getTaskLord().getTask(AddNodeTask.class);
        addNodeTask.addPoint(new EditPointNodeSwingInteraction(configMainFrame.getWindow(), configMainFrame),
                                 configMainFrame.getCreatePropertyEditorSwingUIInteraction());
    }


    /**
     * Edit node swing interaction that also implements AddNodeTask.AddPointNodeInteraction, so the
     * user can be asked which point type to add.
     */
    private class EditPointNodeSwingInteraction extends EditNodeSwingInteraction implements AddNodeTask.AddPointNodeInteraction{

        private EditPointNodeSwingInteraction(Window window, CurrentFont currentFont) {
            super(window, currentFont);
        }

        /**
         * Prompts the user and returns what point type to add.
         * @param availablePoints The list of point types the user can choose from.
         * @return  the point type to add, or null if none selected (e.g., because the user cancelled).
         */
        @Override
        public AddNodeService.PointInfo promptForAPointTypeToAdd(List<AddNodeService.PointInfo> availablePoints) {
            // The dialog is modal, so the constructor returns only after the user closes it and
            // the selection is known.
            SelectPointDefinitionDialog dlg = new SelectPointDefinitionDialog(availablePoints);
            return dlg.selectedPointInfo;
        }
    }


    /**
     * Private class for providing the point information to the user and having them choose which kind of
     * point to add.
     *
     * Closing the dialog with ESC or the window's close button leaves the selection empty; only "OK"
     * or a double click records it.
     *
     */
    private class SelectPointDefinitionDialog {

        /**
         * Builds and shows a modal list dialog in its constructor; the selection stays null unless
         * OK or a double click applies it.
         */
        private JDialog dialog = null;
        private JList list = null;
        private AddNodeService.PointInfo selectedPointInfo = null;

        public SelectPointDefinitionDialog(java.util.List<AddNodeService.PointInfo> availableDefinitions){
            setupUI(availableDefinitions);
        }

        private void setupUI(java.util.List<AddNodeService.PointInfo> availableDefinitions){
            dialog = new JDialog(configMainFrame.getWindow());
            list = new JList();
            DefaultListModel listModel = new DefaultListModel();
            JButton okButton = new JButton(new AbstractAction("OK"){
                @Override
                public void actionPerformed(ActionEvent e) {
                    applyChangesAndCloseDialog();
                }
            });

            JButton cancelButton = new JButton(new AbstractAction("Cancel") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });

            // Single selection keeps getSelectedValue to exactly one point type or none.
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setModel(listModel);

            //
            // Pretty printing the layout and adding to the content.
            //
            JPanel mainPanel = new JPanel(new BorderLayout());
            dialog.getContentPane().add(mainPanel);

            JScrollPane scrollPane = new JScrollPane(list);
            JPanel buttonPane = new JPanel();
            mainPanel.add(scrollPane, BorderLayout.CENTER);
            mainPanel.add(buttonPane, BorderLayout.SOUTH);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

            buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
            buttonPane.add(Box.createHorizontalGlue());
            buttonPane.add(okButton);
            buttonPane.add(Box.createHorizontalStrut(10));
            buttonPane.add(cancelButton);
            buttonPane.add(Box.createHorizontalGlue());
            buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));


            // Items appear in the order given by the caller.
            Iterator<AddNodeService.PointInfo> iterator = availableDefinitions.iterator();

            while(iterator.hasNext())
            {
                AddNodeService.PointInfo nextInfo = iterator.next();
                listModel.addElement(nextInfo);
            }

            // Select the first item when loading in the list.
            list.setSelectedIndex(0);


            // If someone double clicks on one of the items, then do the same as pressing OK.
            list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    // A double click applies even if it lands on empty space below the items; then
                    // the current selection is taken.
                    if (evt.getClickCount() == 2) {
                        applyChangesAndCloseDialog();
                    }
                }
            });

            // Handle if user presses ESC.
            dialog.getRootPane().registerKeyboardAction(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent actionEvent) {
                    close();
                }
            }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

            // Handle if user closes window
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    close();
                }
            });

            //
            // Finish sizing the dialog, showing it, etc.
            //
            dialog.getRootPane().setDefaultButton(okButton);

            dialog.setSize(300,450);
            dialog.setLocationRelativeTo(dialog.getParent());
            dialog.setTitle("Select a point to add");
            // Modal must be set before setVisible, which then blocks until dispose; the
            // constructor relies on that to return a finished choice.
            dialog.setModal(true);
            dialog.setVisible(true);
        }

        private void close(){
            dialog.dispose();
        }


        /**
         * Reads the selection before disposing so the value is kept after the dialog is gone.
         */
        protected void applyChangesAndCloseDialog() {
            selectedPointInfo = (AddNodeService.PointInfo)list.getSelectedValue();
            close();
        }

    }



}
