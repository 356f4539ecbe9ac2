package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.microblock.MetaMicroblockInstance;
import com.callazo.logicbuilder.foundation.pmt.PMTUtility;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksProgramIdMetaPropertyEditor;
import com.callazo.logicbuilder.foundation.pmt.editors.LonworksSelfDocStringMetaProperiesEditor;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.DisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.graphical.properties.components.RuleBasedDisplayedFieldUIComponent;
import com.callazo.logicbuilder.userinterface.pmt.UndoableDisplayedField;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * LonworksViewConfigurationEditor - controls editing of configuration elements for Lonworks implementation
 * of the Field bus properties modeling tool view.
 */
public class LonworksViewConfigurationEditor
{
	/**
	 * Both editors wrap the first existing meta microblock for their context, or a newly created
	 * one if none exists.
	 */
	private LonworksProgramIdMetaPropertyEditor programIdEditor;
	private LonworksSelfDocStringMetaProperiesEditor selfDocEditor;

	private Window owner;
	private Foundation foundation;
	private ControlProgram controlProgram;
	private ControlProgramUI controlProgramUI;
	private ControlProgramMetaMicroblocks programMetaMicroblocks;
	private LanguageInfo languageInfo;
	private UndoLord localUndoLord;

	private ProgramIdDisplayedFieldUI programIdDisplayedFieldUI;
	private SelfDocStringDisplayedFieldUI selfDocStringDisplayedFieldUI;

	/**
	 * LonworksViewConfigurationEditor constructor.
	 *
	 * @param owner                    the owner window
	 * @param foundation               the Foundation
	 * @param controlProgram           the control program
	 * @param controlProgramUI         the control program UI
	 * @param programMetaMicroblocks   the meta microblocks
	 * @param languageInfo             the application language information.
	 * @param localUndoLord            the local undo lord.
	 */

	public LonworksViewConfigurationEditor(Window owner, Foundation foundation, ControlProgram controlProgram,
		                                   ControlProgramUI controlProgramUI, ControlProgramMetaMicroblocks programMetaMicroblocks,
		                                   LanguageInfo languageInfo, UndoLord localUndoLord)
	{
		this.owner = owner;
		this.foundation = foundation;
		this.controlProgram = controlProgram;
		this.controlProgramUI = controlProgramUI;
		this.programMetaMicroblocks = programMetaMicroblocks;
		this.languageInfo = languageInfo;
		this.localUndoLord = localUndoLord;
		// Editors must exist before the displayed field UIs, which read their fields from them.
		initialize();
	}

	/**
	 * initialize - prepares editors and user-interface for the Lonworks view.
	 */
	private void initialize()
	{
		//Prepare ProgramID meta microblock & editor
		programIdEditor = new LonworksProgramIdMetaPropertyEditor(getMetaMicroblock(MetaContextID.LON_PROG_ID),
			foundation, controlProgram, controlProgramUI.createDisplayedFieldEditorInfo(), localUndoLord);

		//Prepare self-doc string meta microblock & editor
		selfDocEditor = new LonworksSelfDocStringMetaProperiesEditor(getMetaMicroblock(MetaContextID.LON_SELF_DOC_STR),
			foundation, controlProgram, controlProgramUI.createDisplayedFieldEditorInfo(), localUndoLord);

		// initialize is called outside the constructor because it needs the editor assigned in the
		// constructor body.
		programIdDisplayedFieldUI = new ProgramIdDisplayedFieldUI(languageInfo, programIdEditor);
		programIdDisplayedFieldUI.initialize();

		selfDocStringDisplayedFieldUI = new SelfDocStringDisplayedFieldUI(languageInfo, selfDocEditor);
		selfDocStringDisplayedFieldUI.initialize();
	}

