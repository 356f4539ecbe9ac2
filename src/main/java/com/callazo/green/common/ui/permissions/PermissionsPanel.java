/*
 * Shows a PermissionsEditor as check boxes and writes every click straight back to it. The
 * constructor builds the fixed parts, including one operation box per PermissionsType. load later
 * supplies the editor, and refresh then rereads all of its state: it rebuilds the vendor boxes
 * each time and sets which boxes may be changed. languageInfoChanged only sets texts, so it can
 * run before any editor is loaded.
 */
package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.PermissionsEditor;
import com.callazo.green.common.foundation.permissions.PermissionsType;
import com.callazo.green.common.foundation.permissions.VendorPermissions;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * Shows a permissions editor: whether permissions are on, the vendors the file is for and the
 * permitted operations. Every change goes straight to the editor.
 */
public class PermissionsPanel<E extends PermissionsEditor> extends JPanel implements InternationalizationObserver
{
    private LanguageInfo languageInfo;
    private final boolean readOnly;
    /**
     * Null until load is called; refresh does nothing while it is null.
     */
    private E editor;
    private PermissionsDialog.HelpInteraction helpInteraction;
    private final JCheckBox enabledBox = new JCheckBox();
    private final JPanel vendorsPanel = new JPanel(new GridLayout(0, 1));
    private final JPanel typesPanel = new JPanel(new GridLayout(0, 1));
    /**
     * Filled once in the constructor in PermissionsType order, and LinkedHashMap keeps that order.
     * refresh and languageInfoChanged therefore walk the boxes as they appear in typesPanel.
     */
    private final Map<PermissionsType, JCheckBox> typeBoxes = new LinkedHashMap<PermissionsType, JCheckBox>();
    private final JButton helpButton = new JButton();

    /**
     * @param readOnly whether the settings are only shown
     */
    public PermissionsPanel(LanguageInfo languageInfo, boolean readOnly)
    {
        this.languageInfo = languageInfo;
        this.readOnly = readOnly;
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        enabledBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        vendorsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        typesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        helpButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        add(enabledBox);
        add(vendorsPanel);
        add(typesPanel);
        add(helpButton);
        enabledBox.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // After each change the whole panel is reread from the editor, so the boxes show
                // the editor's state rather than just the clicked box.
                editor.setPermissionsEnabled(enabledBox.isSelected());
                refresh();
            }
        });
        for (final PermissionsType type : PermissionsType.values())
        {
            final JCheckBox box = new JCheckBox();
            box.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    editor.setPermissionsValue(type, box.isSelected());
                    refresh();
                }
            });
            typeBoxes.put(type, box);
            typesPanel.add(box);
        }
        helpButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (helpInteraction != null)
                {
                    // Reads the field at click time, so help opens in the language last given to
                    // languageInfoChanged.
                    helpInteraction.showHelp(PermissionsPanel.this, PermissionsPanel.this.languageInfo);
                }
            }
        });
        // Sets the initial texts; the same method relabels the panel when the language changes.
        languageInfoChanged(languageInfo);
    }

    /**
     * Shows the editor.
     *
     * @param helpInteraction shows the help; null for no help button
     */
    public void load(E editor, PermissionsDialog.HelpInteraction helpInteraction)
    {
        this.editor = editor;
        this.helpInteraction = helpInteraction;
        refresh();
    }

    public E getEditor()
    {
        return editor;
    }

    private String getText(String key, String fallback)
    {
        String text = languageInfo == null ? null : languageInfo.getText(key);
        return text == null ? fallback : text;
    }

    private void refresh()
    {
        if (editor == null)
        {
            return;
        }
        // A box is changeable only when the panel is not read-only and the editor allows changes.
        // Vendor boxes also need canChooseVendors, and operation boxes need permissions enabled.
        // With permissions off, for example, the operations show their values but are greyed.
        boolean editable = !readOnly && editor.canModify();
        enabledBox.setSelected(editor.arePermissionsEnabled());
        enabledBox.setEnabled(editable);
        // Vendor boxes are thrown away and rebuilt on each refresh because the editor's vendor
        // list and states are read anew. Each listener captures the vendor object of that pass.
        vendorsPanel.removeAll();
        for (final VendorPermissions vendor : editor.getSupportedVendors().getVendorPermissionsList())
        {
            final JCheckBox box = new JCheckBox(vendor.getVendorName(), vendor.isActive());
            box.setEnabled(editable && editor.canChooseVendors());
            box.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    editor.setVendorActive(vendor.getVendorId(), box.isSelected());
                    refresh();
                }
            });
            vendorsPanel.add(box);
        }
        for (Map.Entry<PermissionsType, JCheckBox> entry : typeBoxes.entrySet())
        {
            entry.getValue().setSelected(editor.getPermissionsValue(entry.getKey()));
            entry.getValue().setEnabled(editable && editor.arePermissionsEnabled());
        }
        helpButton.setVisible(helpInteraction != null);
        // Needed because vendorsPanel's children were replaced; without it the new boxes may not
        // be laid out or drawn.
        revalidate();
        repaint();
    }

    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        this.languageInfo = languageInfo;
        enabledBox.setText(getText("permissions.enabled", "Permissions enabled"));
        vendorsPanel.setBorder(BorderFactory.createTitledBorder(getText("permissions.vendors", "Vendors")));
        typesPanel.setBorder(BorderFactory.createTitledBorder(getText("permissions.operations", "Permitted operations")));
        for (Map.Entry<PermissionsType, JCheckBox> entry : typeBoxes.entrySet())
        {
            // Each operation's text is looked up under "permissions." plus the enum constant name,
            // falling back to the bare name when the language has no entry.
            entry.getValue().setText(getText("permissions." + entry.getKey().name(), entry.getKey().name()));
        }
        helpButton.setText(getText("permissions.help", "Help"));
    }
}
