/*
 * Copies the paths of the nodes selected in the active tree view to the system clipboard. Before
 * copying, it asks for formatting options in a checkbox dialog. Those options persist across uses
 * through three preference keys, read as defaults (true if unset) and written back whenever the
 * dialog is confirmed. The joined text is put on the system clipboard as a StringSelection.
 */
package com.callazo.green.config.ui.actions;

import com.callazo.green.common.foundation.AbstractEnableDisableLord;
import com.callazo.green.config.controller.SiteBuilderController;
import com.callazo.green.config.controller.TreeView;
import com.callazo.green.config.utility.preferences.SiteBuilderPreferences;
import com.callazo.green.core.data.CoreNode;

import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Action that can be used to copy the node path(s) to the clipboard.
 */
public class CopyNodePathAction extends AbstractAction implements AbstractEnableDisableLord.Enableable
{
    /**
     * The preference keys under which the three checkbox choices are stored between uses.
     */
    private final static String SURROUND_EACH_WITH_QUOTES       = "surround-each-with-quotes";
    private final static String PLACE_EACH_ON_SEPARATES_LINE    = "place-each-on-separates-line";
    private final static String SEPARATE_WITH_COMMAS            = "separate-with-commas";

    private Window parent;
    private SiteBuilderController siteBuilderController;

    public CopyNodePathAction(Window parent, SiteBuilderController siteBuilderController)
    {
        super("Copy Node Paths To Clipboard");
        this.parent = parent;
        this.siteBuilderController = siteBuilderController;
    }

    public void actionPerformed(ActionEvent e)
    {
        copySelectedNodePathToClipboard();
    }

    /**
     * This method is public and can be called without an event. It returns silently when there is
     * no active view, the selection is empty, or the options dialog is cancelled.
     */
    public void copySelectedNodePathToClipboard()
    {
        TreeView view = siteBuilderController.getTreeViewLord().getActiveView();
        if( view == null )
            return;

        List<CoreNode> selectedCoreNodes = view.getSelectedCoreNodes();
        if( selectedCoreNodes.isEmpty() )
            return;

        // Prompt user for the copy options. If one wasn't chosen, abort the copy.
        CopyOptions copyOptions = promptForCopyOptions();
        if( copyOptions == null )
            return;

        StringBuilder builder = new StringBuilder();
        // Separators are added only while another path follows, so the text never ends with one.
        // For example, paths A and B with all options give "A",\n"B" (quoted, with a comma and a
        // newline between them). Commas alone give A, B, and separate lines alone give A\nB.
        for( Iterator<CoreNode> iterator = selectedCoreNodes.iterator(); iterator.hasNext(); )
        {
            CoreNode coreNode = iterator.next();
            String path =  getNodePath(coreNode);
            if (copyOptions.surroundEachWithQuotes)
                builder.append('"').append(path).append('"');
            else
                builder.append(path);

            if(iterator.hasNext() && copyOptions.separateWithCommas)
            {
                if (copyOptions.placeEachPathOnSeparateLine)
                    builder.append(",\n");
                else
                    builder.append(", ");
            }
            else if(iterator.hasNext() && copyOptions.placeEachPathOnSeparateLine)
                builder.append('\n');
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection selection = new StringSelection(builder.toString());
        // A null owner is passed, so this class gets no notice when another copy replaces the
        // contents.
        clipboard.setContents(selection,null);
    }
    
    private CopyOptions promptForCopyOptions()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        SiteBuilderPreferences preferences = siteBuilderController.getPreferences();

        boolean surroundEachWithQuotes = preferences.getBoolean(SURROUND_EACH_WITH_QUOTES, true);
        boolean placeEachPathOnSeparateLine = preferences.getBoolean(PLACE_EACH_ON_SEPARATES_LINE, true);
        boolean separateWithCommas = preferences.getBoolean(SEPARATE_WITH_COMMAS, true);

        JCheckBox  surroundEachWithQuotesCheckBox = new JCheckBox("Surround each path with quotes", surroundEachWithQuotes);
        JCheckBox  placeEachPathOnSeparateLineCheckBox = new JCheckBox( "Place each path on a separate line", placeEachPathOnSeparateLine);
        JCheckBox  separateWithCommasCheckBox = new JCheckBox("Separate each path with commas",separateWithCommas);

        // The checkboxes are shown in the order quotes, commas, lines. The CopyOptions constructor
        // takes quotes, lines, commas, so keep the mapping straight when editing.
        panel.add(leftAlign(surroundEachWithQuotesCheckBox));
        panel.add(leftAlign(separateWithCommasCheckBox));
        panel.add(leftAlign(placeEachPathOnSeparateLineCheckBox));
        panel.add(Box.createVerticalGlue());


        // empty space is a slick way to add margins
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        // A message type of -1 equals JOptionPane.PLAIN_MESSAGE, so no icon is shown. The null
        // options give the default OK and Cancel buttons for OK_CANCEL_OPTION.
        int result = JOptionPane.showOptionDialog(parent, panel, "Options", JOptionPane.OK_CANCEL_OPTION,
                -1, null, null, null);

        CopyOptions copyOptions;
        // Only CANCEL_OPTION aborts the copy. Any other result saves the checkbox states as the
        // new defaults and builds the options from them.
        if (result == JOptionPane.CANCEL_OPTION) {
            copyOptions = null;
        } else {
            preferences.putBoolean(SURROUND_EACH_WITH_QUOTES, surroundEachWithQuotesCheckBox.isSelected());
            preferences.putBoolean(PLACE_EACH_ON_SEPARATES_LINE, placeEachPathOnSeparateLineCheckBox.isSelected());
            preferences.putBoolean(SEPARATE_WITH_COMMAS, separateWithCommasCheckBox.isSelected());
            copyOptions = new CopyOptions(surroundEachWithQuotesCheckBox.isSelected(),
                                          placeEachPathOnSeparateLineCheckBox.isSelected(),
                                          separateWithCommasCheckBox.isSelected());
        }

        return copyOptions;
    }
    
    /**
     * Puts the component in a horizontal box followed by glue, so it sits at the left edge inside
     * the vertical panel.
     */
    private JPanel leftAlign(JComponent component)
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(component);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * Holds the three formatting flags. The constructor always overwrites the false initializers.
     */
    private class CopyOptions
    {
        boolean surroundEachWithQuotes = false;
        boolean placeEachPathOnSeparateLine = false;
        boolean separateWithCommas = false;

        private CopyOptions(boolean surroundEachWithQuotes, boolean placeEachPathOnSeparateLine, boolean separateWithCommas)
        {
            this.surroundEachWithQuotes = surroundEachWithQuotes;
            this.placeEachPathOnSeparateLine = placeEachPathOnSeparateLine;
            this.separateWithCommas = separateWithCommas;
        }
    }

    /**
     * A null node yields an empty string, so with quoting on it is copied as "".
     */
    public static String getNodePath(CoreNode coreNode)
    {
        if( coreNode == null )
            return "";
        return coreNode.getPath();
    }
}
