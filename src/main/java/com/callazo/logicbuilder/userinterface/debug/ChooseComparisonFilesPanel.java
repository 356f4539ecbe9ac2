/*
 * Provides a Swing panel for picking two equipment files, a control and an experimental one, as
 * paths typed into text fields. Each field can be filled by typing, by a Browse button or by
 * dropping a file onto it. Both Browse buttons share one lazily built JFileChooser. That chooser
 * offers the save filters of the native compiled and compiled serializers and remembers the last
 * directory through user Preferences. Callers read the choice back with getControl and
 * getExperimental, which simply wrap whatever text the fields hold.
 */
package com.callazo.logicbuilder.userinterface.debug;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.languages.AddResourcePanel;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.serialize.FileAndFormat;
import com.callazo.logicbuilder.foundation.serialize.FileFilterEx;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.userinterface.common.swing.SerializationUtilities;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ChooseComparisonFilesPanel
{
    /**
     * Outer container returned by getMainPanel; setupUI stacks the two labelled rows in it
     * vertically.
     */
    private JPanel mainPanel = new JPanel();
    private Foundation foundation;
    private BlockingParent blockingParent;
    private LanguageInfo languageInfo;
    /**
     * Built on the first promptForFile call and then reused by both Browse buttons, so a later
     * browse opens where the previous one left off.
     */
    private JFileChooser chooser;
    /**
     * Preferences key under this class's package node holding the parent directory of the last
     * file picked.
     */
    private static final String DIRECTORY_PREFS = "equipment-comparison-directory";
    private JTextField controlEquipmentTextField;
    private JTextField experimentalEquipmentTextField;

    /**
     * Either file may be null, which leaves its field empty; a non-null file is shown by its
     * absolute path.
     */
    public ChooseComparisonFilesPanel(Foundation foundation, BlockingParent blockingParent, LanguageInfo languageInfo, File control, File experimental)
    {
         this.foundation = foundation;
        this.blockingParent = blockingParent;
        this.languageInfo = languageInfo;

        // Runs before the text is set because the text fields only exist once setupUI has created
        // them.
        setupUI();
        if (control != null)
            controlEquipmentTextField.setText(control.getAbsolutePath());
        if (experimental != null)
        {
            experimentalEquipmentTextField.setText(experimental.getAbsolutePath());
        }
    }


    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    /**
     * Builds a File from the raw field text without checking it, so an empty field yields a File
     * with an empty path rather than null.
     */
    public File getControl() {
        return new File(controlEquipmentTextField.getText());
    }

    public File getExperimental() {
        return new File(experimentalEquipmentTextField.getText());
    }

    private void setupUI() {
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        controlEquipmentTextField = new JTextField();
        experimentalEquipmentTextField = new JTextField();

        JButton browseForControlEquipmentFileButton = new JButton(new AbstractAction("Browse...")
        {
            public void actionPerformed(ActionEvent e)
            {
                browse(controlEquipmentTextField);
            }
        });
        final JButton browseForExperimentalEquipmentFileButton = new JButton(new AbstractAction("Browse...")
        {
            public void actionPerformed(ActionEvent e)
            {
                browse(experimentalEquipmentTextField);
            }
        });

        mainPanel.add(AddResourcePanel.getSideBySideComponentsWithHeaderPanel("Control Equipment".toString(), controlEquipmentTextField, browseForControlEquipmentFileButton));
        mainPanel.add(Box.createVerticalStrut(5));
        mainPanel.add(AddResourcePanel.getSideBySideComponentsWithHeaderPanel("Experimental Equipment".toString(), experimentalEquipmentTextField, browseForExperimentalEquipmentFileButton));
        // Each field gets its own drop target, so a dropped file fills only the field it lands on.
        initializeDragNDrop(controlEquipmentTextField);
        initializeDragNDrop(experimentalEquipmentTextField);
    }

    /**
     * Leaves the field unchanged when the user cancels, because promptForFile then returns null.
     */
    private void browse(JTextField textField)
    {
        FileAndFormat fileAndFormat = promptForFile();
        if (fileAndFormat != null)
            textField.setText(fileAndFormat.file.getAbsolutePath());
    }

    /**
     * The chooser's start directory is read from Preferences only when the chooser is first
     * created; within a session the reused chooser keeps its own current directory. Returns null
     * on cancel, and the directory is stored only after a successful choice.
     */
    public FileAndFormat promptForFile()
    {
        Preferences prefs = Preferences.userNodeForPackage(getClass());

        if (chooser == null)
        {
            chooser = new JFileChooser();
            // With no stored directory, the chooser falls back to the JVM's working directory.
            String lastDirectory = prefs.get(DIRECTORY_PREFS, System.getProperty("user.dir"));
            chooser.setCurrentDirectory(new File(lastDirectory));
        }

        // Filters are rebuilt on every call from the two serializers held by the Foundation's
        // format registry, native compiled first and then compiled.
        List<FileFilterEx> fileFilters = new ArrayList<FileFilterEx>();
        NativeCompiledSerializer nativeCompiledSerializer = foundation.getFormatLord().getSerializer(NativeCompiledSerializer.class);
        CompiledSerializer compiledSerializer = foundation.getFormatLord().getSerializer(CompiledSerializer.class);
        fileFilters.addAll(nativeCompiledSerializer.getSaveFileFilters());
        fileFilters.addAll(compiledSerializer.getSaveFileFilters());

        FileAndFormat fileAndFormat = SerializationUtilities.promptForInFile(blockingParent, chooser, fileFilters, languageInfo);

        if (fileAndFormat == null)
            return null;

        prefs.put(DIRECTORY_PREFS, fileAndFormat.file.getParent());
        return fileAndFormat;
    }

    private void initializeDragNDrop(JTextField textField) {
        textField.setDropTarget(new DropTarget(textField, new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                // Only link drags are accepted, which matches the ACTION_LINK check getFiles makes
                // before taking the drop.
                dtde.acceptDrag(DnDConstants.ACTION_LINK);
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // If several files are dropped, only the first path is used; a rejected drop or
                // one without a file list leaves the field unchanged.
                String[] arguments = getFiles(dtde);
                if (arguments == null || arguments.length == 0)
					return;
                textField.setText(arguments[0]);
            }
        }));
    }

    // Returns the absolute paths of the dropped files, or null if the drop was rejected or held no file list.
    private String[] getFiles(DropTargetDropEvent event) {
        String[] filesPaths = null;
        // Takes the drop only when the source offers a link action, which is the action dragOver
        // advertises; any other drop is rejected at once.
        if ((event.getSourceActions() & DnDConstants.ACTION_LINK) != 0) {
            event.acceptDrop(DnDConstants.ACTION_LINK);
        } else {
            event.rejectDrop();
            return null;
        }
        Transferable transferable = event.getTransferable();
        DataFlavor[] flavors = event.getCurrentDataFlavors();

        try {
            // Stops at the first java file list flavor, since filesPaths becomes non-null as soon
            // as that flavor is read.
            for (int flavorIndex = 0; flavorIndex < flavors.length && filesPaths == null; flavorIndex++) {

                DataFlavor dataFlavor = flavors[flavorIndex];
                if (dataFlavor.equals(DataFlavor.javaFileListFlavor)) {
                    // The cast is unchecked; javaFileListFlavor is defined to carry a
                    // java.util.List of File objects.
                    List<File> fileList = (List<File>) transferable.getTransferData(dataFlavor);

                    filesPaths = new String[fileList.size()];
                    for (int fileIndex = 0; fileIndex < fileList.size(); fileIndex++) {
                        File file = fileList.get(fileIndex);
                        filesPaths[fileIndex] = file.getAbsolutePath();

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        event.dropComplete(false);
        return filesPaths;
    }
}
