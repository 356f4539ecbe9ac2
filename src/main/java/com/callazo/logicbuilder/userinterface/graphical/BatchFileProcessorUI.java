/*
 * Gives a batch file run a Swing front end: a progress dialog while files are processed, then a
 * modeless results dialog with a summary tab and one list tab for each non-empty result category.
 * starting must run before reportProgress and complete, because both use the progress dialog that
 * starting creates. Each completion hides any earlier results dialog and builds a new one. A
 * static helper lets the user pick native or symbol files and directories to process.
 */
package com.callazo.logicbuilder.userinterface.graphical;

import com.callazo.green.common.foundation.BatchFileProcessor;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.ProgressDialog;
import com.callazo.logicbuilder.foundation.serialize.FormatLord;
import com.callazo.logicbuilder.foundation.serialize.nativecompiledformat.NativeCompiledSerializer;
import com.callazo.logicbuilder.foundation.serialize.symbolformat.SymbolSerializer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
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
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

public class BatchFileProcessorUI implements BatchFileProcessor.UIInteraction {
    /**
     * Created in starting and closed in complete; it is null until starting has run.
     */
    private ProgressDialog progressDialog;
    private BlockingParent blockingParent;
    private LanguageInfo languageInfo;
    private String progressDialogTitle;
    private String resultsTitle;
    /**
     * Rebuilt on every completion; close only hides it and never disposes it.
     */
    private JDialog resultsDialog;

    public BatchFileProcessorUI(BlockingParent blockingParent, LanguageInfo languageInfo, String progressDialogTitle, String resultsTitle) {
        this.progressDialogTitle = progressDialogTitle;
        this.resultsTitle = resultsTitle;
        this.blockingParent = blockingParent;
        this.languageInfo = languageInfo;
    }

    /**
     * Shows the progress dialog with a placeholder description until the first progress report
     * replaces it.
     */
    public void starting() {
        progressDialog = new ProgressDialog(blockingParent, languageInfo);
        progressDialog.setTitle(progressDialogTitle);

        progressDialog.setDescription("Starting");

        progressDialog.show();
    }

    /**
     * Ignored; the progress text comes from reportProgress and the totals from the lists given to
     * complete.
     */
    public void fileCount(int count) {
    }

    /**
     * A value of 40 with file a.lgc gives "40% complete. a.lgc"; only the file name is shown, not
     * its path.
     */
    public void reportProgress(File currentlyProcessingFile, int percentageCompleteInt) {
        progressDialog.setDescription(percentageCompleteInt + "% complete. " + currentlyProcessingFile.getName());
    }

    public void processingFileComplete(File processedFile, String optionalInfo, BatchFileProcessor.Result result) {
    }

    /**
     * Closes the progress dialog first so it does not stay open behind the results, then builds
     * and shows the results window.
     */
    public void complete(final List<BatchFileProcessor.ProccessedFileInfo> successfullyProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> notProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> errors) {
        progressDialog.close();

        setupResultsUI(successfullyProcessedFiles, notProcessedFiles, errors);

        resultsDialog.setVisible(true);
    }

    private void setupResultsUI(List<BatchFileProcessor.ProccessedFileInfo> successfullyProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> notProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> errors) {
        // Hides any earlier results dialog before the field is reassigned; after that, close would
        // only reach the new one.
        close();

        // Modeless, so the parent window stays usable while the results are open.
        resultsDialog = new JDialog(blockingParent.getWindow(), resultsTitle, Dialog.ModalityType.MODELESS);
        // Closing through the window frame goes through close, the same path as the Close button.
        resultsDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        
        resultsDialog.setSize(500, 500);
        resultsDialog.setLocationRelativeTo(resultsDialog.getParent());

        JPanel contentPanel = new JPanel(new BorderLayout());

        contentPanel.add(getTabbedPanes(successfullyProcessedFiles, notProcessedFiles, errors), BorderLayout.CENTER);
        contentPanel.add(getButtonPanel(), BorderLayout.SOUTH);

        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        resultsDialog.getContentPane().add(contentPanel);
    }

    /**
     * The General tab is always present. The other three appear only when their list has entries,
     * so a run without errors has no Errors tab.
     */
    private Component getTabbedPanes(List<BatchFileProcessor.ProccessedFileInfo> successfullyProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> notProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> errors) {
        JTabbedPane tabbedPane = new JTabbedPane();

        tabbedPane.add("General", getGeneralResultsComponent(successfullyProcessedFiles, notProcessedFiles, errors));

        if (successfullyProcessedFiles.size() > 0) {
            tabbedPane.add("Successful", getProccessedFileInfoList(successfullyProcessedFiles));
        }

        if (notProcessedFiles.size() > 0) {
            tabbedPane.add("Not Processed", getProccessedFileInfoList(notProcessedFiles));
        }

        if (errors.size() > 0) {
            tabbedPane.add("Errors", getProccessedFileInfoList(errors));
        }

        return tabbedPane;
    }