	/*
	 * ProgramIdDisplayedFieldUI - DisplayedFieldUIComponent for a Lonworks main program Id.
	 */
	private class ProgramIdDisplayedFieldUI extends RuleBasedDisplayedFieldUIComponent implements
		DisplayedField.DisplayedFieldUIInteraction
	{
		private LonworksProgramIdMetaPropertyEditor editor;

		/**
		 * ProgramIdDisplayedFieldUI constructor
		 * @param applicationLanguageInfo the application language info
		 * @param lonProgramIdEditor the editor.
		 */
		private ProgramIdDisplayedFieldUI(LanguageInfo applicationLanguageInfo, LonworksProgramIdMetaPropertyEditor lonProgramIdEditor)
		{
			super(applicationLanguageInfo, null, null);

			editor = lonProgramIdEditor;
		}
			
		/**
		 * Initialize method
		 */
		@Override
		public void initialize()
		{
			super.initialize();
			DisplayedField lonProgramIdentifier = editor.getLonProgramIdentifier();
			// The label key names the undo entry shown for program ID edits on the local undo
			// list.
			UndoableDisplayedField undoableDisplayedField = new UndoableDisplayedField(lonProgramIdentifier, this,
				LonworksViewConfigurationEditor.this.localUndoLord, LonworksViewConfigurationEditor.this.languageInfo,
				"pmt-set-program-id");
			setDisplayedField(undoableDisplayedField);
			undoableDisplayedField.setDisplayedFieldUIInteraction(this);
			// Saves on every key release, so each keystroke goes through the undoable field.
			textField.addKeyListener(new KeyAdapter()
			{
				@Override public void keyReleased(KeyEvent e)
				{
					ProgramIdDisplayedFieldUI.this.save();
				}
			});
		}
		
	}

	/**
	 * SelfDocStringDisplayedFieldUI - DisplayedFieldUIComponent for the Lonworks self-doc string.
	 */
	private class SelfDocStringDisplayedFieldUI extends RuleBasedDisplayedFieldUIComponent implements
		DisplayedField.DisplayedFieldUIInteraction
	{
		private LonworksSelfDocStringMetaProperiesEditor editor;

		/**
		 * SelfDocStringDisplayedFieldUI constructor.
		 * @param applicationLanguageInfo application language info
		 * @param lonSelfDocEditor editor for self doc.
		 */
		private SelfDocStringDisplayedFieldUI(LanguageInfo applicationLanguageInfo, LonworksSelfDocStringMetaProperiesEditor lonSelfDocEditor)
		{
			super(applicationLanguageInfo, null, null);

			editor = lonSelfDocEditor;
		}

		/**
		 * Initialize method
		 */
		@Override public void initialize()
		{
			super.initialize();
			DisplayedField selfDocString = editor.getLonSelfDocString();
			// The label key names the undo entry shown for self-doc string edits on the local undo
			// list.
			UndoableDisplayedField undoableDisplayedField = new UndoableDisplayedField(selfDocString, this,
				LonworksViewConfigurationEditor.this.localUndoLord, LonworksViewConfigurationEditor.this.languageInfo,
				"pmt-set-self-doc-str");
			setDisplayedField(undoableDisplayedField);
			undoableDisplayedField.setDisplayedFieldUIInteraction(this);
			// Saves on every key release, so each keystroke goes through the undoable field.
			textField.addKeyListener(new KeyAdapter()
			{
				@Override public void keyReleased(KeyEvent e)
				{
					SelfDocStringDisplayedFieldUI.this.save();
				}
			});
		}
	}

	/**
	 * Method getProgramId
	 * @return the UI component for the lonworks program ID
	 */	
	public DisplayedFieldUIComponent getProgramId()
	{
		return programIdDisplayedFieldUI;
	}

	/**
	 * Method getSelfDocString
	 * @return  the UI component for the self doc string 
	 */
	public DisplayedFieldUIComponent getSelfDocString()
	{
		return selfDocStringDisplayedFieldUI;
	}
	
	/**
	 * Method getLanguageInfo for this LonworksViewConfigurationEditor
	 * @return the language information for the application.
	 */
	public LanguageInfo getLanguageInfo()
	{
		return languageInfo;
	}

	/**
	 * postProcess - finishes the editting on close.
	 *
	 * @return true if the close is to continue (i.e. if ok pressed)
	 */
	public boolean postProcess()
	{
		//Close unless the user cancels the warning.
		boolean shouldClose = true;
		//remove any of our meta microblocks to avoid duplication
		cleanUpLonProgramLevelMetaMicroblocks();

		//Add the program ID if necessary.
		if (programIdEditor.isAssigned())
		{
			// Only assigned values are added back; an unassigned program ID leaves no program ID
			// microblock after cleanup.
			programMetaMicroblocks.add(programIdEditor.getMetaMicroblock());
		}
		else if (programMetaMicroblocks.shouldWarnOnBlankProgID())
		{
			// The warning may stop the close, but the cleanup above and the self-doc step below
			// run either way.
			shouldClose = warnUserOfBlankProgramID();
		}

		//Add the self doc string if necessary.
		if (selfDocEditor.isAssigned())
		{
			// The self-doc string is never warned about; it is simply omitted when unassigned.
			programMetaMicroblocks.add(selfDocEditor.getMetaMicroblock());
		}
		return shouldClose;
	}

