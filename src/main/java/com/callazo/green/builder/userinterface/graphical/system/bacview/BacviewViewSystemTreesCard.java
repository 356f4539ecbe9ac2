/*
 * Builds a card with two system trees (geographic and network, or user and installer when
 * isCarrier is true) and a read-only field below them showing the selected object's name. init
 * lays out the label and field, creates the trees through the overridden addTree, then calls
 * setObjectName once. Every later selection change calls setObjectName again, which puts a new
 * selection into the shared SystemSession and shows the name read back from it.
 */
package com.callazo.green.builder.userinterface.graphical.system.bacview;

import com.callazo.green.builder.foundation.system.BacviewTreeSystemSelection;
import com.callazo.green.builder.foundation.system.SystemSelection;
import com.callazo.green.builder.userinterface.custom.ViewBuilderTextField;
import com.callazo.green.builder.userinterface.graphical.system.SystemSession;
import com.callazo.green.builder.userinterface.graphical.system.SystemTreesCard;
import com.callazo.green.builder.userinterface.graphical.system.graphic.GraphicNetCoreNodeFilter;
import com.callazo.green.builder.userinterface.graphical.system.tree.BacviewSystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.BacviewTreeNodeDecorator;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTree;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeNode;
import com.callazo.green.builder.userinterface.graphical.system.tree.SystemTreeType;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.core.data.MicroblockAdapter;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class BacviewViewSystemTreesCard extends SystemTreesCard {
	// ----------------------------------------------> PUBLIC <------------
	/**
	 * Constructor method.
	 */ 
	public BacviewViewSystemTreesCard(SystemSession sessionInfo, LanguageInfo languageInfo) {
		super(sessionInfo);
        // isCarrier is inherited and can be called here because super(sessionInfo) has already
        // run; when it returns true, the trees are titled "User" and "Installer".
        String geoTreeName = isCarrier() ? "User" : "Geographic";
        String netTreeName = isCarrier() ? "Installer" : "Network";
        // Type 1 pairs the geo filter with a node decorator; type 2 uses the graphic package's
        // network filter and no decorator.
        SystemTreeType[] systemTreeTypes = new SystemTreeType[] {
            new SystemTreeType(1, geoTreeName,
                               new BacviewGeoCoreNodeFilter(), new BacviewTreeNodeDecorator(languageInfo)),
            new SystemTreeType(2, netTreeName,
                               new GraphicNetCoreNodeFilter())
        };
       
        init(systemTreeTypes, languageInfo);
        
	}

	// ---------------------------------------------> PROTECTED <------------
	protected void init(SystemTreeType[] systemTreeTypes, LanguageInfo languageInfo) {
		// The base init runs first, so the label and field are added after whatever it lays out.
		super.init();
		objectNameText = languageInfo.getText("system.tree.bacview.object-name");
		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		objectNameLabel = new JLabel(objectNameText);
		labelPanel.add(objectNameLabel);
		// The glue takes the spare width, which keeps the label at the left edge.
		labelPanel.add(Box.createHorizontalGlue());
		JPanel fieldPanel = new JPanel();
		fieldPanel.setLayout(new BoxLayout(fieldPanel, BoxLayout.X_AXIS));
		objectNameField = new ViewBuilderTextField();
		objectNameField.setMaximumSize(TEXT_FIELD_DEFAULT_DIMENSIONS);
		objectNameField.setMinimumSize(new Dimension(1, 25));
		// Read-only because the field only mirrors the session's current selection.
		objectNameField.setEditable(false);
		objectNameField.setBackground(Color.WHITE);
		fieldPanel.add(objectNameField);
		
		add(Box.createRigidArea(new Dimension(0,5)));
		add(labelPanel);
		add(fieldPanel);
		initTrees(systemTreeTypes);
		// Must come after the field is created and initTrees has run, since setObjectName writes
		// to objectNameField and reads the selected tree.
		setObjectName();
	}
	@Override
	protected void selectionChanged() {
		setObjectName();
	}
	// publishes the selected microblock (or an empty selection) and shows its name
	private void setObjectName() {
		SystemTree selectedTree = getSelectedTree();
		SystemSelection systemSelection = new SystemSelection();
		// The plain SystemSelection stays when there is no tree, no selected node, or a node that
		// is not a MicroblockAdapter, so any earlier selection is cleared in the session.
		if(selectedTree != null) {
			SystemTreeNode selectedTreeNode = selectedTree.getSelectedNode();
			if(selectedTreeNode != null && selectedTreeNode.getUserObject() instanceof MicroblockAdapter) {
				systemSelection = new BacviewTreeSystemSelection((MicroblockAdapter)selectedTreeNode.getUserObject());
			}
		}
		systemSession.setSystemSelection(systemSelection);
		// Reads the text back from the session instead of the local variable, so the field shows
		// whatever the session holds after the set.
		objectNameField.setText(systemSession.getSystemSelection().getSelection());
	}
	
	@Override
	protected SystemTree addTree(SystemTreeType systemTreeType) {
		// Makes each tree type a BacviewSystemTree instead of the base tree.
		BacviewSystemTree systemTree = new BacviewSystemTree(systemTreeType);
		return systemTree;
	}

	/**
	 * These fields have no initializers; init sets them, and setObjectName depends on
	 * objectNameField being set first.
	 */
	private String objectNameText;
	private JLabel objectNameLabel;
	private JTextField objectNameField;

} // end BacviewViewSystemTreesCard
