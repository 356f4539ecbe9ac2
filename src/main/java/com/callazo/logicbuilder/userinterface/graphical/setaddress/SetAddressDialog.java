/*
 * Shows a modeless window listing discovered third-party objects and lets the user bind one to the
 * single microblock selected in the current logic block, or change that microblock's type to match
 * it. The Swing components, the editor and the observers are built lazily on the first show().
 * After that, changes to the active control program, the logic selection, the list selection and
 * the object store each lead to filterDiscoveredObjectsView and/or enableAppropriately. Both of
 * those return early while isVisible is false. Closing only hides the window and saves its
 * placement and the checkbox state to user preferences.
 */
package com.callazo.logicbuilder.userinterface.graphical.setaddress;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.logicbuilder.foundation.BasicDesignTimeEnabled;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.SelectionLord;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.DirtyRegion;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.SelectionObserver;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.services.ChangeMicroblockTypeService;
import com.callazo.logicbuilder.foundation.services.CompileTypeService;
import com.callazo.logicbuilder.foundation.services.EditorInteraction;
import com.callazo.logicbuilder.foundation.services.SelectionService;
import com.callazo.logicbuilder.foundation.setaddress.foundation.SetAddressEditor;
import com.callazo.logicbuilder.userinterface.common.controlprogram.ActiveControlProgramObserver;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfo;
import com.callazo.logicbuilder.userinterface.common.view.ControlProgramViewInfoLord;
import com.callazo.thirdparty.foundation.DiscoveredDevice;
import com.callazo.thirdparty.foundation.DiscoveredObject;
import com.callazo.thirdparty.foundation.DiscoveredObjectsLord;
import com.callazo.thirdparty.foundation.services.SetAddressService;
import com.callazo.thirdparty.foundation.symbols.Symbol;
import com.callazo.thirdparty.userinterface.swing.ActionLord;
import com.callazo.thirdparty.userinterface.swing.BasicDiscoveredObjectsView;
import com.callazo.thirdparty.userinterface.swing.actions.ClearObjectsAction;
import com.callazo.thirdparty.userinterface.swing.actions.ImportAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Implements the compile-type observer so that button states are recomputed when a program's
 * equipment classification changes, since Change Microblock depends on it.
 */
public class SetAddressDialog implements CompileTypeService.CompileTypeObserver {
	private Window parent;
	private Foundation foundation;
	private ControlProgramViewInfoLord controlProgramViewInfoLord;
	private EditorInteraction editorInteraction;
	private LanguageInfo applicationLanguageInfo;
	/**
	 * Set by show() and cleared by close(). While it is false, filtering and button updates from
	 * observers are skipped.
	 */
	private boolean isVisible = false;
	private JDialog dialog;
	private SetAddressDiscoveredObjectsView discoveredObjectsView;
	private SetAddressEditor setAddressEditor;
	private ActionLord actionLord;
	/**
	 * Preference keys: the first is handed to PreferencesAssistant for window placement, and the
	 * second stores the checkbox state under this class's package node.
	 */
	private static final String THIRD_PARTY_ADDRESSES_WINDOW_PREF_ID = "third-party-addresses-window";
	private static final String SHOW_COMPATIBLE_MICROBLOCKS = "show-compatible-microblocks";
	private JButton setAddressButton;
	private JButton changeMicroblockButton;
	private JCheckBox onlyShowCompatibleObjectsCheckBox;
	private JLabel totalObjectsLabel;
	private JLabel visibleObjectsLabel;
	private JLabel matchingMicroblocksLabel;

	public SetAddressDialog(Window parent,
	                        Foundation foundation, 
	                        ControlProgramViewInfoLord controlProgramViewInfoLord,
	                        EditorInteraction editorInteraction,
	                        LanguageInfo applicationLanguageInfo
	) {
		this.parent = parent;
		this.foundation = foundation;
		this.controlProgramViewInfoLord = controlProgramViewInfoLord;
		this.editorInteraction = editorInteraction;
		this.applicationLanguageInfo = applicationLanguageInfo;
	}

	private void setupUI() {
		// Makes setupUI run its body once even though show() calls it every time. Without this
		// guard, each show would build a new dialog and register a duplicate set of observers.
		if (dialog != null) return;
		dialog = new JDialog(parent, "Third Party Addresses", Dialog.ModalityType.MODELESS);
		// Closing is routed through the window listener so that close() can save settings and
		// clear isVisible before hiding.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
		dialog.setSize(800, 400);
		dialog.setLocationRelativeTo(dialog.getParent());

		JPanel mainPanel = new JPanel(new BorderLayout());
		dialog.getContentPane().add(mainPanel);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The center panel must be built first because it creates actionLord, which
		// createBottomPanel reads for the Import and Clear buttons.
		mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
		mainPanel.add(createBottomPanel(), BorderLayout.SOUTH);
		// Runs after both panels exist: restoreSettings needs the checkbox, and setupObservers
		// needs the view and the editor created in createCenterPanel.
		restoreSettings();
		setupObservers();
	}