	/**
	 * warnUserOfBlankProgramID - warns user of blank program id.
	 *
	 * @return true if user clicks ok
	 */
	private boolean warnUserOfBlankProgramID()
	{
		//Check for SNVTs
		List<MetaMicroblockInstance> lonSnvts = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SNVT);
		// A blank program ID only matters when the program has SNVTs, so the dialog is skipped
		// otherwise.
		if (lonSnvts == null || lonSnvts.size() == 0)
		{
			return true; //no SNVTs, so no program id needed.
		}

		//Build the warning message.
		JPanel main = new JPanel();
		main.setLayout(new BoxLayout(main, BoxLayout.Y_AXIS));

		String warningStr = languageInfo.getText("blank-prog-id-warn");
		//Pick up the newline tokens.
		warningStr = warningStr.replaceAll("\\\\n", "\n");
		MultilineLabel label = new MultilineLabel(warningStr);
		main.add(label);

		main.add(Box.createVerticalStrut(5)); //pad

		JCheckBox dontWarnCheckBox = new JCheckBox(languageInfo.getText("dont-warn-again"));
		dontWarnCheckBox.addActionListener(new ActionListener()
		{
			@Override public void actionPerformed(ActionEvent e)
			{
				JCheckBox checkBox = (JCheckBox) e.getSource();
				// Takes effect immediately on toggle, even if the user then cancels the dialog.
				programMetaMicroblocks.shouldWarnOnBlankProgID(!checkBox.isSelected());
			}
		});
		main.add(dontWarnCheckBox);

		//Add an empty border around the panel.
		main.setBorder(BorderFactory.createEmptyBorder(2, 10, 2, 10));

		//Return the appropriate action... whether to continue on closing this or not.
		return JOptionPane.showConfirmDialog(owner, main, languageInfo.getText("Warning"),
			JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION;
	}

	/**
	 * Method getMetaMicroblock
	 * @param contextID the ID for the microblock
	 * @return the meta micro block.
	 */
	public MetaMicroblockInstance getMetaMicroblock(MetaContextID contextID)
	{
		List<MetaMicroblockInstance> metaMicroblocks = programMetaMicroblocks.getMetaMicroblocks(contextID);
		// Creating a microblock here also adds it to the program, which is why postProcess removes
		// all of them before re-adding.
		return ((metaMicroblocks == null) || metaMicroblocks.isEmpty()) ? createMetaMicroblock(contextID) : metaMicroblocks.get(0);
	}

	/**
	 * Creates a meta microblock for the given context id.
	 *
	 * @param contextID the identifier of the meta property
	 *
	 * @return the new meta microblock created.
	 */
	private MetaMicroblockInstance createMetaMicroblock(MetaContextID contextID)
	{
		ValueSetIdentifier valueSetIdentifier = controlProgramUI.getControlProgramViewInfoLord()
			.getCurrentValueSetIdentifier();

		MetaMicroblockInstance metaMicroblock = PMTUtility.createMetaMicroblock(foundation, valueSetIdentifier,
			contextID);
		// Creation may yield null; it is then not added, and the null is passed to the editor.
		if (metaMicroblock != null)
		{
			programMetaMicroblocks.add(metaMicroblock);
		}
		return metaMicroblock;
	}

	/**
	 * cleanUpLonProgramLevelMetaMicroblocks() removes any program id and self-doc string meta microblocks
	 * from the program meta microblocks.  This is done to prevent duplication.
	 */
	private void cleanUpLonProgramLevelMetaMicroblocks()
	{
		// Collected into a separate list first so removal does not alter the lists being read.
		List<MetaMicroblockInstance> toBeRemoved = new ArrayList<MetaMicroblockInstance>();
		List<MetaMicroblockInstance> programIds = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_PROG_ID);
		if (programIds != null)
		{
			toBeRemoved.addAll(programIds);
		}
    	List<MetaMicroblockInstance> selfDocs = programMetaMicroblocks.getMetaMicroblocks(MetaContextID.LON_SELF_DOC_STR);
		if (selfDocs != null)
		{
			toBeRemoved.addAll(selfDocs);
		}

		for(MetaMicroblockInstance removeMe : toBeRemoved)
		{
			programMetaMicroblocks.remove(removeMe);
		}
	}

	/**
	 * Method getSelfDocEditor
	 * @return the editor for self doc.
	 */
	public LonworksSelfDocStringMetaProperiesEditor getSelfDocEditor()
	{
		return selfDocEditor;
	}
	
	/**
	 * Method getProgramIdEditor
	 * @return the editor for the program ID.
	 */
	public LonworksProgramIdMetaPropertyEditor getProgramIdEditor()
	{
		return programIdEditor;
	}
}
