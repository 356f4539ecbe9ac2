/*
 * Provides the Swing prompts for opening a view or an image to associate. It offers a view-file
 * chooser, an image-file chooser with preview, a dialog asking whether to merge with existing
 * associations or clear them, and a factory for the merge prompts. Both choosers pass this class
 * to the FileChooserAssistant when they initialise and when they record the chosen file, so they
 * share whatever the assistant keeps under that key. Each chooser returns null unless the user
 * approves a file.
 */
package com.callazo.green.builder.userinterface.graphical.association.interaction;

import com.callazo.green.builder.foundation.association.ImageAssociationSelectionOverlord;
import com.callazo.green.builder.foundation.association.interaction.MergeInteraction;
import com.callazo.green.builder.foundation.association.interaction.OpenViewInteraction;
import com.callazo.green.builder.foundation.association.interaction.SelectImageInteraction;
import com.callazo.green.builder.userinterface.graphical.FileChooserAssistant;
import com.callazo.green.builder.userinterface.graphical.utilities.ImagePreviewForFileChooser;
import com.callazo.green.common.foundation.ExtensionFileFilter;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.trace.ExampleFileFilter;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class SwingOpenInteraction implements SelectImageInteraction, OpenViewInteraction
{
    private ImageAssociationSelectionOverlord selectionOverlord;
    private Component parent; // the master dialog, the parent of the filechooser
    private FileChooserAssistant fileChooserAssistant;
    private LanguageInfo lookup;

    /**
     * Always throws, so the class can only be built with its collaborators.
     */
    public SwingOpenInteraction()
    {
        throw new RuntimeException("Cannot instantiate default constructor for this class!");
    }

    public SwingOpenInteraction(ImageAssociationSelectionOverlord selectionOverlord, Component parent, FileChooserAssistant fileChooserAssistant, LanguageInfo lookup)
    {
        this.selectionOverlord = selectionOverlord;
        this.parent = parent;
        this.fileChooserAssistant = fileChooserAssistant;
        this.lookup = lookup;
    }

    public File promptForFile()
    {
        return getViewFile(parent, fileChooserAssistant, lookup);
    }

    /**
     * Static so other code can open a view file without an instance. Anything other than
     * APPROVE_OPTION (cancel, close or error) returns null and records nothing.
     */
    public static File getViewFile(Component parent, FileChooserAssistant fileChooserAssistant, LanguageInfo lookup)
    {
        JFileChooser chooser = new JFileChooser();
        fileChooserAssistant.initializeFileChooser(chooser, SwingOpenInteraction.class);

        chooser.addChoosableFileFilter(new ExtensionFileFilter(lookup.getText("file.view-file-type"), "view"));

        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        else
        {
            File file = chooser.getSelectedFile();
            fileChooserAssistant.setLastVisitedDirectory(file, SwingOpenInteraction.class);
            return file;
        }
    }

    /**
     * Offers JPEG, PNG, GIF and a combined PNG/GIF filter, and shows a preview of the highlighted
     * image beside the file list.
     */
    public File getImageFile()
    {
        JFileChooser chooser = new JFileChooser();
        fileChooserAssistant.initializeFileChooser(chooser, SwingOpenInteraction.class);

        //todo: move lookups
        chooser.addChoosableFileFilter(new ExampleFileFilter(new String[] {"jpg", "jpeg"}, lookup.getText("image-association.file-types.jpeg")));
        chooser.addChoosableFileFilter(new ExtensionFileFilter(lookup.getText("image-association.file-types.png"), "png"));
        chooser.addChoosableFileFilter(new ExtensionFileFilter(lookup.getText("image-association.file-types.gif"), "gif"));
        chooser.addChoosableFileFilter(new ExampleFileFilter(new String[] {"png", "gif"}, lookup.getText("image-association.file-types.all")));
        chooser.setAccessory(new ImagePreviewForFileChooser(chooser));

        if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION)
            return null;
        else
        {
            File file = chooser.getSelectedFile();
            fileChooserAssistant.setLastVisitedDirectory(file, SwingOpenInteraction.class);
            return file;
        }
    }

    /**
     * Returns 1 to merge with the existing associations, 2 to clear them all, and 0 when the
     * dialog is cancelled or closed. Merge is preselected.
     */
    public int promptToMerge()
    {
        JPanel panel = new JPanel();
        final ButtonGroup group = new ButtonGroup();
        JRadioButton merge = new JRadioButton(lookup.getText("image-association.open-interaction.merge-associations"));
        JRadioButton dontMerge = new JRadioButton(lookup.getText("image-association.open-interaction.clear-all"));
        merge.setSelected(true);
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel(lookup.getText("image-association.open-interaction.do-what-with-existing")));
        panel.add(Box.createVerticalStrut(20));
        panel.add(merge);
        panel.add(dontMerge);
        panel.add(Box.createVerticalStrut(30));
        // The ButtonGroup makes the two radio buttons mutually exclusive.
        group.add(merge);
        group.add(dontMerge);

        // The pane and dialog are built by hand rather than through showOptionDialog so the mouse
        // listener can reach them.
        final JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        final JDialog dialog = pane.createDialog(parent, lookup.getText("image-association.open-interaction.merge-associations-title"));
        MouseAdapter mousey = new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                // The first click of a double-click already selects the clicked button, so the
                // double-click accepts that choice just as OK would.
                if (e.getClickCount() == 2)
                {
                    pane.setValue(JOptionPane.OK_OPTION);
                    dialog.dispose();
                }
            }
        };
        merge.addMouseListener(mousey);
        dontMerge.addMouseListener(mousey);

        // The dialog from createDialog is modal, so this call blocks until the dialog is closed or
        // disposed.
        dialog.setVisible(true);
        // closing the dialog window leaves no Integer value; treat it as cancel
        Object value = pane.getValue();
        int option = (value instanceof Integer) ? ((Integer)value).intValue() : JOptionPane.CLOSED_OPTION;
        // Only OK reads the radio buttons; Cancel and window closing both return 0.
        if (option == JOptionPane.OK_OPTION)
        {
            if (merge.isSelected())
                return 1;
            else if (dontMerge.isSelected())
                return 2;
            else
                return 0;
        }
        else
            return 0;
    }

    /**
     * Each call builds a new merge prompt with an empty failure list, so separate merges do not
     * share failures.
     */
    public MergeInteraction getMergeInteraction()
    {
        return new SwingMergeInteraction(selectionOverlord, parent, lookup);
    }

}