    private Component getButtonPanel() {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        JButton closeButton = new JButton(new AbstractAction("Close") {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        // Glue on both sides keeps the Close button centred.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(closeButton);
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return buttonPanel;
    }

    /**
     * Does nothing before any results dialog exists.
     */
    private void close() {
        if (resultsDialog == null)
            return;

        resultsDialog.setVisible(false);
    }

    /**
     * Rows hold the ProccessedFileInfo objects themselves, so the list shows their toString text,
     * while Copy uses getFullText.
     */
    private JComponent getProccessedFileInfoList(List<BatchFileProcessor.ProccessedFileInfo> info) {
        JPanel panel = new JPanel(new BorderLayout());

        DefaultListModel listModel = new DefaultListModel();

        final JList list = new JList(listModel);

        Iterator<BatchFileProcessor.ProccessedFileInfo> iterator = info.iterator();
        while (iterator.hasNext()) {
            BatchFileProcessor.ProccessedFileInfo proccessedFileInfo = iterator.next();
            listModel.addElement(proccessedFileInfo);
        }

        JScrollPane scrollPane = new JScrollPane(list);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        panel.add(getCopyButton(list), BorderLayout.SOUTH);
        return panel;
    }

    private Component getCopyButton(final JList list) {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        JButton copyButton = new JButton(new AbstractAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                copyListContents(list);
            }
        });

        // Glue only on the left, so the Copy button sits at the right edge.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(copyButton);

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        return buttonPanel;
    }

    private Component getGeneralResultsComponent(List<BatchFileProcessor.ProccessedFileInfo> successfullyProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> notProcessedFiles, List<BatchFileProcessor.ProccessedFileInfo> errors) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel label = new JLabel("Successful: " + successfullyProcessedFiles.size());
        panel.add(label);
        panel.add(Box.createVerticalStrut(10));

        label = new JLabel("Not Processed: " + notProcessedFiles.size());
        panel.add(label);
        panel.add(Box.createVerticalStrut(10));

        label = new JLabel("Errors: " + errors.size());
        panel.add(label);
        panel.add(Box.createVerticalStrut(10));

        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        return panel;
    }


    /**
     * Copies every row, not just the selected ones, and ends each with a newline: rows A and B
     * give "A\nB\n".
     */
    private void copyListContents(JList list) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < list.getModel().getSize(); i++) {
            BatchFileProcessor.ProccessedFileInfo info = (BatchFileProcessor.ProccessedFileInfo) list.getModel().getElementAt(i);
            buffer.append(info.getFullText()).append('\n');
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(buffer.toString());
        // A null owner means no callback when another program later takes over the clipboard.
        clipboard.setContents(selection, null);
    }

    /**
     * Returns null when the user cancels or closes the chooser, and otherwise returns the chosen
     * files and directories. The filter is added next to the chooser's default accept-all filter,
     * so the user can still switch to it and pick other files.
     */
    public static File[] promptForNativeFilesAndDirectories(Component parent, FormatLord formatLord) {
        final NativeCompiledSerializer nativeCompiledSerializer = formatLord.getSerializer(NativeCompiledSerializer.class);
        final SymbolSerializer symbolSerializer = formatLord.getSerializer(SymbolSerializer.class);

        JFileChooser fileChooser = new JFileChooser();

        FileFilter fileFilter = new FileFilter() {
            // Directories always pass, so the user can open them or select them for the batch. A
            // file passes when either the native compiled or the symbol serializer reports that it
            // can serialize it in.
            public boolean accept(File f) {
                if (f.isDirectory())
                    return true;

                return nativeCompiledSerializer.canSerializeIn(f) || symbolSerializer.canSerializeIn(f);
            }

            public String getDescription() {
                return "LogicBuilder files or Directories";
            }
        };

        fileChooser.addChoosableFileFilter(fileFilter);

        fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        fileChooser.setMultiSelectionEnabled(true);

        int retVal = fileChooser.showOpenDialog(parent);

        if (retVal != JFileChooser.APPROVE_OPTION)
            return null;

        return fileChooser.getSelectedFiles();
    }
}