	private Component createCenterPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		discoveredObjectsView = new SetAddressDiscoveredObjectsView();
		// The editor owns the document shared by ActionLord and the view. ActionLord is
		// initialized before the view so that the view receives a ready ActionLord.
		setAddressEditor = new SetAddressEditor(foundation);
		actionLord = new ActionLord();
		actionLord.initialize(foundation, parent, applicationLanguageInfo, discoveredObjectsView, setAddressEditor.getEditorDocument());
		discoveredObjectsView.initialize(setAddressEditor.getEditorDocument(), actionLord, applicationLanguageInfo);
		panel.add(discoveredObjectsView.getComponent(), BorderLayout.CENTER);

		panel.add(createInfoAndOptionPanel(), BorderLayout.SOUTH);
		return panel;
	}

	private Component createInfoAndOptionPanel() {
		JPanel outerPanel = new JPanel();
		outerPanel.setLayout(new BoxLayout(outerPanel, BoxLayout.Y_AXIS));

		totalObjectsLabel = new JLabel("0");
		visibleObjectsLabel = new JLabel("0");
		matchingMicroblocksLabel = new JLabel("Number matching selected microblock: ");
		onlyShowCompatibleObjectsCheckBox = new JCheckBox("Only show objects that match selected microblock");
		onlyShowCompatibleObjectsCheckBox.setHorizontalTextPosition(JCheckBox.LEFT);
		// Toggling the checkbox refilters the list and re-evaluates the buttons, because
		// canSetAddress also takes the checkbox state.
		onlyShowCompatibleObjectsCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				filterDiscoveredObjectsView();
				enableAppropriately();
			}
		});

		outerPanel.add(rightJustifyComponents(
			new JLabel("Total number of objects: "), 
			totalObjectsLabel
		));

		outerPanel.add(rightJustifyComponents(
			onlyShowCompatibleObjectsCheckBox
		));

		outerPanel.add(rightJustifyComponents(
			matchingMicroblocksLabel,
			visibleObjectsLabel
		));		
		
		return outerPanel;
	}

	/**
	 * The leading horizontal glue in an X-axis BoxLayout absorbs the spare width, so the given
	 * components sit against the right edge in argument order.
	 */
	private Component rightJustifyComponents(Component ...components) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(Box.createHorizontalGlue());
		for (int index=0; index<components.length; index++) {
			Component component = components[index];
			panel.add(component);
		}

		return panel;
	}

	private Component createBottomPanel() {
		JButton importButton = new JButton(actionLord.getAction(ImportAction.class));
		JButton clearButton = new JButton(actionLord.getAction(ClearObjectsAction.class));
		setAddressButton = new JButton(new AbstractAction("Set Address") {
			@Override
			public void actionPerformed(ActionEvent e) {
				setAddress();
			}
		});
		changeMicroblockButton = new JButton(new AbstractAction("Change Microblock...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeMicroblockType();
			}
		});
		// Whether the Change Microblock button is shown comes from the application context.
		// enableAppropriately still toggles its enabled state when it is hidden.
		changeMicroblockButton.setVisible(foundation.getApplicationContext().showThirdPartyBACnetMicroblockButton());

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		panel.add(importButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(clearButton);
		panel.add(Box.createHorizontalGlue());
		panel.add(setAddressButton);
		panel.add(Box.createHorizontalStrut(10));
		panel.add(changeMicroblockButton);

		return panel;
	}

	/**
	 * isVisible is set before filtering and enabling, since both return immediately while it is
	 * false. If the object store is empty once the window is up, the import action starts at once.
	 */
	public void show() {
		setupUI();
		isVisible = true;
		filterDiscoveredObjectsView();
		enableAppropriately();
		dialog.setVisible(true);
		if (setAddressEditor.getDiscoveredObjectEditor().getAllObjects().isEmpty()) {
			actionLord.getAction(ImportAction.class).importDiscoveredObjects();
		}
	}

	/**
	 * Settings are saved before hiding so that the current size, position and checkbox state
	 * persist across openings.
	 */
	private void close() {
		saveSettings();
		isVisible = false;
		dialog.setVisible(false);
	}

	private void restoreSettings() {
		PreferencesAssistant.restoreSettings(dialog, THIRD_PARTY_ADDRESSES_WINDOW_PREF_ID, SetAddressDialog.class);
		Preferences prefs = Preferences.userNodeForPackage(SetAddressDialog.class);
		// If no preference is stored, the checkbox keeps its current state, which is unselected on
		// first creation.
		onlyShowCompatibleObjectsCheckBox.setSelected(prefs.getBoolean(SHOW_COMPATIBLE_MICROBLOCKS, onlyShowCompatibleObjectsCheckBox.isSelected()));
	}

	private void saveSettings() {
		PreferencesAssistant.saveSettings(dialog, THIRD_PARTY_ADDRESSES_WINDOW_PREF_ID, SetAddressDialog.class);
		Preferences prefs = Preferences.userNodeForPackage(SetAddressDialog.class);
		prefs.putBoolean(SHOW_COMPATIBLE_MICROBLOCKS, onlyShowCompatibleObjectsCheckBox.isSelected());
	}

	/**
	 * Resolves the target from the current logic block's single selected microblock. The button
	 * that calls this is enabled only when such a microblock exists.
	 */
	private void setAddress() {
		ControlProgram controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		Microblock microblock = SetAddressService.getSelectedSingleMicroblock(logicBlock);
		setAddress(microblock, logicBlock, controlProgram);
	}

	private void setAddress(
		Microblock microblock,
		LogicBlock logicBlock,
		ControlProgram controlProgram
	) {
		DiscoveredObject selectedBACnetObject = discoveredObjectsView.getSingleSelectedObject();
		setAddress(microblock, logicBlock, controlProgram, selectedBACnetObject);
	}

	private void setAddress(
		Microblock microblock,
		LogicBlock logicBlock,
		ControlProgram controlProgram,
		DiscoveredObject	bacnetObject
	) {
		// A fresh DisplayedFieldEditorInfo is built on each call with design-time editing enabled
		// and the control program passed in two positions. Errors from adding the symbol appear as
		// a modal error box owned by this dialog.
		DisplayedFieldEditorInfo displayedFieldEditorInfo = new DisplayedFieldEditorInfo(editorInteraction, controlProgram, controlProgram, new BasicDesignTimeEnabled(true), null);
		setAddressEditor.setAddress(microblock, logicBlock, controlProgram, foundation, bacnetObject, displayedFieldEditorInfo, new Symbol.AddSymbolInteraction() {
			@Override
			public void reportError(String error) {
				JOptionPane.showMessageDialog(dialog, error, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	/**
	 * Unlike setAddress, changing the type also needs the current multiblock path, so the editor
	 * can locate the microblock inside nested multiblocks.
	 */
	private void changeMicroblockType() {
		ControlProgram		controlProgram = controlProgramViewInfoLord.getCurrentControlProgram();
		LogicBlock				logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		List<Multiblock>	multiblockHeritage = controlProgramViewInfoLord.getCurrentMultiblockPath();
		Microblock				microblock = SetAddressService.getSelectedSingleMicroblock(logicBlock);

		setAddressEditor.changeType(
			microblock,
			discoveredObjectsView.getSingleSelectedObject(),
			logicBlock,
			multiblockHeritage,
			controlProgram,
			applicationLanguageInfo,
			editorInteraction,
			new ChangeTypeInteraction()
		);
	}

	@Override
	public void equipmentClassificationChanged(ControlProgram controlProgram, EquipmentClassification equipmentClassification) {
		enableAppropriately();
	}

	/**
	 * The editor's callbacks for a type change. The prompt opens a ChangeMicroblockTypeDialog
	 * owned by this dialog and returns its result. Both reportError overloads show the same error
	 * box, and the error type is not used.
	 */
	private class ChangeTypeInteraction implements SetAddressEditor.ChangeTypeInteraction {
		@Override
		public SetAddressEditor.Result promptUserForNewType(MicroblockDefinition microblockDefinition, List<MicroblockDefinition> compatibleMicroblockChoices, DiscoveredObject selectedDiscoveredObject) {
			ChangeMicroblockTypeDialog changeMicroblockTypeDialog = new ChangeMicroblockTypeDialog(dialog, applicationLanguageInfo);
			return changeMicroblockTypeDialog.show(microblockDefinition, compatibleMicroblockChoices, selectedDiscoveredObject);
		}

		@Override
		public void reportError(String error) {
			JOptionPane.showMessageDialog(dialog, error, "Error", JOptionPane.ERROR_MESSAGE);
		}

		@Override
		public void reportError(String errorMessage, ChangeMicroblockTypeService.ErrorType errorType) {
			JOptionPane.showMessageDialog(dialog, errorMessage, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void setupObservers() {
		// Observe the control program
		controlProgramViewInfoLord.addActiveControlProgramObserver(new ActiveControlProgramObserver() {
			@Override
			public void controlProgramActivated(ControlProgramViewInfo controlProgramViewInfo) {
				enableAppropriately();
			}

			@Override
			public void availableControlProgramsChanged() {

			}
		}, true);

		// Observe the current selection
		SelectionService selectionService = foundation.getServiceDirector().getService(SelectionService.class);
		// A selection change in the logic editor can change which microblock is targeted, so the
		// list is refiltered before the buttons are re-evaluated.
		selectionService.addSelectionObserver(new SelectionObserver() {
			@Override
			public void selectionChanged(LogicList logicList, SelectionLord selectionLord, Object changedBy, DirtyRegion dirtyRegion) {
				filterDiscoveredObjectsView();
				enableAppropriately();
			}
		}, true);

		// Observe selection on list of objects
		discoveredObjectsView.addSelectionListener(new BasicDiscoveredObjectsView.SelectionListener() {
			@Override
			public void selectionChanged() {
				enableAppropriately();
			}
		});

		// Observe updates to the number of objects
		setAddressEditor.getDiscoveredObjectEditor().getDiscoveredObjectsLord().addObjectObserver(new UpdateTotalObjectsObserver(), true);

		// Observe updates to visible objects
		discoveredObjectsView.addContentsChangedObserver(new BasicDiscoveredObjectsView.ContentsChangedObserver() {
			@Override
			public void contentsChanged() {
				// The visible count is meaningful only while filtering to compatible objects;
				// otherwise the label shows "--". Button states are re-evaluated only in the
				// filtered case.
				if (onlyShowCompatibleObjectsCheckBox.isSelected()) {
					visibleObjectsLabel.setText(Integer.toString(discoveredObjectsView.getDiscoveredObjectCount()));
					enableAppropriately();
				}
				else {
					visibleObjectsLabel.setText("--");
				}
			}
		}, true);
	}

	/**
	 * Any add or remove of objects or devices recounts every object in the editor, so the label
	 * shows the store's full size rather than the visible count. It then refilters so that new
	 * objects are checked against the current filter.
	 */
	private class UpdateTotalObjectsObserver implements DiscoveredObjectsLord.ObjectObserver {

		@Override
		public void objectsRemoved(List<DiscoveredObject> removedObjects) {
			updateCount();
		}

		@Override
		public void devicesRemoved(List<DiscoveredDevice> removedDevices) {
			updateCount();
		}

		@Override
		public void objectsAdded(List<DiscoveredObject> addedObjects) {
			updateCount();
		}

		@Override
		public void devicesAdded(List<DiscoveredDevice> addedObjects) {
			updateCount();
		}

		private void updateCount() {
			totalObjectsLabel.setText(Integer.toString(setAddressEditor.getDiscoveredObjectEditor().getAllObjects().size()));
			filterDiscoveredObjectsView();
		}
	}

	/**
	 * Set Address needs a single selected microblock and canSetAddress to accept the selected
	 * object under the current filter mode. Change Microblock additionally requires canChangeType
	 * and a current program whose equipment classification is not from a carrier channel. With no
	 * microblock selected, both buttons are disabled. The "matching" labels are dimmed whenever
	 * filtering is off.
	 */
	private void enableAppropriately() {
		if (!isVisible) return;
		LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
		Microblock microblock = SetAddressService.getSelectedSingleMicroblock(logicBlock);
		if (microblock != null) {
			DiscoveredObject object = discoveredObjectsView.getSingleSelectedObject();
			boolean canSetAddress = setAddressEditor.canSetAddress(microblock, object, onlyShowCompatibleObjectsCheckBox.isSelected());
			setAddressButton.setEnabled(canSetAddress);
			changeMicroblockButton.setEnabled(setAddressEditor.canChangeType(microblock, object) && equipmentClassificationIsNotCarrierChannel());
		}
		else {
			// No microblock selected
			setAddressButton.setEnabled(false);
			changeMicroblockButton.setEnabled(false);
		}

		matchingMicroblocksLabel.setEnabled(onlyShowCompatibleObjectsCheckBox.isSelected());
		visibleObjectsLabel.setEnabled(onlyShowCompatibleObjectsCheckBox.isSelected());
	}

	private boolean equipmentClassificationIsNotCarrierChannel() {
		// Reads the classification from the current control program each time, so the result
		// follows whichever program is active.
		return !controlProgramViewInfoLord.getCurrentControlProgram().getEquipmentClassification().isFromCarrierChannel();
	}

	private void filterDiscoveredObjectsView() {
		if (!isVisible) return;
		// With the checkbox selected, the view's shared filter is set up from the current logic
		// block's selection. Otherwise it is reset to show all objects. In both cases the filter
		// object is configured in place rather than replaced.
		if (onlyShowCompatibleObjectsCheckBox.isSelected()) {
			LogicBlock logicBlock = controlProgramViewInfoLord.getCurrentLogicBlock();
			setAddressEditor.setupFilterBasedOnSelection(logicBlock, discoveredObjectsView.getFilter());
		}
		else {
			setAddressEditor.setupFilterToShowAll(discoveredObjectsView.getFilter());
		}
	}
}
