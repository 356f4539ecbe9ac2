/*
 * Asks the user to choose a destination tab from a list of tab contents pieces in a modal dialog,
 * preselecting the tab the item is currently on. Each piece is wrapped so the combo box shows its
 * display name, translated through the LanguageInfo. selectDestinationTabContentsPiece clears the
 * result field, fills the combo box, and blocks while the dialog is shown. If OK was pressed,
 * close has stored the chosen piece in that field; otherwise it stays null.
 */
package com.callazo.logicbuilder.userinterface.microblockbuilder;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.TabContentsPiece;
import com.callazo.logicbuilder.foundation.services.microblockbuilder.MicroblockDefinitionDisplayedFieldEditor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class SwingMoveToTabbedPaneInteraction
        implements MicroblockDefinitionDisplayedFieldEditor.MoveToTabbedPaneInteraction
{
    private JDialog dialog;
    private JComboBox tabContentsComboBox;
    private LanguageInfo languageInfo;
    /**
     * Holds the result of the current selection. It is null unless the dialog was closed with OK.
     */
    TabContentsPiece selectedTabContentsPiece;

    public SwingMoveToTabbedPaneInteraction(final JFrame parent, final LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        setupUI(parent);
    }

    private void setupUI(final JFrame parent)
    {
        // Modal, so setVisible(true) in show blocks until close hides the dialog.
        dialog = new JDialog(parent, true);
        tabContentsComboBox = new JComboBox();
        final JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(tabContentsComboBox, BorderLayout.NORTH);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);
        dialog.setTitle("Select a new tab");
        // Closing the window is handled as a cancel through close(false) rather than a plain hide.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                close(false);
            }
        });

    }

    private Component getButtonPanel()
    {
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        final JButton okButton = new JButton(new AbstractAction("OK")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(true);
            }
        });

        final JButton cancelButton = new JButton(new AbstractAction("Cancel")
        {
            public void actionPerformed(ActionEvent e)
            {
                close(false);
            }
        });

        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        return panel;
    }

    /**
     * Populates the combo box. Also selects the specified tab contents piece.
     */
    private void populateComboBox(final TabContentsPiece currentTabContentsPiece, final List tabContentsPieces)
    {
        tabContentsComboBox.removeAllItems();
        for (final Iterator iterator = tabContentsPieces.iterator(); iterator.hasNext();)
        {
            TabContentsPiece tabContentsPiece = (TabContentsPiece)iterator.next();
            final TabContentsPieceWithToStringOverriden tcpwtso = new TabContentsPieceWithToStringOverriden(tabContentsPiece);
            tabContentsComboBox.addItem(tcpwtso);
            // Uses identity, not equals, to find the current piece. If nothing matches, the combo
            // box keeps its default selection, which is the first item added.
            if (currentTabContentsPiece == tabContentsPiece) tabContentsComboBox.setSelectedItem(tcpwtso);
        }
    }

    private void close(final boolean saveChanges)
    {
        // Only OK copies the selection out. Cancel leaves selectedTabContentsPiece as the null set
        // by selectDestinationTabContentsPiece.
        if (saveChanges)
        {
            final TabContentsPieceWithToStringOverriden tcpwtso = (TabContentsPieceWithToStringOverriden)tabContentsComboBox.getSelectedItem();
            selectedTabContentsPiece = tcpwtso.tabContentsPiece;
        }
        dialog.setVisible(false);
    }

    public TabContentsPiece selectDestinationTabContentsPiece(final TabContentsPiece currentTabContentsPiece, final List tabContentsPieces)
    {
        // Reset before each use, so an earlier OK cannot leak into a later cancelled selection.
        selectedTabContentsPiece = null;
        populateComboBox(currentTabContentsPiece, tabContentsPieces);
        show();
        return selectedTabContentsPiece;
    }

    private void show()
    {
        dialog.setSize(500, 200);
        // pack resizes the dialog to its preferred size, replacing the 500 by 200 set just before.
        // The dialog is then centred on the parent.
        dialog.pack();
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setVisible(true); // this call will block until the dialog is closed
    }


    /**
     * Combo boxes render items through toString, so this wrapper supplies the localized name while
     * keeping a reference to the real piece.
     */
    private class TabContentsPieceWithToStringOverriden
    {
        private TabContentsPiece tabContentsPiece;
        private String text;

        public TabContentsPieceWithToStringOverriden(final TabContentsPiece tabContentsPiece)
        {
            this.tabContentsPiece = tabContentsPiece;
            // The display text is looked up once, when the wrapper is created, so each
            // repopulation reflects the current language.
            text = languageInfo.getText(tabContentsPiece.getDisplayNameKey());
        }

        public String toString()
        {
            return text;
        }
    }

}
