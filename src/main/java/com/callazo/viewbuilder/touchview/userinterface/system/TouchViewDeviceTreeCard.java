package com.callazo.viewbuilder.touchview.userinterface.system;

import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.foundation.system.TouchViewTreeDeviceSelection;
import com.callazo.green.builder.foundation.view.View;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.editors.ValidateableComboBox;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemTreesCard;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Card that builds a path from the device tree selection and a property, and stores it in the
 * session.
 */
public abstract class TouchViewDeviceTreeCard extends SystemTreesCard implements ActionListener
{
    protected String microblockPathText;
    private JLabel microblockPathLabel;
    private JTextField microblockPathField;
    private ValidateableComboBox propertyComboBox;
    private TouchViewDeviceTree systemTree;

    protected TouchViewDeviceTreeCard(SystemSession sessionInfo, LanguageInfo languageInfo)
    {
        super(sessionInfo);

        SystemTreeType[] systemTreeTypes =
        {
                new SystemTreeType(2, "Device", new DeviceAndEquipmentCoreNodeFilter()),
        };

        // Order matters: initPath needs fields from init, and setPathSelection needs both the path
        // widgets and the trees.
        init();             // initialize class fields
        initPath(languageInfo);      // initialize class text fields & combo box
        initTrees(systemTreeTypes); // initialize the tabbed pane of trees
        setPathSelection();
    }

    protected void initPath(LanguageInfo languageInfo)
    {
        microblockPathField = new ViewBuilderTextField();
        microblockPathField.setMaximumSize(TEXT_FIELD_DEFAULT_DIMENSIONS);
        microblockPathField.setMinimumSize(new Dimension(1, 25)); // short height
        microblockPathField.setEditable(false);
        microblockPathField.setBackground(Color.WHITE);

        propertyComboBox = new ValidateableComboBox();
        propertyComboBox.setMaximumSize(TEXT_FIELD_DEFAULT_DIMENSIONS);
        propertyComboBox.setMinimumSize(new Dimension(1, 25)); // short height
        // Editable so a property name not in the list can be typed.
        propertyComboBox.setEditable(true);  // allow for var property

        // set comboBox model (also sets initial selected item)
        propertyComboBox.setModel(new DefaultComboBoxModel(getPathPropertyComboBoxItems(languageInfo).toArray()));
        // Registered after the model is set, so setting the initial selection raises no event
        // here.
        propertyComboBox.addActionListener(this);

        microblockPathLabel = new JLabel();
        JLabel propertyLabel = new JLabel(languageInfo.getText("editor.property"));

        JPanel microblockPathPanel = new JPanel();
        microblockPathPanel.setLayout(new BoxLayout(microblockPathPanel, BoxLayout.X_AXIS));
        microblockPathPanel.add(microblockPathLabel);
        microblockPathPanel.add(Box.createHorizontalStrut(10));
        microblockPathPanel.add(microblockPathField);

        JPanel propertyPanel = new JPanel();
        propertyPanel.add(propertyLabel);
        propertyPanel.add(Box.createHorizontalStrut(10));
        propertyPanel.setLayout(new BoxLayout(propertyPanel, BoxLayout.X_AXIS));
        propertyPanel.add(propertyComboBox);

        // add the path and property panels to card
        add(Box.createRigidArea(new Dimension(0, 5)));
        add(microblockPathPanel);
        add(Box.createVerticalStrut(5));
        add(propertyPanel);
    }

    /**
     * Must be overridden; it is called during construction through initPath.
     */
    protected List getPathPropertyComboBoxItems(LanguageInfo languageInfo) { throw new RuntimeException("Method must be implemented in base class");}

    /**
     * Rebuilds the path text and session selection from the current tree node and property.
     */
    private void setPathSelection()
    {
        // handle device microblock tree
        microblockPathLabel.setText(microblockPathText);
        Component selectedComponent = tabbedPane.getSelectedComponent();
        // Stays empty unless the selected tab is a device tree and that selection yields a path.
        SystemSelection systemSelection = new SystemSelection();
        if (selectedComponent instanceof TouchViewDeviceTree)
        {
            // is a device tree microblock
            TouchViewDeviceTree selectedTree = (TouchViewDeviceTree) selectedComponent;
            SystemTreeNode selectedNode = selectedTree.getSelectedNode();
            String property = propertyComboBox.getSelectedItem().toString();
            // A typed property is remembered in the drop-down before the path is built.
            addPropertyToDropDown(property);
            SystemSelection tempSystemSelection = getTreeDeviceSelection(selectedNode, selectedTree, property);
            // A null path keeps the empty selection, so the field is cleared rather than showing a
            // partial path.
            if (tempSystemSelection.createPath() != null)
            {
                systemSelection = tempSystemSelection;
            }
            microblockPathField.setText(systemSelection.createPath());
        }
        systemSession.setSystemSelection(systemSelection);
    }

    /**
     * Must be overridden; called whenever the path selection is refreshed.
     */
    protected TouchViewTreeDeviceSelection getTreeDeviceSelection(SystemTreeNode selectedNode, TouchViewDeviceTree selectedTree, String property) { throw new RuntimeException("Method must be implemented in base class");}

    /**
     * if not already present in the combo box,
     * adds the new named property to the drop down menu.
     *
     * @param property the property to add.
     */
    private void addPropertyToDropDown(String property)
    {
        String item;
        for (int x = 0; x < propertyComboBox.getItemCount(); x++)
        {
            // Assumes every item is a String; other item types would throw ClassCastException.
            item = (String) propertyComboBox.getItemAt(x);
            if (item.equals(property))
                return; // if already in list then ignore
        }
        // gets here if property is new
        // The following add statement does not seem to change the combo box when it has the focus.
        // When clicked to lose focus, then accept, it does change it though.
        propertyComboBox.addItem(property);
    }

    protected SystemTree addTree(SystemTreeType systemTreeType)
    {
        // Only the last tree created is kept; setSelectedDeviceNode acts on that one.
        systemTree = new TouchViewDeviceTree(systemTreeType);
        return systemTree;
    }

    public void selectionChanged()
    {
        setPathSelection(); // selection on tree changed
    }

    public void setSelectedDeviceNode(SystemTreeNode selectedDeviceNode)
    {
        // Ignored when either is null, so calling before the trees exist does nothing.
        if(selectedDeviceNode != null && systemTree != null)
            systemTree.placeSelectedNode(selectedDeviceNode.getCoreNode());
    }

    public void actionPerformed(ActionEvent e)
    {
        // property changed, refresh the path selection
        setPathSelection();
    }

    public void viewAffect(View view)
    {
        // Switching views clears any previous selection from the session.
        SystemSelection systemSelection = new SystemSelection();   // no selection yet for this view
        systemSession.setSystemSelection(systemSelection);
    }
}
