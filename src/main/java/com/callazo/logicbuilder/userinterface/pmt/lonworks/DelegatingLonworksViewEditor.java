/*
 * Hosts two Lonworks table editors, a BACnet view and a network-variable view, as cards under a
 * toolbar. The toolbar holds view radio buttons, the configuration fields and a column show/hide
 * button. Nearly every editor call is forwarded to whichever sub-editor is current. currentEditor
 * is the shared state: it starts as the BACnet editor, and selectView swaps it, closes the editor
 * being left and reapplies the stored property list. The chosen view name is saved to preferences
 * on closing and read back each time the top panel is shown. Both sub-editors' serializers share
 * one configuration editor's program-id and self-doc editors.
 */
package com.callazo.logicbuilder.userinterface.pmt.lonworks;

import com.callazo.green.builderutils.foundation.serialize.table.ImportFailureException;
import com.callazo.green.builderutils.foundation.serialize.table.TableData;
import com.callazo.green.builderutils.foundation.serialize.table.TableSerializer;
import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.ui.BlockingParent;
import com.callazo.green.common.ui.PreferencesAssistant;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedRadioButton;
import com.callazo.green.toolscommon.meta.MetaContextID;
import com.callazo.logicbuilder.foundation.ControlProgramMetaMicroblocks;
import com.callazo.logicbuilder.foundation.Foundation;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockInstanceDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.pmt.LonworksBACnetViewSerializer;
import com.callazo.logicbuilder.foundation.pmt.LonworksNetworkVariableViewSerializer;
import com.callazo.logicbuilder.foundation.pmt.MicroblockWithLogicList;
import com.callazo.logicbuilder.foundation.pmt.editors.SnvtMetaMicroblockContainer;
import com.callazo.logicbuilder.foundation.services.undo.UndoLord;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.userinterface.graphical.ControlProgramUI;
import com.callazo.logicbuilder.userinterface.graphical.properties.SwingDisplayedFieldUIComponentFactory;
import com.callazo.logicbuilder.userinterface.pmt.CellLocation;
import com.callazo.logicbuilder.userinterface.pmt.PMTUndoLord;
import com.callazo.logicbuilder.userinterface.pmt.ShowHideColumnsDialog;
import com.callazo.logicbuilder.userinterface.pmt.UIUtility;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetDisplayedFieldUIEditor;
import com.callazo.logicbuilder.userinterface.pmt.bacnet.BACnetEditorPopulator;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.bacnet.LonworksBACnetViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.lonworks.nv.LonworksNetworkVariableViewEditor;
import com.callazo.logicbuilder.userinterface.pmt.table.TableView;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class DelegatingLonworksViewEditor extends AbstractLonworksViewEditor
{
	/**
	 * The sub-editor that receives delegated calls. It is never null after construction, because
	 * initialize sets it to the BACnet editor and selectView only ever assigns one of the two
	 * sub-editors.
	 */
	private AbstractLonworksViewEditor currentEditor;
	private LonworksNetworkVariableViewEditor networkVariableViewEditor;
	private LonworksBACnetViewEditor lonworksBACnetViewEditor;
	protected ShowHideColumnsDialog showHideDialog;
	private JPanel topPanel;
	private JPanel multipleViews;
	private LonworksViewConfigurationEditor configurationEditor;
	/**
	 * Last list given to populatePropertyList, kept so that selectView can reapply it to the newly
	 * current editor; null until the first such call.
	 */
	private List<BACnetDisplayedFieldUIEditor> tablePropertyList;
	/**
	 * Name of the last chosen view, as read from preferences by setSelectedView or set by
	 * selectView; closing writes it back.
	 */
	private String shownView;
	/**
	 * Preference key for shownView; both the read and the save scope it to ButtonGroup.class, so
	 * they address the same setting.
	 */
	private static final String SHOWN_VIEW = "shown-view";
	private PMTUndoLord localUndoLord;
	/**
	 * Handed to the network-variable editor itself; initialize builds a separate populator for
	 * that editor's serializer.
	 */
	private BACnetEditorPopulator baCnetEditorPopulator;

	public DelegatingLonworksViewEditor(Window owner,
	                                    ControlProgramUI controlProgramUI,
	                                    InternationalizationLord internationalizationLord,
	                                    Foundation foundation,
	                                    List<MicroblockWithLogicList> mappableMicroblocks,
	                                    SwingDisplayedFieldUIComponentFactory factory,
	                                    SnvtMetaMicroblockContainer snvtMetaMicroblockContainer,
	                                    PMTUndoLord localUndoLord,
	                                    BlockingParent blockingParent,
	                                    BACnetEditorPopulator baCnetEditorPopulator)
	{
		super(foundation, controlProgramUI, internationalizationLord, factory, null, snvtMetaMicroblockContainer, localUndoLord, blockingParent);
		this.localUndoLord = localUndoLord;
		this.baCnetEditorPopulator = baCnetEditorPopulator;
		// Assigned before initialize runs because both sub-editors and the network-variable
		// serializer are constructed with this list.
		this.mappableMicroblocks = mappableMicroblocks;
		initialize(owner, internationalizationLord);
	}

	private void initialize(Window owner, InternationalizationLord internationalizationLord)
	{
		ControlProgramMetaMicroblocks programMetaMicroblocks = controlProgram.getLogicBlock().getProgramMetaMicroblocks();
		// Must be created before the sub-editors, since both serializers take its self-doc and
		// program-id editors.
		configurationEditor = new LonworksViewConfigurationEditor(owner, foundation, controlProgram, controlProgramUI, programMetaMicroblocks, languageInfo, localUndoLord);

		// Built from the value set identifier that is current at construction time and passed only
		// to the network-variable serializer.
		BACnetEditorPopulator bacnetEditorPopulator = new BACnetEditorPopulator(foundation,
		                                                                        controlProgramUI.getControlProgramViewInfoLord().getCurrentValueSetIdentifier(),
		                                                                        controlProgramUI.createDisplayedFieldEditorInfo(controlProgram),
		                                                                        controlProgram,
		                                                                        localUndoLord,
		                                                                        languageInfo, factory);
		lonworksBACnetViewEditor = new LonworksBACnetViewEditor(
				controlProgramUI, internationalizationLord, foundation,
				mappableMicroblocks,
				new LonworksBACnetViewSerializer(
						configurationEditor.getSelfDocEditor(),
						configurationEditor.getProgramIdEditor(),
						languageInfo,
						controlProgram),
				factory,
				snvtMetaMicroblockContainer,
				localUndoLord, blockingParent);

		networkVariableViewEditor = new LonworksNetworkVariableViewEditor(
				controlProgramUI, internationalizationLord, foundation,
				mappableMicroblocks,
				new LonworksNetworkVariableViewSerializer(
						snvtMetaMicroblockContainer,
						configurationEditor.getSelfDocEditor(),
						configurationEditor.getProgramIdEditor(),
						languageInfo,
						bacnetEditorPopulator,
						mappableMicroblocks, localUndoLord, controlProgram),
				factory,
				snvtMetaMicroblockContainer,
				localUndoLord,
				blockingParent,
				baCnetEditorPopulator);
		// Matches the first card added below, which CardLayout shows initially, so the delegation
		// target and the visible card agree before any view is chosen.
		currentEditor = lonworksBACnetViewEditor;
		// Card names double as the preference values and the radio button text keys, so the same
		// strings must be used in all three places.
		multipleViews = new JPanel(new CardLayout());
		multipleViews.add(lonworksBACnetViewEditor.getView(), "bacnet_view");
		multipleViews.add(networkVariableViewEditor.getView(), "nv_view");
		topPanel = new JPanel(new BorderLayout());

		final JRadioButton bacnetViewButton = new InternationalizedRadioButton("bacnet_view", languageInfo);
		final JRadioButton networkVariableViewButton = new InternationalizedRadioButton("nv_view", languageInfo);

		bacnetViewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				selectView("bacnet_view", lonworksBACnetViewEditor);
			}
		});

		networkVariableViewButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				selectView("nv_view", networkVariableViewEditor);
			}
		});

		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(bacnetViewButton);
		buttonGroup.add(networkVariableViewButton);

		// Restores the saved view each time the panel is shown rather than once here, so neither
		// radio button is selected until the first show.
		topPanel.addComponentListener(new ComponentAdapter()
		{
			public void componentShown(ComponentEvent e)
			{
				setSelectedView(bacnetViewButton, networkVariableViewButton);
			}
		});

		JLabel viewLabel = new JLabel(languageInfo.getText("view_label"));
		JButton showHideButton = UIUtility.createBuilderButton(
				new InternationalizedAbstractAction(languageInfo, "", "gear.png", "pmt-config-mnemonic", "pmt-config-tooltip", null)
				{
					public void actionPerformed(ActionEvent e)
					{
						showShowHideColumnDialog();
					}
				},
				internationalizationLord);
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEmptyBorder());
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(viewLabel);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(bacnetViewButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(networkVariableViewButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JSeparator(SwingConstants.VERTICAL));
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(buildConfigPanel());
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(showHideButton);
		buttonPanel.add(Box.createHorizontalStrut(5));
		// Replaces the empty border set earlier with 2 pixels above and below and 1 at each side.
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
		topPanel.add(buttonPanel, BorderLayout.NORTH);
		topPanel.add(multipleViews, BorderLayout.CENTER);
		// Created once and reused; each opening is pointed at the editor that is current at that
		// moment.
		showHideDialog = new ShowHideColumnsDialog(owner, languageInfo);
	}

	/**
	 * Reads the saved view name, defaulting to "bacnet_view", and brings the button and the editor
	 * in line with it. setSelected on a radio button does not fire its ActionListener, so
	 * selectView is called explicitly, and only when the editor differs. This avoids closing and
	 * repopulating the editor already in use. Any other stored string leaves the buttons and
	 * editor unchanged.
	 */
	private void setSelectedView(JRadioButton bacnetViewButton, JRadioButton networkVariableViewButton)
	{
		shownView = PreferencesAssistant.getSetting(SHOWN_VIEW, "bacnet_view", ButtonGroup.class);
		if ( "bacnet_view".equals(shownView) )
		{
			bacnetViewButton.setSelected(true);
			if ( currentEditor != lonworksBACnetViewEditor )
			{
				selectView("bacnet_view", lonworksBACnetViewEditor);
			}
		}
		else if ( "nv_view".equals(shownView) )
		{
			networkVariableViewButton.setSelected(true);
			if ( currentEditor != networkVariableViewEditor )
			{
				selectView("nv_view", networkVariableViewEditor);
			}
		}
	}

	/**
	 * Pairs labels with the live Swing components taken from the configuration editor, so edits in
	 * the toolbar go straight into that editor.
	 */
	private JPanel buildConfigPanel()
	{
		JPanel configPanel = new JPanel();
		configPanel.setLayout(new BoxLayout(configPanel, BoxLayout.X_AXIS));

		JLabel progIdLabel = new JLabel(languageInfo.getText("lon_program_identifier"));
		JComponent progIdComp = (JComponent)configurationEditor.getProgramId().getActualUIObject();
		configPanel.add(UIUtility.createLabelComponentPanel(progIdLabel, progIdComp));

		configPanel.add(Box.createHorizontalStrut(5));
		JLabel selfDocLabel = new JLabel(languageInfo.getText("lon_self_doc_str"), SwingConstants.RIGHT);
		JComponent selfDocComp = (JComponent)configurationEditor.getSelfDocString().getActualUIObject();
		configPanel.add(UIUtility.createLabelComponentPanel(selfDocLabel, selfDocComp));
		return configPanel;
	}

	/**
	 * Closes the editor being left, then makes the new one current before the deferred task runs.
	 * populatePropertyList and filterVisible therefore reach the new editor once pending events
	 * are processed. Choosing the editor that is already current still closes and repopulates it.
	 */
	private void selectView(String viewName, AbstractLonworksViewEditor editor)
	{
		if (currentEditor != null)
		{
			currentEditor.closing();
		}
		currentEditor = editor;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				populatePropertyList(tablePropertyList);
				filterVisible();
			}
		});
		shownView = viewName;
		CardLayout layout = (CardLayout)multipleViews.getLayout();
		// Shows the card whose name was registered for this view in initialize.
		layout.show(multipleViews, viewName);
	}

	private void showShowHideColumnDialog()
	{
		// The dialog edits the columns of whichever editor is current when the gear button is
		// pressed.
		showHideDialog.showDialog(currentEditor);
	}

	/**
	 * This method and most of the public methods below forward to currentEditor, so their effect
	 * depends on which view the user last selected.
	 */
	public void build()
	{
		currentEditor.build();
	}

	public void setStartingValue(int newStartingValue)
	{
		currentEditor.setStartingValue(newStartingValue);
	}

	public void clearAll()
	{
		currentEditor.clearAll();
	}

	public void clearSelected()
	{
		currentEditor.clearSelected();
	}

	public void enableAll()
	{
		currentEditor.enableAll();
	}

	public void disableAll()
	{
		currentEditor.disableAll();
	}

	public PMTUndoLord getUndoLord()
	{
		return currentEditor.getUndoLord();
	}

	public JPanel getView()
	{
		// Returns the composite panel with toolbar and cards, not the current sub-editor's own
		// view.
		return topPanel;
	}

	public TableView getPMTTable()
	{
		return currentEditor.getPMTTable();
	}

	public TableData getTableData()
	{
		return currentEditor.getTableData();
	}

	public JCheckBox getShowOnlyEnabledComponent()
	{
		return currentEditor.getShowOnlyEnabledComponent();
	}

	public void stopCellEditing()
	{
		currentEditor.stopCellEditing();
	}

	public MicroblockInstanceDisplayedFieldEditor createDisplayFieldEditor(ServiceDirector serviceDirector, UndoLord undoLord, DisplayedFieldEditorInfo displayedFieldEditorInfo, ValueSetIdentifier valueSetIdentifier, LogicList logicList, Microblock mappableMicroblock)
	{
		return currentEditor.createDisplayFieldEditor(serviceDirector, undoLord, displayedFieldEditorInfo, valueSetIdentifier, logicList, mappableMicroblock);
	}

	public void update()
	{
		currentEditor.update();
	}

	public void printTable(MessageFormat format) throws PrinterException
	{
		currentEditor.printTable(format);
	}

	public void closing()
	{
		// Clears LON_ELEMENT meta microblocks from every mappable microblock, whichever view is
		// shown, before the current editor closes.
		for (MicroblockWithLogicList microblockWithLogicList : mappableMicroblocks)
		{
			microblockWithLogicList.getMicroblock().clearMetaMicroblocks(MetaContextID.LON_ELEMENT);
		}
		currentEditor.closing();
		// Persists the view so that the next componentShown restores it through setSelectedView.
		PreferencesAssistant.saveSetting(SHOWN_VIEW, shownView, ButtonGroup.class);
	}

	public boolean aboutToQuit()
	{
		// Permission to quit rests only on the configuration editor's postProcess result; neither
		// table editor is consulted.
		return configurationEditor.postProcess();
	}

	public void refresh()
	{
		currentEditor.refresh();
	}

	/**
	 * Forwards to the current editor when there is one and always keeps the list, so later view
	 * switches can reapply it.
	 */
	public void populatePropertyList(List<BACnetDisplayedFieldUIEditor> tablePropertyList)
	{
		if (currentEditor != null)
		{
			currentEditor.populatePropertyList(tablePropertyList);
		}
		this.tablePropertyList = tablePropertyList;
	}

	public CellLocation getCurrentSearchLocation()
	{
		return currentEditor.getCurrentSearchLocation();
	}

	public void setCurrentSearchLocation(CellLocation cellLocation)
	{
		if (currentEditor != null)
		{
			currentEditor.setCurrentSearchLocation(cellLocation);
		}
	}

	public void resetSearchLocation()
	{
		if (currentEditor != null)
		{
			currentEditor.resetSearchLocation();
		}
	}

	public CellLocation findPreviousOccurrence(String searchTerm)
	{
		return currentEditor.findPreviousOccurrence(searchTerm);
	}

	public CellLocation findNextOccurrenceFromBeginning(String searchTerm)
	{
		return currentEditor.findNextOccurrenceFromBeginning(searchTerm);
	}

	public CellLocation findPreviousOccurrenceFromEnd(String searchTerm)
	{
		return currentEditor.findPreviousOccurrenceFromEnd(searchTerm);
	}

	public CellLocation findNextOccurrence(String searchTerm)
	{
		return currentEditor.findNextOccurrence(searchTerm);
	}

	protected void showOnlyEnabled(boolean b)
	{
		currentEditor.showOnlyEnabled(b);
	}

	protected JPopupMenu createPopUpMenu()
	{
		return currentEditor.createPopUpMenu();
	}

	@Override
	public Map<Enum, ShowHideColumn> getShowHideColumns()
	{
		return currentEditor.getShowHideColumns();
	}

	@Override
	public TableSerializer getSerializer()
	{
		return currentEditor.getSerializer();
	}

	/**
	 * Imports into the current editor, then reads the imported row count from that same editor's
	 * serializer, so the count always matches the view that did the import.
	 */
	public int serializeIn(File file) throws IOException, ImportFailureException
	{
		currentEditor.serializeIn(file);
		return currentEditor.getSerializer().getNumberOfImportedRows();
	}

	@Override
	public List<List<String>> getRowsThatFailedToImport()
	{
		return currentEditor.getRowsThatFailedToImport();
	}

	@Override
	public void updateUI()
	{
		currentEditor.updateUI();
	}

	public AbstractLonworksViewEditor getCurrentEditor()
	{
		return currentEditor;
	}
}
